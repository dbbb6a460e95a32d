/*
 * Turns app credentials into a signed query string through OpenApiHelper, and encrypts or decrypts
 * JSON bodies with DES through DesKit. getQueryStr generates new request and session ids and a
 * timestamp on every call before signing. The main method and the test helpers print a sample
 * signed query or a sample decryption.
 */
package com.brivevan.icap.open.sdk.client;

import com.brivevan.icap.open.sdk.constant.OpenApiConstants.EncryptAlgorithm;
import com.brivevan.icap.open.sdk.constant.OpenApiConstants.SignAlgorithm;
import com.brivevan.icap.open.sdk.encipher.IEncipherStrategy;
import com.brivevan.icap.open.sdk.encipher.impl.DefaultEncipherStrategyImpl;
import com.brivevan.icap.open.sdk.exception.OpenApiClientException;
import com.brivevan.icap.open.sdk.kit.DesKit;
import com.google.common.base.Strings;

import java.util.TreeMap;
import java.util.UUID;

/**
 * 开放平台网关安全组件，用于参数加密、签名等
 */
public class OpenApiSecurityUtils {

    /**
     * 生成带签名的query参数
     * @param appId          appId
     * @param signKey        签名密钥
     * @param signMethod     签名方式
     * @param bodyJson       请求参数
     * @param accessToken    用户令牌
     * @return               返回query数据
     */
    public static String getQueryStr(String appId, String signKey, SignAlgorithm signMethod,
                                     String bodyJson, String accessToken) {
        TreeMap<String, Object> paramMap = new TreeMap<String, Object>();
        // A UUID with its hyphens removed is 32 hex characters.
        String requestId = UUID.randomUUID().toString().replace("-", "");
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        paramMap.put("appId", appId);
        paramMap.put("sessionId", sessionId);
        paramMap.put("requestId", requestId);
        // The timestamp is epoch milliseconds sent as a decimal string.
        paramMap.put("timestamp", String.valueOf(System.currentTimeMillis()));
        // The token is added only when it is non-blank; a blank token would be skipped by
        // getQueryString anyway.
        if (accessToken!= null && !accessToken.trim().equals("")) {
            paramMap.put("accessToken", accessToken);
        }
        //包含签名的整个请求链接
        IEncipherStrategy iEncipherStrategy = new DefaultEncipherStrategyImpl();
        iEncipherStrategy.setSignAlgorithm(signMethod);
        // Keys sort as accessToken, appId, requestId, sessionId and timestamp, and then sign is
        // appended. A null appId is dropped, because getQueryString skips null values.
        return OpenApiHelper.genQueryString(paramMap, signKey, iEncipherStrategy, bodyJson);
    }

    /**
     * 加密，支持des
     * @param bodyJson        请求参数
     * @param encryptKey      加密密钥
     * @param encryptMethod   加密方式：DES
     * @return               返回密文
     */
    public static String getEncryptBody(String bodyJson, String encryptKey, EncryptAlgorithm encryptMethod) {
        String body = bodyJson;

        // Only a null key skips encryption. An empty key still reaches the algorithm check,
        // whereas decryptBody treats an empty key the same as no key.
        if (encryptKey != null) {

            if(EncryptAlgorithm.DES == encryptMethod){
                //des加密
                body = DesKit.encrypt(encryptKey, bodyJson);
            }else{
                // Any algorithm other than DES throws once a key is given, including a null
                // encryptMethod, which shows as "null" in the message.
                throw new OpenApiClientException("未知的加密算法：" + encryptMethod);
            }
        }

        return body;
    }

    /**
     * 解密，目前支持des
     * @param body          密文
     * @param encryptKey    加密密钥
     * @param encryptMethod 加密方式
     * @return
     */
    public static String decryptBody(String body, String encryptKey,EncryptAlgorithm encryptMethod){

        // Without a key the body is returned unchanged as plaintext, whatever encryptMethod is.
        if(Strings.isNullOrEmpty(encryptKey)){
            //直接返回明文
            return body;
        }

        if(EncryptAlgorithm.DES == encryptMethod){

            //des解密
            return DesKit.decryptAndDecompress(encryptKey,body);
        }

        // Reached only when a key is present and the algorithm is not DES.
        throw new OpenApiClientException("未知的加密算法：" + encryptMethod);
    }


    public static void main(String[] args) {
        // Only the MD5 sample with an access token runs.
        testEncry2();
    }


    public static void testDecry() {

        String body = "v7tCLRxSBJImsKzydsdiLNm1Ee+tZBK25uKd3xKJp6Y3u5eHsE9MzBkLrchMVYgqAB0ycRXC2Gp6M5m7BC3a7YtIr0D4StuGe14/kC41vwChx8ethApgudciDFnjTO4ztK6/Ei905Ve6rCd4mOI4m7iRlIE3yXe67oV0AbSF7qOi6aHXDHO8Ix5VMsiAQiJTOjaVu/hggCoc8KedCgf7i3n6KT4EZuA1YcYLE44ua5v/lUEpvyA6F9oHWPOIA72XVJ8l2sH3yq+H61MxB9pAD+FyCNSgTf00q7xLeh4c76uI4ptVeRaJcqR225kDFpjiFR7AF7TCHKU=";
        // Decrypts the fixed sample ciphertext with DES and prints the result.
        String de = decryptBody(body, "YOUR_ENCRYPT_KEY", EncryptAlgorithm.DES);
        System.out.println("解密后报文=" + de);
    }

    private static void testEncry() {
        String appId = "YOUR_APP_ID";
        String signKey = "YOUR_SIGN_KEY";
        SignAlgorithm signMethod = SignAlgorithm.SHA256;
        String bodyJson = "{\"providerAppId\":\"YOUR_PROVIDER_APP_ID\"}";
        // A null token means the printed query carries no accessToken pair.
        String queryStr = getQueryStr(appId, signKey, signMethod, bodyJson, null);

        System.out.println("queryStr=" + queryStr);
        System.out.println("body=" + bodyJson);
    }


    private static void testEncry2() {
        String appId = "YOUR_APP_ID";
        String signKey = "YOUR_SIGN_KEY";
        SignAlgorithm signMethod = SignAlgorithm.MD5;
        String bodyJson = "{\"userId\":12333}";
        String token = "YOUR_ACCESS_TOKEN";
        // With a token, accessToken is the first pair of the sorted query.
        String queryStr = getQueryStr(appId, signKey, signMethod, bodyJson, token);

        System.out.println("queryStr=" + queryStr);
        System.out.println("body=" + bodyJson);
    }


}
