/*
 * Plain mutable holder for what validate reports about an access token. It carries the consumer
 * and provider app ids, a random key, the names of the signing and encryption algorithms, the
 * permitted API list, the expiry and the user id. It has no logic, and every field is null until
 * it is set.
 */
package com.brivevan.icap.open.sdk.auth.vo;

import java.util.List;

public class AccessTokenValidateResult {

    private String consumerAppId;
    private String providerAppId;
    private String randomKey;
    private String signAlgorithm;
    private String encryptAlgorithm;
    /**
     * Holds whatever list is passed in, without copying it.
     */
    private List<String> apiList;
    /**
     * Because this is a boxed Integer, it can be null. Unboxing it to int while it is null throws
     * a NullPointerException.
     */
    private Integer expireTimes;
    /**
     * Stored as a String here, whereas LoginVO holds the user id as a Long.
     */
    private String userId;

    public String getConsumerAppId() {
        return consumerAppId;
    }

    public void setConsumerAppId(String consumerAppId) {
        this.consumerAppId = consumerAppId;
    }

    public String getProviderAppId() {
        return providerAppId;
    }

    public void setProviderAppId(String providerAppId) {
        this.providerAppId = providerAppId;
    }

    public String getRandomKey() {
        return randomKey;
    }

    public void setRandomKey(String randomKey) {
        this.randomKey = randomKey;
    }

    public String getSignAlgorithm() {
        return signAlgorithm;
    }

    public void setSignAlgorithm(String signAlgorithm) {
        this.signAlgorithm = signAlgorithm;
    }

    public String getEncryptAlgorithm() {
        return encryptAlgorithm;
    }

    public void setEncryptAlgorithm(String encryptAlgorithm) {
        this.encryptAlgorithm = encryptAlgorithm;
    }

    public List<String> getApiList() {
        return apiList;
    }

    public void setApiList(List<String> apiList) {
        this.apiList = apiList;
    }

    public Integer getExpireTimes() {
        return expireTimes;
    }

    public void setExpireTimes(Integer expireTimes) {
        this.expireTimes = expireTimes;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
