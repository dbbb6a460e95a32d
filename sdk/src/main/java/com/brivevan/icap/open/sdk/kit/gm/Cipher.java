/*
 * Performs SM2 public-key encryption as a stateful stream: initEnc or initDec derives the shared
 * point p2, then encrypt or decrypt may be called on successive chunks, and doFinal writes the
 * 32-byte C3 hash and re-arms the state for the same point. The key stream continues across chunks
 * through keyOffset and counter.
 */
package com.brivevan.icap.open.sdk.kit.gm;

import java.math.BigInteger;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;

/**
 * SM2公钥加密运算（GB/T 32918.4）：密钥派生KDF = SM3(x2 || y2 || ct)，C3 = SM3(x2 || M || y2)
 */
public class Cipher {

    private ECPoint p2;
    private SM3Digest c3Digest;
    private int counter;
    private final byte[] key = new byte[32];
    private int keyOffset;

    /**
     * 初始化加密，返回C1 = kG
     */
    public ECPoint initEnc(SM2 sm2, ECPoint userKey) {
        AsymmetricCipherKeyPair pair = SM2.ecc_key_pair_generator.generateKeyPair();
        BigInteger k = ((ECPrivateKeyParameters) pair.getPrivate()).getD();
        ECPoint c1 = ((ECPublicKeyParameters) pair.getPublic()).getQ();
        p2 = userKey.multiply(k).normalize();
        reset();
        return c1;
    }

    /**
     * 初始化解密，(x2, y2) = d * C1
     */
    public void initDec(BigInteger userD, ECPoint c1) {
        p2 = c1.multiply(userD).normalize();
        reset();
    }

    /**
     * 原地加密
     */
    public void encrypt(byte[] data) {
        // Encryption hashes the plaintext before the XOR and decryption after it, so both sides
        // feed C3 the same plaintext.
        c3Digest.update(data, 0, data.length);
        xorKeyStream(data);
    }

    /**
     * 原地解密
     */
    public void decrypt(byte[] data) {
        xorKeyStream(data);
        c3Digest.update(data, 0, data.length);
    }

    /**
     * 输出C3
     */
    public void doFinal(byte[] c3) {
        byte[] y = ByteUtil.bigIntegerToByteArray(p2.getAffineYCoord().toBigInteger());
        c3Digest.update(y, 0, y.length);
        c3Digest.doFinal(c3, 0);
        reset();
    }

    private void reset() {
        c3Digest = new SM3Digest();
        byte[] x = ByteUtil.bigIntegerToByteArray(p2.getAffineXCoord().toBigInteger());
        c3Digest.update(x, 0, x.length);
        // The KDF counter starts at 1 as a 4-byte big-endian suffix; each 32-byte block of key
        // stream uses the next value, so a 70-byte message uses counters 1, 2 and 3.
        counter = 1;
        nextKey();
    }

    private void nextKey() {
        SM3Digest kdf = new SM3Digest();
        byte[] xy = ByteUtil.combineBytes(
                ByteUtil.bigIntegerToByteArray(p2.getAffineXCoord().toBigInteger()),
                ByteUtil.bigIntegerToByteArray(p2.getAffineYCoord().toBigInteger()),
                new byte[]{(byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter});
        kdf.update(xy, 0, xy.length);
        kdf.doFinal(key, 0);
        keyOffset = 0;
        counter++;
    }

    private void xorKeyStream(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            // A fresh block is derived only when the current 32 bytes are used up.
            if (keyOffset == key.length) {
                nextKey();
            }
            data[i] ^= key[keyOffset++];
        }
    }
}
