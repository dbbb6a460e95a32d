/*
 * Wraps SM2 elliptic-curve operations over the curve held in SM2: key generation, public-key
 * derivation, encryption, decryption, signing and verification, with hex strings at the edges.
 * String and byte overloads funnel into one byte-array worker per operation, and the create*
 * helpers turn key strings into BouncyCastle parameter objects. Encryption and decryption share
 * the static mode, which fixes where the 32-byte C3 sits relative to C2 after the 65-byte C1
 * point. Signing and verification digest SM3(ZA || data) when a user id is given, else SM3(data),
 * with ZA built by calculateZA from the curve constants and the public point.
 */
package com.brivevan.icap.open.sdk.kit.gm;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;

public class SM2Util {

	/**
	 * Only the order of C2 and C3 differs; C1 comes first in both layouts.
	 */
	public enum Mode {
		C1C2C3,
		C1C3C2
	}
	
	/**
	 * Shared by every caller in the process and read on each encrypt and decrypt, so a ciphertext
	 * must be decoded under the same value it was written with; changing it at run time changes
	 * how existing ciphertexts are split.
	 */
	public static SM2Util.Mode mode = SM2Util.Mode.C1C3C2;
	
	/**
	 * SM2的密钥对，包含公钥和私钥
	 */
	public static class KeyPair {
		/**
		 * 私钥
		 */
		private String privateKey;
		
		/**
		 * 公钥
		 */
		private String publicKey;
		
		/**
		 * @param privateKey	私钥
		 * @param publicKey		公钥
		 */
		public KeyPair(String privateKey, String publicKey)
		{
			// A plain mutable holder; nothing here checks that the two strings belong together.
			this.privateKey = privateKey;
			this.publicKey = publicKey;
		}
		
		/**
		 * 返回私钥
		 * @return
		 */
		public String getPrivateKey() {
			return this.privateKey;
		}
		
		/**
		 * 设置私钥
		 * @param privateKey
		 */
		public void setPrivateKey(String privateKey) {
			this.privateKey = privateKey;
		}
		
		/**
		 * 返回公钥
		 * @return
		 */
		public String getPublicKey() {
			return this.publicKey;
		}
		
		/**
		 * 设置公钥
		 * @param publicKey
		 */
		public void setPublicKey(String publicKey) {
			this.publicKey = publicKey;
		}
	}
	
	/**
	 * 随机生成一对SM2的密钥对，返回的密钥对均为16进制格式的字符串
	 * @return
	 */
	public static KeyPair generateKeyPair()
	{
		SM2 sm2 = SM2.Instance();
		// Draws a random key through the generator held by the SM2 instance.
		AsymmetricCipherKeyPair key = sm2.ecc_key_pair_generator.generateKeyPair();
		ECPrivateKeyParameters ecpriv = (ECPrivateKeyParameters) key.getPrivate();
		ECPublicKeyParameters ecpub = (ECPublicKeyParameters) key.getPublic();
		BigInteger privateKey = ecpriv.getD();
		ECPoint publicKey = ecpub.getQ();
		
		// toByteArray is signed, so a private scalar with its top bit set gains a leading zero
		// byte; the readers here parse with new BigInteger(1, ...), which gives the same value
		// either way. The public key is the uncompressed point, 04 followed by X and Y.
		return new KeyPair(
				ByteUtil.byteToHex(privateKey.toByteArray()), 
				ByteUtil.byteToHex(publicKey.getEncoded(false))
			);
	}
	
	/**
	 * 根据私钥换算出公钥（16进制格式）
	 * 注意，返回公钥时会在公钥前添加04的标记，如不想要04开头的公钥，请自行去掉
	 * @param privateKey
	 * @return
	 */
	public static String generatePublicKey(String privateKey)
	{ 
		// Signum 1 reads the bytes as unsigned, so a high top bit still gives a positive scalar.
		BigInteger d = new BigInteger(1, ByteUtil.hexToByte(privateKey));  
		// The public point is d times the base point G, the same relation calculateZA uses for a
		// private key.
		ECPoint ecPoint = SM2.ecc_bc_spec.getG().multiply(d);  
		ECPublicKeyParameters publicParams = new ECPublicKeyParameters(ecPoint, SM2.ecc_bc_spec);  
		return ByteUtil.byteToHex(publicParams.getQ().getEncoded(false));
	}
	
