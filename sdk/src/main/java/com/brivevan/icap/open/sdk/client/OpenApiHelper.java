/*
 * Builds and checks signed query strings for gateway calls, and rewrites or parses request URLs.
 * Signing copies the parameters into a TreeMap so keys are sorted, joins the non-blank ones as
 * key=value& pairs, appends the request JSON and a suffix, and signs the result through an
 * IEncipherStrategy, or through SM2Util when the algorithm is SM2. Validation parses and decodes
 * an incoming query, takes out its sign parameter and repeats the same steps, so both sides must
 * use the same body text. convertAddress reads GatewayConfig's mapping switch and table on every
 * call.
 */
package com.brivevan.icap.open.sdk.client;

import com.brivevan.icap.open.sdk.auth.GatewayConfig;
import com.brivevan.icap.open.sdk.constant.OpenApiConstants.SignAlgorithm;
import com.brivevan.icap.open.sdk.encipher.IEncipherStrategy;
import com.brivevan.icap.open.sdk.encipher.impl.DefaultEncipherStrategyImpl;
import com.brivevan.icap.open.sdk.exception.OpenApiClientException;
import com.brivevan.icap.open.sdk.kit.StrUtil;
import com.brivevan.icap.open.sdk.kit.gm.SM2Util;
import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 开放接口帮助类
 */
public abstract class OpenApiHelper {

    private static final Logger logger = LoggerFactory.getLogger(OpenApiHelper.class);
    private static final ConcurrentHashMap<String, String> keyPair = new ConcurrentHashMap<String, String>(20);

    /**
     * 校验签名
     *
     * @param queryString    包含签名的请求参数
     * @param signKey        签名密钥
     * @param signAlgorithm  签名算法
     * @param bodyJson        请求的json
     * @return               签名是否一致
     */
    public static boolean validateSign(String queryString, String signKey, SignAlgorithm signAlgorithm,
                                       String bodyJson) {

        return doValidateSign(queryString, signKey, signAlgorithm, bodyJson);
    }

    /**
     * 执行签名校验
     * @param queryString
     * @param signKey
     * @param signMethod
     * @param bodyJson
     * @return
     */
    private static boolean doValidateSign(String queryString, String signKey, SignAlgorithm signMethod,
                                          String bodyJson) {

        // Values are URL-decoded here and getQueryString does not re-encode them, so the signature
        // is checked over decoded text.
        Map<String, String> paramMap = queryStringToMap(queryString);
        // The sign pair is removed before rebuilding so it is not part of the signed string; if it
        // is absent, sign is null and the equals below returns false.
        String sign = paramMap.remove("sign");

        // Sorting again by key restores the order genQueryString signed in, whatever order the
        // caller sent the parameters.
        Map<String, ?> sortedMap = new TreeMap<String, String>(paramMap);
        String query = getQueryString(sortedMap);

        String reqSign = calSign(query, signKey, signMethod, bodyJson);

        return reqSign.equals(sign);
    }

