/*
 * Describes one open-API call as a mutable builder: host, path, query parameters, optional access
 * token, body object, signing and encryption keys, context type and headers, with each setter
 * returning this for chaining. The constructor seeds the header map with a User-Agent from
 * OpenHttpClient, and some getters substitute defaults when a field was never set.
 */
package com.brivevan.icap.open.sdk.client;

import com.brivevan.icap.open.sdk.constant.OpenApiConstants;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class OpenApiRequest {
    private String host;
    private String path;
    private Map<String, ?> queryMap;
    private String accessToken;
    private Object requestObject;// 请求的对象， 将转换为json

    private String signKey;//密钥，用于签名
    private String encryptionKey;//密钥，用于加密

    private OpenApiConstants.RequestContextType contextType = OpenApiConstants.DEFAULT_CONTEXT_TYPE;

    /**
     * Starts null, but the sole constructor always replaces it, so it is never null after
     * construction.
     */
    private Map<String, Object> requestHeaders = null;

    public OpenApiRequest(String path) {
        this.path = path;
        // TreeMap keeps header names in case-sensitive sorted order.
        this.requestHeaders = new TreeMap<>();
        requestHeaders.put("User-Agent", OpenHttpClient.ua);
    }

    public String getPath() {
        return path;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Object getRequestObject() {
        // When no body was set, callers get the string "{}" instead of null.
        return requestObject == null ? "{}" : requestObject;
    }

    public String getSignKey() {
        return signKey;
    }

    public OpenApiRequest setSignKey(String signKey) {
        this.signKey = signKey;
        return this;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public OpenApiRequest setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
        return this;
    }

    //非必须参数
    public OpenApiRequest setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }


    public OpenApiRequest setRequestObject(Object requestObject) {
        this.requestObject = requestObject;
        return this;
    }

    public String getHost() {
        return host;
    }

    public OpenApiRequest setHost(String host) {
        this.host = host;
        return this;
    }


    public Map<String, ?> getQueryMap() {
        // An unset map yields an immutable empty map, so callers may iterate without a null check.
        return queryMap != null ? queryMap : Collections.emptyMap();
    }

    public OpenApiRequest setQueryMap(Map<String, ?> queryMap) {
        this.queryMap = queryMap;
        return this;
    }


    /**
     * 设置请求上下文类型，默认为OpenApiConstants.DEFAULT_CONTEXT_TYPE
     */
    public OpenApiRequest setContextType(OpenApiConstants.RequestContextType contextType) {
        // A null argument is stored as is and overrides the default.
        this.contextType = contextType;
        return this;
    }

    public OpenApiConstants.RequestContextType getContextType() {
        return contextType;
    }

    public Map<String, Object> getRequestHeaders() {
        // Returns the live map, so entries added by callers reach the request.
        return requestHeaders;
    }
}