	/**
	 * SM2加密,返回的是16进制格式字符串，按mode指定的顺序组成
	 * @param publicKey		16进制的公钥
	 * @param data			要加密的数据
	 * @return
	 */
	public static String encrypt(String publicKey, String data)
	{
		// data.getBytes() uses the platform default charset, so decrypt(String, String) must run
		// under the same charset to restore the text.
		return encrypt(ByteUtil.hexToByte(publicKey), data.getBytes());
	}
	
	/**
	 * SM2加密,返回的是16进制格式字符串，按mode指定的顺序组成
	 * @param publicKey		公钥
	 * @param data			要加密的数据
	 * @return
	 */
	public static String encrypt(byte[] publicKey, byte[] data) 
	{
		// A null or empty key or data gives null rather than an exception.
		if(publicKey == null || publicKey.length == 0)
			return null;
		
		if(data == null || data.length == 0)
			return null;
		
		// source is written out as C2 after cipher.encrypt, so copying leaves the caller's array
		// as it was.
		byte[] source = new byte[data.length];
		System.arraycopy(data, 0, source, 0, data.length);

		Cipher cipher = new Cipher();
		SM2 sm2 = SM2.Instance();
		ECPoint userKey = SM2.ecc_curve.decodePoint(publicKey);
		// initEnc returns C1, emitted uncompressed as the 65 bytes that decrypt expects at the
		// front.
		ECPoint c1 = cipher.initEnc(sm2, userKey);
		cipher.encrypt(source);
		byte[] c3 = new byte[32];
		// doFinal must follow encrypt, since decrypt recomputes C3 the same way after processing
		// C2; the 32 bytes match an SM3 digest.
		cipher.doFinal(c3);
		
		// With a 3-byte message the output is 100 bytes: C1 (65), then C3 (32) and C2 (3) in this
		// branch, or C2 then C3 in the other.
		if (mode == SM2Util.Mode.C1C3C2)
		{
			//C1 C3 C2
			return ByteUtil.byteToHex(ByteUtil.combineBytes(c1.getEncoded(false),c3,source));
		}
		else
		{
			//C1 C2 C3
			return ByteUtil.byteToHex(ByteUtil.combineBytes(c1.getEncoded(false),source,c3));
		}
	}
	
	/**
	 * SM2解密,返回解密后的值，以字符串形式返回
	 * @param privateKey	16进制格式的私钥
	 * @param cipherText	需要解密的数据，16进制格式，
	 * @return
	 */
	public static String decrypt(String privateKey, String cipherText)
	{
		// new String throws a NullPointerException when the byte decrypt returns null for empty
		// input.
		return new String(decrypt(ByteUtil.hexToByte(privateKey), ByteUtil.hexToByte(cipherText)));		
	}
	
	/**
	 * SM2解密
	 * @param privateKey	私钥
	 * @param cipherText	需要解密的字节文
	 * @return
	 */
	public static byte[] decrypt(byte[] privateKey, byte[] cipherText)
	{
		if(privateKey == null || privateKey.length == 0)
			return null;
		
		if(cipherText == null || cipherText.length == 0)
			return null;

		byte[] c2 = null;
		byte[] c3 = null;
		// Slicing works on the hex form, two characters per byte: the first 130 characters are the
		// 65-byte C1, and 64 characters make the 32-byte C3.
		String ctt = ByteUtil.byteToHex(cipherText);
		byte[] c1Bytes = ByteUtil.hexToByte(ctt.substring(0, 130));
		// The 97 fixed bytes are C1 (65) plus C3 (32). Example: a 100-byte ciphertext gives c2Len
		// 3; under C1C3C2, C3 is hex 130 to 194 and C2 194 to 200, and under C1C2C3, C2 is 130 to
		// 136 and C3 136 to 200.
		int c2Len = cipherText.length - 97;
		if (mode == SM2Util.Mode.C1C3C2)
		{
			c3 = ByteUtil.hexToByte(ctt.substring(130, 130+64));
			c2 = ByteUtil.hexToByte(ctt.substring(194, 194+2*c2Len));
		}
		else
		{
			c2 = ByteUtil.hexToByte(ctt.substring(130, 130+2*c2Len));
			c3 = ByteUtil.hexToByte(ctt.substring(130+2*c2Len, 194+2*c2Len));
		}
		    
		// Unsigned parse, matching the encoding from generateKeyPair with or without its leading
		// zero byte.
		BigInteger userD = new BigInteger(1, privateKey);
		    
		ECPoint c1 = SM2.ecc_curve.decodePoint(c1Bytes);
		Cipher cipher = new Cipher();
		cipher.initDec(userD, c1);
		// c2 is returned as the plaintext after this call, and doFinal afterwards yields the
		// digest checked against the received C3.
		cipher.decrypt(c2);
		byte[] c3Calc = new byte[32];
		cipher.doFinal(c3Calc);
		// A mismatch throws instead of returning data; MessageDigest.isEqual compares the arrays
		// over their whole length.
		if (!MessageDigest.isEqual(c3, c3Calc))
			throw new IllegalArgumentException("SM2 decrypt fail: C3 mismatch");
		return c2;		
	}
	
