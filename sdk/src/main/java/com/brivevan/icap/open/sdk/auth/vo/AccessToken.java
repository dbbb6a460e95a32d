/*
 * Carries a gateway-issued access token with its random key and provider URL; the fields have
 * getters only, so field-level JSON binding such as JsonKit's fills them.
 */
package com.brivevan.icap.open.sdk.auth.vo;

/**
 * 访问令牌
 */
public class AccessToken {

    private String accessToken;
    private String randomKey;
    private String providerAppURL;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRandomKey() {
        return randomKey;
    }

    public String getProviderAppURL() {
        return providerAppURL;
    }
}
