/*
 * Converts objects to and from JSON with one shared, preconfigured Jackson mapper, wrapping every
 * failure in OpenApiClientException.
 */
package com.brivevan.icap.open.sdk.json;

import com.brivevan.icap.open.sdk.exception.OpenApiClientException;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON工具，基于Jackson，按字段读写，忽略未知属性
 */
public class JsonKit {

    /**
     * Field access is on and getter detection off, so private fields without setters, like those
     * in AccessToken, are read and written directly, while is-methods such as isFailed are not
     * written out as properties.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
            .setVisibility(PropertyAccessor.GETTER, Visibility.NONE)
            .setVisibility(PropertyAccessor.IS_GETTER, Visibility.NONE);

    public static String toString(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (Exception e) {
            throw new OpenApiClientException("对象转JSON失败", e);
        }
    }

    public static <T> T fromJson(String json, Class<T> cls) {
        try {
            return MAPPER.readValue(json, cls);
        } catch (Exception e) {
            throw new OpenApiClientException("JSON解析失败：" + json, e);
        }
    }
}