	/**
	 * SM2的签名
	 * @param privateKey	私钥，Hex格式
	 * @param data			要签名的数据字符串
	 * @return				数字签名的Hex
	 */
	public static String sign(String privateKey, String data)
	{
		return sign(privateKey, data, null);
	}
	
	/**
	 * SM2的签名
	 * @param privateKey	私钥，Hex格式
	 * @param data			要签名的数据
	 * @return				数字签名
	 */
	public static byte[] sign(String privateKey, byte[] data)
	{
		return sign(privateKey, data, null);
	}
	
	/**
	 * SM2的签名
	 * @param privateKey	私钥，Hex格式
	 * @param data			要签名的数据
	 * @param userId		用户标识，为null或空时不参与摘要计算
	 * @return				数字签名的Hex
	 */
	public static String sign(String privateKey, String data, String userId)
	{
		// A null user id stays null so no ZA is hashed; an empty one is skipped the same way by
		// the byte worker.
		byte[] bytes = sign(privateKey, data.getBytes(), userId == null ? null : userId.getBytes());
		if (bytes != null) {
			return ByteUtil.byteToHex(bytes);
		}
		return null;
	}

	
	/**
	 * SM2的签名
	 * @param privateKey	私钥，Hex格式
	 * @param data			要签名的数据
	 * @param userId		用户标识，为null或空时不参与摘要计算
	 * @return				数字签名
	 */
	public static byte[] sign(String privateKey, byte[] data, byte[] userId)
	{
		CipherParameters prikey = createPrivateCipherParameters(privateKey);
		return sign(prikey, data, userId);
	}
	
	/**
	 * SM2的签名
	 * @param param			私钥
	 * @param data			要签名的数据
	 * @param userId		用户标识，为null或空时不参与摘要计算
	 * @return				数字签名
	 */
	public static byte[] sign(CipherParameters param, byte[] data, byte[] userId)
	{
		CipherParameters priKey = param;
		// The random source is unwrapped only for the type check and ZA; the signer still receives
		// the original param.
		if (priKey instanceof ParametersWithRandom)
		{
			ParametersWithRandom rParam = (ParametersWithRandom)param;
			priKey = rParam.getParameters();
		}
        if (!(priKey instanceof ECPrivateKeyParameters))
            throw new IllegalArgumentException("EC private key required for signing");
		SM3Digest digest = new SM3Digest();
	    byte[] e = new byte[digest.getDigestSize()];
	    
	    // With a user id, e = SM3(ZA || data); without one, e = SM3(data). verify must be given
	    // the same id for the digests to match.
	    if(userId != null && userId.length > 0)
	    {
	    	byte[] za = calculateZA((ECPrivateKeyParameters)priKey, userId);
	    	digest.update(za, 0, za.length);		    
	    }
	    
	    digest.update(data, 0, data.length);
	    digest.doFinal(e, 0);
	    
		Sm2Signer signer = new Sm2Signer();    
	    BigInteger[] sig = null;
	    try {
	    	signer.init(true, param);
	        sig = signer.generateSignature(e);
	    } catch (Exception ex) {
	    	// Any signer failure surfaces as an unchecked exception, so this method never returns
	    	// null.
	    	throw new RuntimeException("Sign fail: " + ex.getMessage(), ex);
	    }
	    // The signature is r followed by s; verify splits the array exactly in half, so both must
	    // be encoded at the same width.
	    return ByteUtil.combineBytes(
	    		ByteUtil.bigIntegerToByteArray(sig[0]),
	    		ByteUtil.bigIntegerToByteArray(sig[1])
	    	);
	}

	/**
	 * 签名验证
	 * @param publicKey		Hex格式的公钥
	 * @param data			要校验的数据
	 * @param sign			签名
	 * @return
	 */
	public static boolean verify(String publicKey, byte[] data, byte[] sign) 
	{ 
		CipherParameters pubKey = createPublicCipherParameters(publicKey);
		// No user id is passed, so this overload only accepts signatures made without one.
		return verify(pubKey, data, null, sign);
	}
	
