/*
 * Implements signing with JDK MessageDigest and symmetric encryption with either DesKit or a
 * Bouncy Castle SM4 cipher, chosen on each call from the current algorithm fields. The two ciphers
 * read the key differently: SM4 decodes it as hex, while DesKit uses the first 8 UTF-8 bytes of
 * the string. Both produce Base64 text, and decrypt can pass the plaintext bytes through ZipUtil
 * for GZIP data.
 */
package com.brivevan.icap.open.sdk.encipher.impl;

import com.brivevan.icap.open.sdk.constant.OpenApiConstants;
import com.brivevan.icap.open.sdk.constant.OpenApiConstants.EncryptAlgorithm;
import com.brivevan.icap.open.sdk.constant.OpenApiConstants.SignAlgorithm;
import com.brivevan.icap.open.sdk.encipher.IEncipherStrategy;
import com.brivevan.icap.open.sdk.exception.OpenApiClientException;
import com.brivevan.icap.open.sdk.kit.DesKit;
import com.brivevan.icap.open.sdk.kit.ZipUtil;
import com.brivevan.icap.open.sdk.kit.gm.ByteUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * 默认的签名与加解密策略：MD5/SHA-256签名，DES/SM4（ECB，PKCS7填充，十六进制密钥）加密
 */
public class DefaultEncipherStrategyImpl implements IEncipherStrategy {

    private SignAlgorithm signAlgorithm = OpenApiConstants.DEFAULT_SIGN_ALGORITHM;
    private EncryptAlgorithm encryptAlgorithm = OpenApiConstants.DEFAULT_ENCRYPT_ALGORITHM;

    @Override
    public SignAlgorithm getSignAlgorithm() {
        return signAlgorithm;
    }

    @Override
    public void setSignAlgorithm(SignAlgorithm signAlgorithm) {
        this.signAlgorithm = signAlgorithm;
    }

    @Override
    public EncryptAlgorithm getEncryptAlgorithm() {
        return encryptAlgorithm;
    }

    @Override
    public void setEncryptAlgorithm(EncryptAlgorithm encryptAlgorithm) {
        this.encryptAlgorithm = encryptAlgorithm;
    }

    @Override
    public String getSign(String text) {
        try {
            // Only SHA256 selects SHA-256; every other setting digests with MD5.
            MessageDigest digest = MessageDigest.getInstance(signAlgorithm == SignAlgorithm.SHA256 ? "SHA-256" : "MD5");
            // byteToHex yields upper-case hex, lowered here, so a digest byte 0x3F appears as
            // "3f".
            return ByteUtil.byteToHex(digest.digest(text.getBytes(StandardCharsets.UTF_8))).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            throw new OpenApiClientException("不支持的签名算法：" + signAlgorithm, e);
        }
    }

    @Override
    public String encrypt(String key, String text) {
        if (encryptAlgorithm == EncryptAlgorithm.SM4) {
            return Base64.getEncoder().encodeToString(sm4(true, key, text.getBytes(StandardCharsets.UTF_8)));
        }
        return DesKit.encrypt(key, text);
    }

    @Override
    public String decrypt(String key, String text, boolean decompress) {
        if (encryptAlgorithm == EncryptAlgorithm.SM4) {
            byte[] plain = sm4(false, key, Base64.getDecoder().decode(text));
            // Without decompress the SM4 output is decoded as UTF-8; with it the bytes go straight
            // to GZIP, so no text decoding happens before decompression.
            return decompress ? ZipUtil.decompress(plain) : new String(plain, StandardCharsets.UTF_8);
        }
        return decompress ? DesKit.decryptAndDecompress(key, text) : DesKit.decrypt(key, text);
    }

    private static byte[] sm4(boolean forEncryption, String hexKey, byte[] data) {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine());
        // Key setup sits outside the try, so a bad hex key or a key that is not 16 bytes throws
        // its own unchecked exception rather than OpenApiClientException.
        cipher.init(forEncryption, new KeyParameter(ByteUtil.hexToByte(hexKey)));
        // getOutputSize is an upper bound; decryption strips padding, so 32 cipher bytes holding
        // 20 plaintext bytes leave len at 20 and the copy trims the rest.
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        try {
            int len = cipher.processBytes(data, 0, data.length, out, 0);
            len += cipher.doFinal(out, len);
            byte[] result = new byte[len];
            System.arraycopy(out, 0, result, 0, len);
            return result;
        } catch (Exception e) {
            throw new OpenApiClientException("SM4" + (forEncryption ? "加密" : "解密") + "失败", e);
        }
    }
}
