/*
 * Lists the signing and encryption algorithms and the request content types with their MIME
 * strings, plus the defaults used by OpenApiFactory's two-argument constructor and by
 * DefaultEncipherStrategyImpl.
 */
package com.brivevan.icap.open.sdk.constant;

/**
 * 开放API常量定义
 */
public class OpenApiConstants {

    /**
     * 签名算法
     */
    public enum SignAlgorithm {
        MD5, SHA256, SM2
    }

    /**
     * 报文加密算法
     */
    public enum EncryptAlgorithm {
        DES, SM4
    }

    /**
     * 请求报文上下文类型
     */
    public enum RequestContextType {
        JSON("application/json; charset=utf-8"),
        XML("application/xml; charset=utf-8");

        private final String contextType;

        RequestContextType(String contextType) {
            this.contextType = contextType;
        }

        /**
         * @return 请求报文的MIME类型
         */
        public String getContextType() {
            return contextType;
        }
    }

    /**
     * MD5, DES and JSON are what a caller gets without choosing.
     */
    public static final SignAlgorithm DEFAULT_SIGN_ALGORITHM = SignAlgorithm.MD5;

    public static final EncryptAlgorithm DEFAULT_ENCRYPT_ALGORITHM = EncryptAlgorithm.DES;

    public static final RequestContextType DEFAULT_CONTEXT_TYPE = RequestContextType.JSON;
}
