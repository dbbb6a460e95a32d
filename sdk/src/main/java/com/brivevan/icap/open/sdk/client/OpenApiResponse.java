/*
 * Wraps a gateway reply: isFailed tells whether the head carries the success code, and
 * getBody(Class) turns a loosely bound body, such as a map, into a concrete class by a JSON round
 * trip through JsonKit.
 */
package com.brivevan.icap.open.sdk.client;

import com.brivevan.icap.open.sdk.json.JsonKit;

import java.util.Map;

/**
 * 开放API统一响应包：head（错误码、错误信息）、body（业务数据）、extMap（扩展配置）
 */
public class OpenApiResponse<T> {

    /**
     * 成功的错误码
     */
    public static final String SUCCESS_CODE = "0";

    private Head head;
    private T body;
    private Map<String, Object> extMap;

    public Head getHead() {
        return head;
    }

    public T getBody() {
        return body;
    }

    /**
     * 将body转换为指定类型
     */
    public <R> R getBody(Class<R> cls) {
        // A null body yields null for any class, and a body already of the requested class is
        // returned as is.
        if (body == null || cls.isInstance(body)) {
            return cls.cast(body);
        }
        return JsonKit.fromJson(JsonKit.toString(body), cls);
    }

    public OpenApiResponse<T> setBody(T body) {
        this.body = body;
        return this;
    }

    public Map<String, Object> getExtMap() {
        return extMap;
    }

    /**
     * 是否调用失败
     */
    public boolean isFailed() {
        // A missing head counts as failure, and the code must equal "0" exactly, so a null code or
        // "00" both fail.
        return head == null || !SUCCESS_CODE.equals(head.getErrorCode());
    }

    public static class Head {
        private String errorCode;
        private String errorMsg;

        public String getErrorCode() {
            return errorCode;
        }

        @Override
        public String toString() {
            return "errorCode: " + errorCode + ", errorMsg: " + errorMsg;
        }
    }
}
