/*
 * Keeps SDK-wide gateway settings in static fields that every caller shares. These include the
 * service address, the gateway and provider-URL flags, the retry count, a domain mapping table,
 * one ConnectionConfig, a request id and an encoding. The proxy and timeout setters do not store
 * values here; they change the single ConnectionConfig that getConnectionConfig returns. Adding
 * address mappings turns domain mapping on. setEnableDomainMapping can turn it off again
 * separately, and the mappings are kept.
 */
package com.brivevan.icap.open.sdk.auth;

import com.brivevan.icap.open.sdk.client.config.ConnectionConfig;
import com.brivevan.icap.open.sdk.kit.StrUtil;

import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * 网关配置，需要在请求前手动配置服务地址
 */
public class GatewayConfig {

    private static String address;

    private static boolean skipGateway=false;

    private static boolean ignoreProviderURL=false;

    /**
     * Defaults to 10 until setRetryTotalCount replaces it.
     */
    private static int retryTotalCount=10;

    private static boolean enableDomainMapping=false;

    /**
     * Maps an old domain to its replacement domain. It starts empty, and putAddressMapping adds to
     * it in place.
     */
    private static Map<String,String> addressMappings=new HashMap<>();

    /**
     * One instance is shared by the whole process, so a change made through setProxy or the
     * timeout setters is seen by anything that already holds it.
     */
    private static ConnectionConfig connectionConfig=new ConnectionConfig();

    private static String requestId;

    private static String encoding;

    public static String getAddress() {
        return address;
    }

    /**
     * 设置服务的HOST，如：www.example.com
     * @param address 服务地址
     */
    public static void setAddress(String address) {
        GatewayConfig.address = address;
    }

    public static boolean isSkipGateway() {
        return skipGateway;
    }

    public static void setSkipGateway(boolean skipGateway) {
        GatewayConfig.skipGateway = skipGateway;
    }

    public static boolean isIgnoreProviderURL() {
        return ignoreProviderURL;
    }

    public static void setIgnoreProviderURL(boolean ignoreProviderURL) {
        GatewayConfig.ignoreProviderURL = ignoreProviderURL;
    }

    public static void setProxy(Proxy proxy){
        connectionConfig.setProxy(proxy);
    }

    public static void setConnectTimeout(long connectTimeout){
        connectionConfig.setConnectTimeout(connectTimeout);
    }

    public static void setReadTimeout(long readTimeout){
        connectionConfig.setReadTimeout(readTimeout);
    }

    public static void setWriteTimeout(long writeTimeout){
        connectionConfig.setWriteTimeout(writeTimeout);
    }

    public static int getRetryTotalCount() {
        return retryTotalCount;
    }

    public static void setRetryTotalCount(int retryTotalCount) {
        GatewayConfig.retryTotalCount = retryTotalCount;
    }

    public static ConnectionConfig getConnectionConfig() {
        return connectionConfig;
    }

    public static boolean isEnableDomainMapping() {
        return enableDomainMapping;
    }

    public static void setEnableDomainMapping(boolean enableDomainMapping) {
        GatewayConfig.enableDomainMapping = enableDomainMapping;
    }

    /**
     * Returns the live map, not a copy, so changes made through it also change the mappings held
     * here.
     */
    public static Map<String, String> getAddressMappings() {
        return addressMappings;
    }

    /**
     * The first mapping for a domain wins. For example, put("a.com","b.com") followed by
     * put("a.com","c.com") keeps b.com. An empty domain on either side is ignored and leaves the
     * flag unchanged.
     */
    public static void putAddressMapping(String oldDomain,String newDomain){
        if(addressMappings.containsKey(oldDomain)){
            return;
        }
        if(StrUtil.isEmpty(oldDomain) || StrUtil.isEmpty(newDomain)){
            return;
        }
        // Only a mapping that is actually stored turns domain mapping on.
        addressMappings.put(oldDomain, newDomain);
        setEnableDomainMapping(true);
    }

    /**
     * A null or empty map is ignored, so this method cannot clear existing mappings. Any other map
     * replaces the whole table by reference, so the caller's later edits to that map take effect
     * here.
     */
    public static void setAddressMappings(Map<String, String> addressMappings) {
        if(addressMappings == null || addressMappings.isEmpty()){
            return;
        }
        GatewayConfig.addressMappings = addressMappings;
        setEnableDomainMapping(true);
    }

    public static void setRequestId(String requestId){
        GatewayConfig.requestId=requestId;
    }

    public static String getRequestId() {
        return requestId;
    }

    public static String getEncoding() {
        return encoding;
    }

    public static void setEncoding(String encoding) {
        GatewayConfig.encoding = encoding;
    }

}
