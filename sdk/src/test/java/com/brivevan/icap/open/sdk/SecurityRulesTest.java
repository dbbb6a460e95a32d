/*
 * Checks the SDK's crypto helpers against independent code: SM2 encryption and signatures against
 * Bouncy Castle directly, signed query strings by validating them, and DES and SM4 bodies against
 * GatewayCrypto, the gateway server's own cipher code. Each round trip is tried in both
 * directions, and each negative case changes one input (a trailing space in the text, another key,
 * a changed byte) and expects the check to fail. SM2Util.mode is a static setting, so the one test
 * that changes it restores it.
 */
package com.brivevan.icap.open.sdk;

import com.brivevan.icap.open.sdk.client.OpenApiHelper;
import com.brivevan.icap.open.sdk.client.OpenApiSecurityUtils;
import com.brivevan.icap.open.sdk.constant.OpenApiConstants.EncryptAlgorithm;
import com.brivevan.icap.open.sdk.constant.OpenApiConstants.SignAlgorithm;
import com.brivevan.icap.open.sdk.encipher.impl.DefaultEncipherStrategyImpl;
import com.brivevan.icap.open.sdk.exception.OpenApiClientException;
import com.brivevan.icap.open.sdk.kit.gm.ByteUtil;
import com.brivevan.icap.open.sdk.kit.gm.SM2Util;
import com.brivevan.icap.open.stub.gateway.GatewayCrypto;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.TreeMap;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SecurityRulesTest {

    /**
     * Plain ASCII, so TEXT.length() equals its UTF-8 byte count; the signer updates below rely on
     * this when they pass the character count as the byte length.
     */
    private static final String TEXT = "{\"orderId\":\"BSK2018080100000001\",\"amount\":12.5}";

    @Test
    void sm2EncryptionInteroperatesWithBouncyCastleInBothModes() throws Exception {
        SM2Util.KeyPair pair = SM2Util.generateKeyPair();
        // The public key derived from the private key must match the pair's own.
        assertEquals(pair.getPublicKey(), SM2Util.generatePublicKey(pair.getPrivateKey()));
        try {
            // Setting the static mode switches the ciphertext layout for the calls below, so each
            // layout is tried in turn, and the finally block puts back C1C3C2 for other tests.
            for (SM2Util.Mode mode : SM2Util.Mode.values()) {
                SM2Util.mode = mode;
                // Every mode other than C1C3C2 is mapped to Bouncy Castle's C1C2C3.
                SM2Engine.Mode bcMode = mode == SM2Util.Mode.C1C3C2 ? SM2Engine.Mode.C1C3C2 : SM2Engine.Mode.C1C2C3;
                SM2Engine engine = new SM2Engine(bcMode);
                // Bouncy Castle decrypts what SM2Util encrypted; the block below does the reverse.
                engine.init(false, SM2Util.createPrivateCipherParameters(pair.getPrivateKey()));
                byte[] ours = ByteUtil.hexToByte(SM2Util.encrypt(pair.getPublicKey(), TEXT));
                assertEquals(TEXT, new String(engine.processBlock(ours, 0, ours.length), StandardCharsets.UTF_8));

                engine = new SM2Engine(bcMode);
                engine.init(true, new ParametersWithRandom(SM2Util.createPublicCipherParameters(pair.getPublicKey()), new SecureRandom()));
                byte[] data = TEXT.getBytes(StandardCharsets.UTF_8);
                String theirs = ByteUtil.byteToHex(engine.processBlock(data, 0, data.length));
                assertEquals(TEXT, SM2Util.decrypt(pair.getPrivateKey(), theirs));
                // Changes the last byte so that it always differs: a ciphertext ending in 7f ends
                // in 00, and one ending in 00 ends in 01; the tail is C2 in one layout and the C3
                // hash in the other, and either way decryption is expected to throw.
                String tampered = theirs.substring(0, theirs.length() - 2) + (theirs.endsWith("00") ? "01" : "00");
                assertThrows(IllegalArgumentException.class, () -> SM2Util.decrypt(pair.getPrivateKey(), tampered));
            }
        } finally {
            SM2Util.mode = SM2Util.Mode.C1C3C2;
        }
    }

    @Test
    void sm2SignaturesVerifyWithBouncyCastleAndFailForOtherTextOrKey() throws Exception {
        SM2Util.KeyPair pair = SM2Util.generateKeyPair();
        SM2Util.KeyPair other = SM2Util.generateKeyPair();
        // With a user id, SM2 hashes the id into the digest, so signer and verifier must use the
        // same one.
        String userId = "1234567812345678";
        String sign = SM2Util.sign(pair.getPrivateKey(), TEXT, userId);

        // PlainDSAEncoding reads the signature as raw r followed by s, so this passes only if
        // SM2Util's hex signature has that form rather than DER.
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE, new SM3Digest());
        signer.init(false, new ParametersWithID(SM2Util.createPublicCipherParameters(pair.getPublicKey()), userId.getBytes()));
        signer.update(TEXT.getBytes(), 0, TEXT.length());
        assertTrue(signer.verifySignature(ByteUtil.hexToByte(sign)));
        assertTrue(SM2Util.verify(pair.getPublicKey(), TEXT, userId, sign));
        assertFalse(SM2Util.verify(pair.getPublicKey(), TEXT + " ", userId, sign));
        assertFalse(SM2Util.verify(other.getPublicKey(), TEXT, userId, sign));

        // Reverse direction: Bouncy Castle signs and SM2Util verifies.
        signer.init(true, new ParametersWithID(SM2Util.createPrivateCipherParameters(pair.getPrivateKey()), userId.getBytes()));
        signer.update(TEXT.getBytes(), 0, TEXT.length());
        assertTrue(SM2Util.verify(pair.getPublicKey(), TEXT, userId, ByteUtil.byteToHex(signer.generateSignature())));

        // A signature made without a user id does not verify when a user id is supplied, so both
        // sides must use the same form.
        String plainSign = SM2Util.sign(pair.getPrivateKey(), TEXT);
        assertTrue(SM2Util.verify(pair.getPublicKey(), TEXT, plainSign));
        assertFalse(SM2Util.verify(pair.getPublicKey(), TEXT, userId, plainSign));
    }

    @Test
    void signedQueryStringValidatesOnlyForTheSignedBody() {
        // TreeMap keeps the keys sorted; the empty accessToken is expected to be left out of the
        // query string.
        TreeMap<String, Object> params = new TreeMap<>();
        params.put("appId", "app-md5");
        params.put("requestId", "r1");
        params.put("accessToken", "");
        for (SignAlgorithm algorithm : new SignAlgorithm[]{SignAlgorithm.MD5, SignAlgorithm.SHA256}) {
            // For both MD5 and SHA-256, the query validates only with the same body and the same
            // key.
            String query = OpenApiHelper.genQueryString(params, "secret", algorithm, TEXT);
            assertFalse(query.contains("accessToken"));
            assertTrue(OpenApiHelper.validateSign(query, "secret", algorithm, TEXT));
            assertFalse(OpenApiHelper.validateSign(query, "secret", algorithm, TEXT + " "));
            assertFalse(OpenApiHelper.validateSign(query, "other", algorithm, TEXT));
        }
        // getDomain keeps the host and port and drops the scheme and path.
        assertEquals("gateway.example:8443", OpenApiHelper.getDomain("https://gateway.example:8443/icap/x"));
    }

    @Test
    void encipherStrategyRoundTripsAndDecompressesTheGatewaysAnswers() throws Exception {
        // One strategy is reused and switched between DES and SM4; the SM4 key is 32 hex digits.
        DefaultEncipherStrategyImpl strategy = new DefaultEncipherStrategyImpl();
        String[][] cases = {{"DES", "des-encrypt-key"}, {"SM4", "0123456789abcdeffedcba9876543210"}};
        for (String[] c : cases) {
            strategy.setEncryptAlgorithm(EncryptAlgorithm.valueOf(c[0]));
            String cipherText = strategy.encrypt(c[1], TEXT);
            assertNotEquals(TEXT, cipherText);
            // The flag false decrypts plain ciphertext; true also unzips, as the gateway's answers
            // need, since GatewayCrypto GZIP-compresses them before encrypting.
            assertEquals(TEXT, strategy.decrypt(c[1], cipherText, false));
            assertEquals(TEXT, strategy.decrypt(c[1], GatewayCrypto.encryptCompressed(c[0], c[1], TEXT), true));
        }
    }

    @Test
    void securityUtilsDecryptDesBodiesAndRefuseUnknownAlgorithms() throws Exception {
        String answer = GatewayCrypto.encryptCompressed("DES", "YOUR_ENCRYPT_KEY", TEXT);
        assertEquals(TEXT, OpenApiSecurityUtils.decryptBody(answer, "YOUR_ENCRYPT_KEY", EncryptAlgorithm.DES));
        // With a null key the body comes back unchanged.
        assertEquals(TEXT, OpenApiSecurityUtils.decryptBody(TEXT, null, EncryptAlgorithm.DES));
        String body = OpenApiSecurityUtils.getEncryptBody(TEXT, "YOUR_ENCRYPT_KEY", EncryptAlgorithm.DES);
        // GatewayCrypto decrypts with its own DES code (first 8 key bytes, ECB, PKCS5), which
        // checks the SDK's output independently.
        assertArrayEquals(TEXT.getBytes(StandardCharsets.UTF_8), GatewayCrypto.decrypt("DES", "YOUR_ENCRYPT_KEY", body));
        // getEncryptBody is expected to refuse SM4 with OpenApiClientException.
        assertThrows(OpenApiClientException.class, () -> OpenApiSecurityUtils.getEncryptBody(TEXT, "k", EncryptAlgorithm.SM4));

        // A token given here is expected to appear as accessToken=token-1& in the query, which
        // still validates with MD5 against the same body.
        String query = OpenApiSecurityUtils.getQueryStr("app-md5", "secret", SignAlgorithm.MD5, TEXT, "token-1");
        assertTrue(query.contains("accessToken=token-1&"));
        assertTrue(OpenApiHelper.validateSign(query, "secret", SignAlgorithm.MD5, TEXT));
    }
}
