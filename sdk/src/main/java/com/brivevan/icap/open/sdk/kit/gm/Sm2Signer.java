/*
 * Signs and verifies a message value with SM2: init stores the private key for signing or the
 * public key for verifying, unwrapping any ParametersWithRandom, and the other methods use the
 * stored key with the curve order from SM2. The message bytes are read as an unsigned big-endian
 * integer, so the caller supplies the hash value itself.
 */
package com.brivevan.icap.open.sdk.kit.gm;

import java.math.BigInteger;
import java.security.InvalidKeyException;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;

/**
 * SM2数字签名运算（GB/T 32918.2），对摘要e签名与验签
 */
public class Sm2Signer {

    private ECPrivateKeyParameters privateKey;
    private ECPublicKeyParameters publicKey;

    public void init(boolean forSigning, CipherParameters param) throws InvalidKeyException {
        if (param instanceof ParametersWithRandom) {
            param = ((ParametersWithRandom) param).getParameters();
        }
        if (forSigning && param instanceof ECPrivateKeyParameters) {
            privateKey = (ECPrivateKeyParameters) param;
        } else if (!forSigning && param instanceof ECPublicKeyParameters) {
            publicKey = (ECPublicKeyParameters) param;
        } else {
            throw new InvalidKeyException(forSigning ? "SM2签名需要私钥" : "SM2验签需要公钥");
        }
    }

    /**
     * 签名，返回{r, s}
     */
    public BigInteger[] generateSignature(byte[] message) {
        BigInteger n = SM2.ecc_bc_spec.getN();
        BigInteger e = new BigInteger(1, message);
        BigInteger d = privateKey.getD();
        // Each try draws k and kG from SM2's shared generator; r of 0 or r + k equal to n are
        // rejected, as is s of 0, and a new k is drawn.
        while (true) {
            AsymmetricCipherKeyPair pair = SM2.ecc_key_pair_generator.generateKeyPair();
            BigInteger k = ((ECPrivateKeyParameters) pair.getPrivate()).getD();
            BigInteger x1 = ((ECPublicKeyParameters) pair.getPublic()).getQ().getAffineXCoord().toBigInteger();
            BigInteger r = e.add(x1).mod(n);
            if (r.signum() == 0 || r.add(k).equals(n)) {
                continue;
            }
            // BigInteger.mod is never negative, so k - r*d below zero still lands in 0..n-1;
            // modInverse throws ArithmeticException if d + 1 has no inverse mod n.
            BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
            if (s.signum() != 0) {
                return new BigInteger[]{r, s};
            }
        }
    }

    /**
     * 验签
     */
    public boolean verifySignature(byte[] message, BigInteger r, BigInteger s) {
        BigInteger n = SM2.ecc_bc_spec.getN();
        if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0) {
            return false;
        }
        BigInteger t = r.add(s).mod(n);
        if (t.signum() == 0) {
            return false;
        }
        // For a valid signature s + (r + s)d equals k mod n, so this sum is kG and its x
        // coordinate plus e gives back r.
        ECPoint point = ECAlgorithms.sumOfTwoMultiplies(SM2.ecc_bc_spec.getG(), s, publicKey.getQ(), t).normalize();
        if (point.isInfinity()) {
            return false;
        }
        BigInteger e = new BigInteger(1, message);
        return e.add(point.getAffineXCoord().toBigInteger()).mod(n).equals(r);
    }
}
