/*
 * Holds response extension settings: a download URL, a content encoding and an optional delayed
 * follow-up query, plus the OpenApiResponse they belong to. Only response has a setter; the other
 * fields have getters only, so field-level JSON binding such as JsonKit's is what can fill them.
 */
package com.brivevan.icap.open.sdk.api;

import com.brivevan.icap.open.sdk.client.OpenApiResponse;

/**
 * 响应扩展配置：下载地址、压缩方式、异步查询
 */
public class ExtMapConfig {

    private String downloadUrl;
    private String contentEncoding;
    private AsynchQuery asynchQuery;
    private OpenApiResponse response;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getContentEncoding() {
        return contentEncoding;
    }

    public AsynchQuery getAsynchQuery() {
        return asynchQuery;
    }

    public OpenApiResponse getResponse() {
        return response;
    }

    public ExtMapConfig setResponse(OpenApiResponse response) {
        this.response = response;
        return this;
    }

    /**
     * 异步查询配置：等待waitTime秒后以requestBody调用apiUrl
     */
    public static class AsynchQuery {
        private String apiUrl;
        private String requestBody;
        /**
         * Being an int, it reads 0 when the data carries no value for it.
         */
        private int waitTime;

        public String getApiUrl() {
            return apiUrl;
        }

        public String getRequestBody() {
            return requestBody;
        }

        public int getWaitTime() {
            return waitTime;
        }
    }
}
