/*
 * Treats null and zero-length strings as empty; whitespace counts as content.
 */
package com.brivevan.icap.open.sdk.kit;

/**
 * 字符串工具
 */
public class StrUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