	/**
	 * SM2的签名验证
	 * @param publicKey		Hex格式的公钥
	 * @param data			要校验的数据字符串
	 * @param sign			Hex格式的签名
	 * @return
	 */
	public static boolean verify(String publicKey, String data, String sign)
	{
		return verify(publicKey, data, null, sign);
	}
	
	/**
	 * SM2的签名验证
	 * @param publicKey		Hex格式的公钥
	 * @param data			要校验的数据
	 * @param userId		要检验的用户标识，为null或空时不参与摘要计算
	 * @param sign			Hex格式的签名
	 * @return
	 */
	public static boolean verify(String publicKey, String data, String userId, String sign)
	{
		return verify(publicKey, data.getBytes(), userId == null ? null : userId.getBytes(), ByteUtil.hexToByte(sign));
	}
	
	/**
	 * SM2的签名验证
	 * @param publicKey		Hex格式的公钥
	 * @param data			要校验的数据
	 * @param userId		要检验的用户标识，为null或空时不参与摘要计算
	 * @param sign			签名
	 * @return
	 */
	public static boolean verify(String publicKey, byte[] data, byte[] userId, byte[] sign)
	{
		CipherParameters pubKey = createPublicCipherParameters(publicKey);
		return verify(pubKey, data, userId, sign);
	}

	/**
	 * SM2的签名验证
	 * @param pubKey		公钥
	 * @param data			要校验的数据
	 * @param userId		要检验的用户标识，为null或空时不参与摘要计算
	 * @param sign			签名
	 * @return
	 */
	public static boolean verify(CipherParameters pubKey, byte[] data, byte[] userId, byte[] sign)
	{
		SM3Digest digest = new SM3Digest();
	    byte[] e = new byte[digest.getDigestSize()];
	    
	    // Mirrors sign: ZA enters the digest only for a non-empty id.
	    if(userId != null && userId.length > 0)
	    {
	    	byte[] za = calculateZA((ECPublicKeyParameters)pubKey, userId);
	    	digest.update(za, 0, za.length);
	    }
	    
	    digest.update(data, 0, data.length);
	    digest.doFinal(e, 0); 
	    
	    InputStream is = new ByteArrayInputStream(sign);
		    // Example: a 64-byte signature gives r from bytes 0 to 31 and s from 32 to 63; with an
		    // odd length the last byte is left unread.
		    byte[] rb = new byte[sign.length/2];
		    byte[] sb = new byte[sign.length/2];
		    try {
				is.read(rb,0,sign.length/2);
				is.read(sb,0,sign.length/2);
			} catch (IOException e1) {
				// Reads from a ByteArrayInputStream do not raise IOException, so this branch
				// exists for the checked signature of read.
				return false;
			}

	    // Both halves are read as unsigned, so a leading byte of 0x80 or above still gives a
	    // positive value.
	    BigInteger r = new BigInteger(1,rb);
	    BigInteger s = new BigInteger(1,sb);
	    
		Sm2Signer signer = new Sm2Signer();
	    try {
	    	signer.init(false, pubKey);
	    } catch (InvalidKeyException ex) {
	    	throw new RuntimeException("Invalid public key forverify.");
	    }
	    return signer.verifySignature(e, r, s);

	}
	
	/**
	 * 从16进制的私钥格式生成CipherParameters格式的私钥参数
	 * @param privateKey	Hex格式的私钥
	 * @return
	 */
	public static ECPrivateKeyParameters createPrivateCipherParameters(String privateKey)
	{
		// Unsigned parse, so a leading zero byte from generateKeyPair is harmless.
		BigInteger d = new BigInteger(1,ByteUtil.hexToByte(privateKey));
		return new ECPrivateKeyParameters(d, SM2.ecc_bc_spec);		
	}
	
	/**
	 * 从16进制的公钥格式生成CipherParameters格式的公钥参数
	 * @param publicKey	Hex格式的公钥
	 * @return
	 */
	public static ECPublicKeyParameters createPublicCipherParameters(String publicKey)
	{
		byte[] publicKeyBytes = ByteUtil.hexToByte(publicKey);
		byte[] c = new byte[64];
		// Byte 0, the 04 prefix written by getEncoded(false), is skipped; the next 64 bytes are X
		// then Y, so the input needs at least 65 bytes.
		System.arraycopy(publicKeyBytes, 1, c, 0, c.length);
		byte[] cx = new byte[32];
		byte[] cy = new byte[32];
		System.arraycopy(c, 0, cx, 0, 32);
		System.arraycopy(c, 32, cy, 0, 32);
		return createPublicKey(cx,cy);
		
	}
	
