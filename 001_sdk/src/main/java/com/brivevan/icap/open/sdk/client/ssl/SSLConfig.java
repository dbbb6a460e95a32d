package com.brivevan.icap.open.sdk.client.ssl;

/**
 * HTTPS配置：开启后客户端接受未经CA签发的网关证书（如自签名证书）
 */
public class SSLConfig {

    private static boolean openHttpsRequest = false;

    public static boolean isOpenHttpsRequest() {
        return openHttpsRequest;
    }

    public static void setOpenHttpsRequest(boolean openHttpsRequest) {
        SSLConfig.openHttpsRequest = openHttpsRequest;
    }
}
