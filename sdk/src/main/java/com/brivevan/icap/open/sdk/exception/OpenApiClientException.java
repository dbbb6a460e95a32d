/*
 * Unchecked exception thrown for local failures such as JSON, cipher, compression or certificate
 * setup errors, keeping the cause.
 */
package com.brivevan.icap.open.sdk.exception;

/**
 * 客户端调用异常（网络、编解码等）
 */
public class OpenApiClientException extends RuntimeException {

    public OpenApiClientException(String message) {
        super(message);
    }

    public OpenApiClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
