/*
 * Unchecked exception carrying a gateway error code; the message-only constructor leaves the code
 * null, and the tests read it through getErrorCode.
 */
package com.brivevan.icap.open.sdk.exception;

/**
 * 开放API响应异常，带有错误码
 */
public class OpenApiResponseException extends RuntimeException {

    private String errorCode;

    public OpenApiResponseException(String message) {
        super(message);
    }

    public OpenApiResponseException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
