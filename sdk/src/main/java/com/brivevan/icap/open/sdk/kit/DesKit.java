/*
 * Wraps JCE DES for text: encrypt turns UTF-8 text into Base64 ciphertext, decrypt reverses it,
 * and decryptAndDecompress hands the raw plaintext bytes to ZipUtil instead of decoding them.
 */
package com.brivevan.icap.open.sdk.kit;

import com.brivevan.icap.open.sdk.exception.OpenApiClientException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加解密工具（ECB，PKCS5填充，取密钥前8字节），密文为Base64文本
 */
public class DesKit {

    public static String encrypt(String key, String text) {
        // PKCS5 pads to 8-byte blocks, so 5 bytes of text give 8 cipher bytes and 12 Base64
        // characters, while 8 bytes give 16 and 24.
        return Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE, key, text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String key, String text) {
        return new String(des(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    /**
     * 解密后再GZIP解压缩
     */
    public static String decryptAndDecompress(String key, String text) {
        return ZipUtil.decompress(des(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(text)));
    }

    private static byte[] des(int mode, String key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(mode, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new OpenApiClientException("DES" + (mode == Cipher.ENCRYPT_MODE ? "加密" : "解密") + "失败", e);
        }
    }
}
