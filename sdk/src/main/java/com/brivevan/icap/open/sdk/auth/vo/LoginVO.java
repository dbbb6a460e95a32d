/*
 * Holds the result of a login: the numeric user id and the user token. Its setters return this so
 * calls can be chained.
 */
package com.brivevan.icap.open.sdk.auth.vo;

public class LoginVO {

    private Long userId;
    private String userToken;

    public Long getUserId() {
        return userId;
    }

    public LoginVO setUserId(Long userId) {
        this.userId = userId;
        return this;
    }

    public String getUserToken() {
        return userToken;
    }

    public LoginVO setUserToken(String userToken) {
        this.userToken = userToken;
        return this;
    }

}