    /**
     * queryString 转换成 map
     * @param queryString
     * @return
     */
    public static Map<String, String> queryStringToMap(String queryString) {
        try {
            if (Strings.isNullOrEmpty(queryString)) {
                return Collections.emptyMap();
            }
            Map<String, String> result = new LinkedHashMap<String, String>();

            String[] pairs = queryString.split("&");
            for (String pair : pairs) {
                // Each pair splits at its first '=': "a=b=c" gives key "a" and value "b=c", and
                // "=x" gives an empty key. "flag" with no '=' becomes "flag=", so "flag" maps to
                // "". A repeated key keeps its last value.
                int idx = pair.indexOf("=");
                if (idx < 0) {
                    idx = pair.length();
                    pair = pair + "=";
                }
                result.put(
                        URLDecoder.decode(pair.substring(0, idx), "UTF-8"), 
                        URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            }
            return result;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this wrap of the checked
            // exception is not expected to run.
            throw new OpenApiClientException(queryString + "解码失败", e);
        }
    }

    /**
     * 生成query参数
     *
     * @param paramMap       请求参数集合
     * @param signKey        签名密钥
     * @param signAlgorithm  签名算法
     * @param bodyJson        请求的json
     * @return               组装完成的query字符串
     */
    public static String genQueryString(Map<String, ?> paramMap, String signKey, SignAlgorithm signAlgorithm, String bodyJson) {
        // The default strategy only needs its algorithm set before the overload below uses it.
        IEncipherStrategy iEncipherStrategy = new DefaultEncipherStrategyImpl();
        iEncipherStrategy.setSignAlgorithm(signAlgorithm);
        return genQueryString(paramMap, signKey, iEncipherStrategy, bodyJson);
    }

    /**
     * 根据业务参数生成签名QueryString字符串（通过自定义签名策略）
     *
     * @param paramMap             业务参数
     * @param signKey              签名密钥
     * @param iEncipherStrategy    签名策略
     * @param bodyJson              请求数据，json格式
     * @return
     */
    public static String genQueryString(Map<String, ?> paramMap, String signKey, IEncipherStrategy iEncipherStrategy, String bodyJson) {

        // 签名参数排序
        Map<String, Object> sortedMap = new TreeMap<String, Object>(paramMap);
        // Null and blank values are dropped and keys are not encoded. The trailing '&' lets sign
        // be appended directly: {b=2, a=1} gives "a=1&b=2&", then "a=1&b=2&sign=X". With no
        // non-blank values the result is just "sign=X".
        String qs = getQueryString(sortedMap);
        String sign = calSign(qs, signKey, iEncipherStrategy, bodyJson);
        qs = qs + "sign=" + sign;
        return qs;
    }

    /**
     * 计算签名token
     * @param qs
     * @param signKey
     * @param signAlgorithm
     * @param bodyJson
     * @return
     */
    private static String calSign(String qs, String signKey, SignAlgorithm signAlgorithm, String bodyJson) {
        IEncipherStrategy iEncipherStrategy = new DefaultEncipherStrategyImpl();
        iEncipherStrategy.setSignAlgorithm(signAlgorithm);
        return calSign(qs, signKey, iEncipherStrategy, bodyJson);
    }

    /**
     * 计算签名
     * @param qs
     * @param signKey
     * @param iEncipherStrategy
     * @param bodyJson
     * @return
     */
    private static String calSign(String qs, String signKey, IEncipherStrategy iEncipherStrategy, String bodyJson) {

        // The algorithm is read from the strategy, so a custom strategy set to SM2 also takes the
        // SM2Util branch.
        SignAlgorithm signAlgorithm = iEncipherStrategy.getSignAlgorithm();
        StringBuilder sign = new StringBuilder(qs);

        if (signAlgorithm == SignAlgorithm.SM2) {
            // For SM2 the literal "{}" is appended in place of the key, and signKey is passed to
            // SM2Util.sign as a separate argument.
            sign.append(bodyJson).append("{}");
            //sm2方式签名
            String data = sign.toString();
            return SM2Util.sign(signKey, data);
        } else {
            // Example: qs "appId=A&t=1&", body {"x":1} and key K give the text
            // appId=A&t=1&{"x":1}{K}. A null bodyJson is appended by StringBuilder as the text
            // "null".
            sign.append(bodyJson).append("{").append(signKey).append("}");
            String data = sign.toString();
            return iEncipherStrategy.getSign(data);
        }
    }

    /**
     * 获取参数串str
     * @param paramMap
     * @return
     */
    private static String getQueryString(Map<String, ?> paramMap) {
        StringBuilder sb = new StringBuilder();
        for (Entry<String, ?> entry : paramMap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            String strVal = value == null ? "" : value.toString();
            // Only values that are entirely whitespace are skipped; other values are appended
            // untrimmed, so " a " stays " a ".
            if (strVal.trim().equals("")) {
                continue;
            }
            sb.append(key).append("=").append(strVal).append("&");
        }
        return sb.toString();
    }

    /**
     * 根据url转URI
     * @param url
     * @return
     */
    public static URI getUri(String url) {
        try {
            return new URI(url);
        } catch (URISyntaxException e) {
            // The checked URISyntaxException is rethrown as OpenApiClientException, with the bad
            // url in the message.
            throw new OpenApiClientException(url + "不是一个完整的url", e);
        }
    }

    /**
     * 根据配置的转换关系把【请求url】中的指定字符串替换,得到实际请求地址.
     *
     * @param url 原始请求url
     * @return 转换后的实际请求url
     */
    public static String convertAddress(String url) {
        //空地址直接返回
        if (StrUtil.isEmpty(url)) {
            return url;
        }
        //判断是否需要替换
        if (!GatewayConfig.isEnableDomainMapping()) {
            return url;
        }
        //获取替换规则
        Map<String, String> addressMappings = GatewayConfig.getAddressMappings();
        // A null or empty table means there is nothing to rewrite.
        if (addressMappings == null || addressMappings.isEmpty()) {
            return url;
        }
        //遍历查询需要替换的字符串
        String newUrl = url;
        Set<String> keys = addressMappings.keySet();
        for (String key : keys) {
            if (url.indexOf(key) != -1) {
                String value = addressMappings.get(key);
                newUrl = url.replace(key, value);
                logger.debug("转成请求地址的字符串:[{}]为:[{}]得到新请求地址:[{}]", key, value, newUrl);
                break;
            }
        }
        return newUrl;
    }

    /**
     * 根据完整url地址返回base部分地址
     *
     * @param url  完整地址
     * @return     base部分,出错返回null
     */
    public static String getDomain(String url) {
        String regex = "(https?://)([^/]+)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            String base = matcher.group(2);
            logger.debug("根据url=[{}]提取base地址为:[{}]", url, base);
            return base;
        } else {
            logger.error("根据url=[{}]提取base地址失败,请检查url地址", url);
            // Returns null rather than throwing, so callers must check the result.
            return null;
        }
    }

}
