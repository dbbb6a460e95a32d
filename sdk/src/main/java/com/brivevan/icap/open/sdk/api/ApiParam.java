/*
 * Names the JSON property that OpenApiFactory uses for an interface method parameter; parameters
 * without it are not sent.
 */
package com.brivevan.icap.open.sdk.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 开放API参数，值为请求JSON中的属性名
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ApiParam {
    String value();
}
