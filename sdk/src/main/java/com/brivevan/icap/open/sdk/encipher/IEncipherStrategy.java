/*
 * Defines the pluggable signing and symmetric encryption used by the SDK; the algorithms are
 * mutable properties, so changing them on one instance affects every caller sharing it, and
 * decrypt must reverse encrypt for the same key.
 */
package com.brivevan.icap.open.sdk.encipher;

import com.brivevan.icap.open.sdk.constant.OpenApiConstants.EncryptAlgorithm;
import com.brivevan.icap.open.sdk.constant.OpenApiConstants.SignAlgorithm;

/**
 * 签名与加解密策略，可由调用方自定义实现
 */
public interface IEncipherStrategy {

    SignAlgorithm getSignAlgorithm();

    void setSignAlgorithm(SignAlgorithm signAlgorithm);

    EncryptAlgorithm getEncryptAlgorithm();

    void setEncryptAlgorithm(EncryptAlgorithm encryptAlgorithm);

    /**
     * 计算摘要签名（十六进制）
     * @param text 待签名文本
     */
    String getSign(String text);

    /**
     * 加密，返回Base64密文
     */
    String encrypt(String key, String text);

    /**
     * 解密Base64密文
     * @param decompress 解密后是否再解压缩
     */
    String decrypt(String key, String text, boolean decompress);

    /**
     * 是否为SM2签名并使用SM4加密
     */
    default boolean isSignAlgorithmSM2AndEncryptAlgorithmSM4() {
        // True only for the exact pair SM2 with SM4; SM2 with DES or MD5 with SM4 give false.
        return getSignAlgorithm() == SignAlgorithm.SM2 && getEncryptAlgorithm() == EncryptAlgorithm.SM4;
    }
}
