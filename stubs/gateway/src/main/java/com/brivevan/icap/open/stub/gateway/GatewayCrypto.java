// Stand-in for the open platform's gateway, not the real gateway (see README.md).
package com.brivevan.icap.open.stub.gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

/**
 * Stand-in for the open platform's gateway (not the real gateway): the cryptography it checks requests and
 * answers with. Signatures: MD5 / SHA-256 lowercase hex digests, or SM2 (GB/T 32918.2) over the SM3 digest
 * of the text, without the user id part. Bodies: DES (first 8 bytes of the key, ECB, PKCS5) or SM4 (hex key,
 * ECB, PKCS7), Base64 text; answers are GZIP-compressed before they are encrypted.
 */
public class GatewayCrypto {

    private static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    static String digest(String algorithm, String text) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA256".equals(algorithm) ? "SHA-256" : "MD5");
        return Hex.toHexString(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    static boolean sm2Verify(String publicKeyHex, String text, String signHex) {
        byte[] sign = Hex.decode(signHex);
        if (sign.length != 64) {
            return false;
        }
        BigInteger n = SM2_CURVE.getN();
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(sign, 0, 32));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(sign, 32, 64));
        BigInteger t = r.add(s).mod(n);
        if (r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0 || t.signum() == 0) {
            return false;
        }
        SM3Digest sm3 = new SM3Digest();
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        byte[] e = new byte[32];
        sm3.update(data, 0, data.length);
        sm3.doFinal(e, 0);
        ECPoint q = SM2_CURVE.getCurve().decodePoint(Hex.decode(publicKeyHex));
        ECPoint point = ECAlgorithms.sumOfTwoMultiplies(SM2_CURVE.getG(), s, q, t).normalize();
        return !point.isInfinity() && new BigInteger(1, e).add(point.getAffineXCoord().toBigInteger()).mod(n).equals(r);
    }

    public static String encrypt(String algorithm, String key, byte[] data) throws GeneralSecurityException {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, algorithm, key).doFinal(data));
    }

    public static byte[] decrypt(String algorithm, String key, String base64) throws GeneralSecurityException {
        return cipher(Cipher.DECRYPT_MODE, algorithm, key).doFinal(Base64.getDecoder().decode(base64.trim()));
    }

    /**
     * GZIP-compresses the text, then encrypts it: the form of the gateway's encrypted answers.
     */
    public static String encryptCompressed(String algorithm, String key, String text) throws GeneralSecurityException, IOException {
        return encrypt(algorithm, key, gzip(text));
    }

    static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    private static Cipher cipher(int mode, String algorithm, String key) throws GeneralSecurityException {
        if ("SM4".equals(algorithm)) {
            Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS7Padding", BC);
            cipher.init(mode, new SecretKeySpec(Hex.decode(key), "SM4"));
            return cipher;
        }
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8), "DES"));
        return cipher;
    }
}
