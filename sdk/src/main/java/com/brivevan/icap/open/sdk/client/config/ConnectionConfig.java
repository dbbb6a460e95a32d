/*
 * Holds HTTP client timeouts, pool settings and an optional proxy, with chained setters that
 * return this.
 */
package com.brivevan.icap.open.sdk.client.config;

import java.net.Proxy;

/**
 * HTTP连接配置，时间单位为秒
 */
public class ConnectionConfig {

    private long connectTimeout = 10;
    private long readTimeout = 60;
    private long writeTimeout = 60;
    /**
     * There is no setter for this or keepAliveDuration, so callers cannot change 5 and 300 through
     * this class's methods.
     */
    private int maxIdleConnections = 5;
    private long keepAliveDuration = 300;
    private Proxy proxy;

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public ConnectionConfig setConnectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public ConnectionConfig setReadTimeout(long readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public long getWriteTimeout() {
        return writeTimeout;
    }

    public ConnectionConfig setWriteTimeout(long writeTimeout) {
        this.writeTimeout = writeTimeout;
        return this;
    }

    public int getMaxIdleConnections() {
        return maxIdleConnections;
    }

    public long getKeepAliveDuration() {
        return keepAliveDuration;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public ConnectionConfig setProxy(Proxy proxy) {
        this.proxy = proxy;
        return this;
    }

    /**
     * 是否配置了代理
     */
    public boolean isProxyEnabled() {
        // A null proxy or one of type DIRECT, such as Proxy.NO_PROXY, counts as none; only HTTP or
        // SOCKS proxies give true.
        return proxy != null && proxy.type() != Proxy.Type.DIRECT;
    }
}
