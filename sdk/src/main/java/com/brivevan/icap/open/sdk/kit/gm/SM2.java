/*
 * Exposes the sm2p256v1 curve and its domain parameters as static fields, plus one shared key-pair
 * generator that Cipher and Sm2Signer use for their random per-operation scalars.
 */
package com.brivevan.icap.open.sdk.kit.gm;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.math.ec.ECCurve;

/**
 * SM2椭圆曲线参数（GB/T 32918，曲线sm2p256v1）
 */
public class SM2 {

    private static final X9ECParameters X9 = GMNamedCurves.getByName("sm2p256v1");

    public static final ECCurve ecc_curve = X9.getCurve();
    /**
     * The field characteristic is the curve's prime p; a and b are the coefficients of y^2 = x^3 +
     * ax + b.
     */
    public static final BigInteger ecc_p = ecc_curve.getField().getCharacteristic();
    public static final BigInteger ecc_a = ecc_curve.getA().toBigInteger();
    public static final BigInteger ecc_b = ecc_curve.getB().toBigInteger();
    public static final ECDomainParameters ecc_bc_spec = new ECDomainParameters(X9);
    public static final ECKeyPairGenerator ecc_key_pair_generator = new ECKeyPairGenerator();

    private static final SM2 INSTANCE = new SM2();

    static {
        // This block runs after the field initializers above, so the generator exists and is
        // seeded before any other class can use it.
        ecc_key_pair_generator.init(new ECKeyGenerationParameters(ecc_bc_spec, new SecureRandom()));
    }

    public static SM2 Instance() {
        return INSTANCE;
    }
}
