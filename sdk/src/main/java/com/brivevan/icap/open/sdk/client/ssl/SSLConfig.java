/*
 * Stores the HTTPS switch and trust-store location in static fields, so one setting applies to the
 * whole JVM; SSLHelper reads the store settings when it configures a client builder.
 */
package com.brivevan.icap.open.sdk.client.ssl;

/**
 * HTTPS配置：开启后客户端信任指定证书库中的网关证书（如自签名证书），未指定证书库时使用JVM默认证书库；主机名始终校验
 */
public class SSLConfig {

    private static boolean openHttpsRequest = false;

    private static String trustStorePath;

    private static String trustStorePassword;

    public static boolean isOpenHttpsRequest() {
        return openHttpsRequest;
    }

    public static void setOpenHttpsRequest(boolean openHttpsRequest) {
        SSLConfig.openHttpsRequest = openHttpsRequest;
    }

    public static String getTrustStorePath() {
        return trustStorePath;
    }

    public static String getTrustStorePassword() {
        return trustStorePassword;
    }

    /**
     * 设置信任的证书库（PKCS12或JKS文件）及其密码
     */
    public static void setTrustStore(String trustStorePath, String trustStorePassword) {
        SSLConfig.trustStorePath = trustStorePath;
        // Path and password are set together; a null password is passed on to KeyStore.load by
        // SSLHelper.
        SSLConfig.trustStorePassword = trustStorePassword;
    }
}
