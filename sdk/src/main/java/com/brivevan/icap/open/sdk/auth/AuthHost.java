package com.brivevan.icap.open.sdk.auth;

/**
 * 授权服务HOST，需要在请求前手动配置此HOST
 * @deprecated 请使用{@link GatewayConfig}代替
 */
@Deprecated
public class AuthHost {

    /**
     * Both accessors go straight to GatewayConfig's address, so the two classes always share one
     * value.
     */
    public static String getAuthHost() {
        return GatewayConfig.getAddress();
    }

    /**
     * 设置服务的HOST，如：www.example.com
     * @param authHost 服务的HOST
     */
    public static void setAuthHost(String authHost) {
        GatewayConfig.setAddress(authHost);
    }
}
