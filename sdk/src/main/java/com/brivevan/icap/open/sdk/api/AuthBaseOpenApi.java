package com.brivevan.icap.open.sdk.api;

/**
 * 授权类开放API的基础接口，由{@link com.brivevan.icap.open.sdk.client.OpenApiFactory}创建实现
 */
public interface AuthBaseOpenApi {
}
