/*
 * Supplies the first path segment that OpenApiFactory places before the method name in every
 * proxied call's path.
 */
package com.brivevan.icap.open.sdk.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 开放API资源，值为接口路径的资源部分
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ApiResource {
    String value();
}
