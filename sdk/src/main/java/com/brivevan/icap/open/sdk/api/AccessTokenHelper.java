/*
 * Fetches gateway access tokens through an InternalAccessTokenApi proxy built by the given
 * factory; each call builds a new proxy and sends one request, so nothing is reused between calls.
 */
package com.brivevan.icap.open.sdk.api;

import com.brivevan.icap.open.sdk.auth.InternalAccessTokenApi;
import com.brivevan.icap.open.sdk.auth.vo.AccessToken;
import com.brivevan.icap.open.sdk.client.OpenApiFactory;

/**
 * 访问令牌获取帮助类（不缓存，每次向网关获取）
 */
public class AccessTokenHelper {

    /**
     * 获取应用访问令牌
     * @param providerAppId 服务提供方应用ID
     */
    public static AccessToken getAppAccessToken(OpenApiFactory openApiFactory, String providerAppId) {
        return openApiFactory.create(InternalAccessTokenApi.class).getByApp(providerAppId);
    }

    /**
     * 根据用户令牌获取用户访问令牌
     */
    public static AccessToken getUserAccessToken(OpenApiFactory openApiFactory, String providerAppId, String userToken) {
        // The interface takes the user token first and the provider app ID second, the reverse of
        // this method's parameter order.
        return openApiFactory.create(InternalAccessTokenApi.class).getByUserToken(userToken, providerAppId);
    }
}
