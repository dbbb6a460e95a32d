package com.brivevan.icap.open.sdk.client;

import com.google.common.base.Strings;
import com.brivevan.icap.open.sdk.auth.GatewayConfig;
import com.brivevan.icap.open.sdk.constant.OpenApiConstants.SignAlgorithm;
import com.brivevan.icap.open.sdk.encipher.IEncipherStrategy;
import com.brivevan.icap.open.sdk.encipher.impl.DefaultEncipherStrategyImpl;
import com.brivevan.icap.open.sdk.exception.OpenApiClientException;
import com.brivevan.icap.open.sdk.kit.StrUtil;
import com.brivevan.icap.open.sdk.kit.gm.SM2Util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OpenApiHelper {

    private static final Logger logger = LoggerFactory.getLogger(OpenApiHelper.class);
    private static final ConcurrentHashMap<String, String> keyPair = new ConcurrentHashMap(20);


    /**
     * 签名验证
     */
    public static boolean validateSign(String queryString,
                                       String signKey,
                                       SignAlgorithm signMethod,
                                       String jsonData) {
        return doValidateSign(queryString, signKey, signMethod, jsonData);
    }

    private static boolean doValidateSign(String queryString,
                                          String signKey,
                                          SignAlgorithm signMethod,
                                          String jsonData) {

        Map<String, String> queryPairs = queryStringToMap(queryString);

        String expectedSign = queryPairs.remove("sign");// 被删除,便于重新计算签名

        Map<String, ?> queryMap = new TreeMap<>(queryPairs);

        String query = getQueryString(queryMap);

        String actualSign = calSign(query, signKey, signMethod, jsonData);

        return actualSign.equals(expectedSign);
    }

    public static Map<String, String> queryStringToMap(String queryString) {
        try {
            if (Strings.isNullOrEmpty(queryString)) {
                return Collections.emptyMap();
            }
            Map<String, String> queryPairs = new LinkedHashMap<String, String>();
            String[] pairs = queryString.split("&");
            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                queryPairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            }
            return queryPairs;
        } catch (UnsupportedEncodingException e) {
            throw new OpenApiClientException(queryString + "解码失败", e);
        }
    }

    /**
     * 签名，返回带签名的查询串
     */
    public static String genQueryString(Map<String, ?> map, String signKey, SignAlgorithm signAlgorithm, String jsonData) {

        IEncipherStrategy encipherStrategy = new DefaultEncipherStrategyImpl();
        encipherStrategy.setSignAlgorithm(signAlgorithm);
        return genQueryString(map, signKey, encipherStrategy, jsonData);
    }

    public static String genQueryString(Map<String, ?> map, String signKey, IEncipherStrategy
            encipherStrategy, String jsonData) {
        Map<String, Object> queryMap = new TreeMap<String, Object>(map);
        String queryString = getQueryString(queryMap);
        String signedText = calSign(queryString, signKey, encipherStrategy, jsonData);
        queryString = queryString + "sign=" + signedText;
        return queryString;
    }

    /**
     * 加签
     *
     * @param signAlgorithm 签名算法
     * @param jsonData      body部分
     */
    private static String calSign(String queryString, String signKey, SignAlgorithm signAlgorithm, String jsonData) {

        IEncipherStrategy encipherStrategy = new DefaultEncipherStrategyImpl();
        encipherStrategy.setSignAlgorithm(signAlgorithm);
        return calSign(queryString, signKey, encipherStrategy, jsonData);
    }

    /**
     * 加签
     *
     * @param encipherStrategy 签名策略
     * @param jsonData         body部分
     */
    private static String calSign(String queryString, String signKey, IEncipherStrategy encipherStrategy, String jsonData) {
        SignAlgorithm signAlgorithm = encipherStrategy.getSignAlgorithm();
        StringBuilder sb = new StringBuilder(queryString);
        if (signAlgorithm == SignAlgorithm.SM2) {
            String messageText = sb.append(jsonData).append("{}").toString();
            return SM2Util.sign(signKey, messageText);
        }
        String messageText = sb.append(jsonData).append("{").append(signKey).append("}").toString();
        return encipherStrategy.getSign(messageText);
    }

    /**
     * 将请求参数转成querystring，空值参数跳过
     */
    private static String getQueryString(Map<String, ?> queryMap) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> entry : queryMap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            String valueStr = value == null ? "" : value.toString();
            if (valueStr.trim().equals("")) {
                continue;
            }
            sb.append(key).append("=").append(valueStr).append("&");
        }
        return sb.toString();
    }

    public static URI getUri(String url) {
        try {
            return new URI(url);
        } catch (URISyntaxException e) {
            throw new OpenApiClientException(url + "不是一个完整的url", e);
        }
    }

    public static String convertAddress(String url) {
        if (StrUtil.isEmpty(url)) {
            return url;
        }
        if (!GatewayConfig.isEnableDomainMapping()) {
            return url;
        }

        Map<String, String> addressMappings = GatewayConfig.getAddressMappings();
        if (addressMappings == null || addressMappings.isEmpty()) {
            return url;
        }
        String newUrl = url;
        for (String key : addressMappings.keySet()) {
            if (url.indexOf(key) != -1) {
                String value = addressMappings.get(key);
                newUrl = url.replace(key, value);
                logger.debug("转成请求地址的字符串:[{}]为:[{}]得到新请求地址:[{}]", key, value, newUrl);
                break;
            }
        }
        return newUrl;
    }


    public static String getDomain(String url) {
        String regex = "(https?://)([^/]+)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            String protocol = matcher.group(1);
            String domain = matcher.group(2);
            String baseUrl = protocol + "" + domain;
            logger.debug("根据url=[{}]提取base地址为:[{}]", url, domain);
            return domain;
        } else {
            logger.error("根据url=[{}]提取base地址失败,请检查url地址", url);
            return null;
        }
    }


}