	/**
	 * 创建SM2的公钥
	 * @param xH	x坐标
	 * @param yH	y坐标
	 * @return
	 */
	public static ECPublicKeyParameters createPublicKey(byte[] xH, byte[] yH)
	{
		BigInteger qx = new BigInteger(1,xH);
		BigInteger qy = new BigInteger(1,yH);
		ECPoint q = createPoint(qx, qy);
		return new ECPublicKeyParameters(q, SM2.ecc_bc_spec);
	}
	
	/**
	 * 创建一个点
	 * @param x
	 * @param y
	 * @return
	 */
	public static ECPoint createPoint( BigInteger x, BigInteger y)
	{
        // A new Fp curve is built from the SM2 constants on each call, so the point belongs to
        // that curve object rather than to SM2.ecc_curve.
        ECCurve curve = new ECCurve.Fp(SM2.ecc_p, SM2.ecc_a, SM2.ecc_b);
        return curve.createPoint(x, y);
	}
	
	/**
	 * 计算ZA = SM3(ENTLA || ID || a || b || xG || yG || xA || yA)
	 */
	private static byte[] calculateZA(ECPoint G,  BigInteger a, BigInteger b, ECPoint A, byte[] id)
	{
		SM3Digest digest = new SM3Digest();
	    byte[] e = new byte[digest.getDigestSize()];
	    byte[] tmp = null;
	    
	    // ENTLA is the id length in bits as two big-endian bytes; a 16-byte id gives 128, hashed
	    // as 0x00 0x80. Only the low 16 bits reach the digest.
	    int entla = id.length * 8;
	    
	    digest.update((byte)((entla >> 8) & 0xFF));
	    digest.update((byte)(entla & 0xFF));
	    digest.update(id, 0, id.length);

		// The field order a, b, xG, yG, xA, yA is fixed; signer and verifier must feed identical
		// bytes, which holds when A is the same point on both sides.
		tmp = ByteUtil.bigIntegerToByteArray(a);
		digest.update(tmp, 0, tmp.length);
		tmp = ByteUtil.bigIntegerToByteArray(b);
		digest.update(tmp, 0, tmp.length);
		tmp = ByteUtil.bigIntegerToByteArray(G.getAffineXCoord().toBigInteger());
		digest.update(tmp, 0, tmp.length);
		tmp = ByteUtil.bigIntegerToByteArray(G.getAffineYCoord().toBigInteger());
		digest.update(tmp, 0, tmp.length);
		
		tmp = ByteUtil.bigIntegerToByteArray(A.getAffineXCoord().toBigInteger());
		digest.update(tmp, 0, tmp.length);
		tmp = ByteUtil.bigIntegerToByteArray(A.getAffineYCoord().toBigInteger());
		digest.update(tmp, 0, tmp.length);

	    digest.doFinal(e, 0);
	    return e;
	    
	}
		
	/**
	 * 由私钥推出公钥点后计算ZA
	 */
	public static byte[] calculateZA(ECPrivateKeyParameters priKey, byte[] id)
	{
		ECPoint G = priKey.getParameters().getG();
		BigInteger a = priKey.getParameters().getCurve().getA().toBigInteger();
		BigInteger b = priKey.getParameters().getCurve().getB().toBigInteger();
		// Derives A = d·G and normalizes it, since getAffineXCoord and getAffineYCoord need a
		// normalized point.
		ECPoint A = ECAlgorithms.referenceMultiply(G, priKey.getD()).normalize();
		return calculateZA(G, a, b, A, id);
	}
	
	/**
	 * 使用公钥点计算ZA
	 */
	public static byte[] calculateZA(ECPublicKeyParameters pubKey, byte[] id)
	{
		ECPoint G = pubKey.getParameters().getG();
		BigInteger a = pubKey.getParameters().getCurve().getA().toBigInteger();
		BigInteger b = pubKey.getParameters().getCurve().getB().toBigInteger();
		// The public point Q is used as given, so ZA depends only on the key the verifier was
		// handed.
		ECPoint A = pubKey.getQ();
		return calculateZA(G, a, b, A, id);
	}

}
