package com.brivevan.icap.open.sdk.client;

import com.google.common.base.Strings;
import com.brivevan.icap.open.sdk.constant.OpenApiConstants;
import com.brivevan.icap.open.sdk.encipher.IEncipherStrategy;
import com.brivevan.icap.open.sdk.encipher.impl.DefaultEncipherStrategyImpl;
import com.brivevan.icap.open.sdk.exception.OpenApiClientException;
import com.brivevan.icap.open.sdk.kit.DesKit;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class OpenApiSecurityUtils {


    public static String getQueryStr(String appId, String signKey,
                                     OpenApiConstants.SignAlgorithm signAlgorithm, String body, String accessToken) {
        Map<String, String> queryMap = new TreeMap<String, String>();
        // 随机字符串
        String requestId = UUID.randomUUID().toString().replace("-", "");
        // 随机会话id
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        queryMap.put("appId", appId);
        queryMap.put("sessionId", sessionId);
        queryMap.put("requestId", requestId);
        // 毫秒时间戳
        long timestamps = System.currentTimeMillis();
        queryMap.put("timestamp", String.valueOf(timestamps));
        // accessToken非空时才加入
        if (accessToken != null && !accessToken.trim().equals("")) {
            queryMap.put("accessToken", accessToken);
        }
        IEncipherStrategy encipherStrategy = new DefaultEncipherStrategyImpl();
        encipherStrategy.setSignAlgorithm(signAlgorithm);
        return OpenApiHelper.genQueryString(queryMap, signKey, encipherStrategy, body);
    }

    public static String getEncryptBody(String bodyJson,
                                        String encryptKey, OpenApiConstants.EncryptAlgorithm encryptAlgorithm) {
        String encryptBody = bodyJson;
        if (encryptKey != null) {
            if (encryptAlgorithm == OpenApiConstants.EncryptAlgorithm.DES) {
                encryptBody = DesKit.encrypt(encryptKey, bodyJson);
            } else {
                throw new OpenApiClientException("未知的加密算法：" + encryptAlgorithm);
            }
        }
        return encryptBody;
    }

    public static String decryptBody(String encryptBody,
                                     String encryptKey, OpenApiConstants.EncryptAlgorithm encryptAlgorithm) {
        String decryptBody = encryptBody;
        if (Strings.isNullOrEmpty(encryptKey)) {
            return decryptBody;
        }
        if (encryptAlgorithm == OpenApiConstants.EncryptAlgorithm.DES) {
            decryptBody = DesKit.decryptAndDecompress(encryptKey, encryptBody);
        } else {
            throw new OpenApiClientException("未知的加密算法：" + encryptAlgorithm);
        }
        return decryptBody;
    }

    public static void main(String[] args) {
        testEncry2();
    }

    public static void testDecry() {
        //应答
        String decryText = "v7tCLRxSBJImsKzydsdiLNm1Ee+tZBK25uKd3xKJp6Y3u5eHsE9MzBkLrchMVYgqAB0ycRXC2Gp6M5m7BC3a7YtIr0D4StuGe14/kC41vwChx8ethApgudciDFnjTO4ztK6/Ei905Ve6rCd4mOI4m7iRlIE3yXe67oV0AbSF7qOi6aHXDHO8Ix5VMsiAQiJTOjaVu/hggCoc8KedCgf7i3n6KT4EZuA1YcYLE44ua5v/lUEpvyA6F9oHWPOIA72XVJ8l2sH3yq+H61MxB9pAD+FyCNSgTf00q7xLeh4c76uI4ptVeRaJcqR225kDFpjiFR7AF7TCHKU=";

        String encryText = decryptBody(decryText, "YOUR_ENCRYPT_KEY", OpenApiConstants.EncryptAlgorithm.DES);
        System.out.println("解密后报文=" + encryText);
    }


    private static void testEncry() {
        String bodyJson = "{\"providerAppId\":\"YOUR_PROVIDER_APP_ID\"}";
        String queryStr = getQueryStr("YOUR_APP_ID", "YOUR_SIGN_KEY", OpenApiConstants.SignAlgorithm.SHA256, bodyJson, null);
        System.out.println("queryStr=" + queryStr);
        System.out.println("body=" + bodyJson);
    }

    private static void testEncry2() {
        String bodyJson = "{\"userId\":12333}";
        String queryStr = getQueryStr("YOUR_APP_ID", "YOUR_SIGN_KEY", OpenApiConstants.SignAlgorithm.MD5, bodyJson, "YOUR_ACCESS_TOKEN");
        System.out.println("queryStr=" + queryStr);
        System.out.println("body=" + bodyJson);
    }


}
