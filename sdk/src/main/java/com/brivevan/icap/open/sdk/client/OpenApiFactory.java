/*
 * Builds runtime proxies for annotated API interfaces: each call collects the @ApiParam-named
 * arguments into an ordered map, resolves the host, and passes a request carrying the factory's
 * sign key to its single OpenHttpClient, which returns the result as the method's return class.
 * Every proxy from one factory shares that client. The host is chosen on each call, so a non-empty
 * global GatewayConfig address overrides the one set here, even for proxies created earlier.
 */
package com.brivevan.icap.open.sdk.client;

import com.brivevan.icap.open.sdk.api.ApiParam;
import com.brivevan.icap.open.sdk.api.ApiResource;
import com.brivevan.icap.open.sdk.auth.GatewayConfig;
import com.brivevan.icap.open.sdk.client.config.ConnectionConfig;
import com.brivevan.icap.open.sdk.constant.OpenApiConstants;
import com.brivevan.icap.open.sdk.encipher.IEncipherStrategy;
import com.brivevan.icap.open.sdk.kit.StrUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 开放API工厂：持有应用配置与网关地址，创建唯一的OpenHttpClient，
 * 并为带有{@link ApiResource}注解的接口创建实现（POST {host}/{resource}/{method}）
 */
public class OpenApiFactory {

    private final OpenHttpClient openHttpClient;
    /**
     * Read at each call rather than when a proxy is created, and used only when GatewayConfig has
     * no address.
     */
    private String gatewayAddress;

    public OpenApiFactory(String appId, String signKey) {
        this(appId, signKey, OpenApiConstants.DEFAULT_SIGN_ALGORITHM, null, OpenApiConstants.DEFAULT_ENCRYPT_ALGORITHM, null, null);
    }

    public OpenApiFactory(String appId, String signKey, OpenApiConstants.SignAlgorithm signAlgorithm, String encryptKey,
                          OpenApiConstants.EncryptAlgorithm encryptAlgorithm, ConnectionConfig connectionConfig, IEncipherStrategy encipherStrategy) {
        this.openHttpClient = new OpenHttpClient(appId, signKey, signAlgorithm, encryptKey, encryptAlgorithm, connectionConfig, encipherStrategy);
    }

    public OpenHttpClient getOpenHttpClient() {
        return openHttpClient;
    }

    public String getGatewayAddress() {
        return gatewayAddress;
    }

    public OpenApiFactory setGatewayAddress(String gatewayAddress) {
        this.gatewayAddress = gatewayAddress;
        return this;
    }

    /**
     * 创建开放API接口的实现，参数以{@link ApiParam}的名称组成JSON对象，使用应用签名密钥签名
     * @param apiClass 带有{@link ApiResource}注解的接口
     */
    public <T> T create(Class<T> apiClass) {
        // getAnnotation returns null when the interface lacks @ApiResource, so such a class fails
        // here with a NullPointerException.
        String resource = apiClass.getAnnotation(ApiResource.class).value();
        Object api = Proxy.newProxyInstance(apiClass.getClassLoader(), new Class<?>[]{apiClass},
                (proxy, method, args) -> invoke(resource, method, args));
        return apiClass.cast(api);
    }

    private Object invoke(String resource, Method method, Object[] args) {
        Map<String, Object> params = new LinkedHashMap<>();
        Annotation[][] annotations = method.getParameterAnnotations();
        // Looping over parameter annotations rather than args covers no-argument methods, for
        // which the proxy receives null args.
        for (int i = 0; i < annotations.length; i++) {
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof ApiParam) {
                    params.put(((ApiParam) annotation).value(), args[i]);
                }
            }
        }
        String host = StrUtil.isEmpty(GatewayConfig.getAddress()) ? gatewayAddress : GatewayConfig.getAddress();
        // For an interface annotated @ApiResource("user") and a method get(@ApiParam("id") Long
        // id) called with 7, the path is /user/get and the map is {id=7}.
        OpenApiRequest request = new OpenApiRequest("/" + resource + "/" + method.getName())
                .setHost(host)
                .setRequestObject(params)
                .setSignKey(openHttpClient.getSignKey());
        // Only the erased return class is passed, so generic type arguments of the return type are
        // not visible to execute.
        return openHttpClient.execute(request, method.getReturnType());
    }
}
