/*
 * Installs a TLS socket factory on an OkHttp builder whose trust manager comes from the SSLConfig
 * trust store, or from the JVM's default trust certificates when no path is set, leaving the
 * builder's hostname verifier unchanged.
 */
package com.brivevan.icap.open.sdk.client.ssl;

import com.brivevan.icap.open.sdk.exception.OpenApiClientException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * HTTPS证书帮助类
 */
public class SSLHelper {

    /**
     * 设置客户端信任SSLConfig指定证书库中的服务端证书（用于自签名证书的网关），主机名仍按默认规则校验
     */
    public static void setSSLCertifcation(OkHttpClient.Builder builder) {
        try {
            KeyStore trustStore = null;
            if (SSLConfig.getTrustStorePath() != null) {
                // The file must be readable as the JVM's default keystore type.
                trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                String password = SSLConfig.getTrustStorePassword();
                try (InputStream in = new FileInputStream(SSLConfig.getTrustStorePath())) {
                    trustStore.load(in, password == null ? null : password.toCharArray());
                }
            }
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null store makes the factory fall back to the JVM's default trust certificates.
            factory.init(trustStore);
            X509TrustManager trustManager = (X509TrustManager) factory.getTrustManagers()[0];
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new X509TrustManager[]{trustManager}, null);
            // OkHttp takes the trust manager along with the socket factory so certificate chains
            // are handled with the same trust.
            builder.sslSocketFactory(context.getSocketFactory(), trustManager);
        } catch (GeneralSecurityException | IOException e) {
            throw new OpenApiClientException("HTTPS证书配置失败", e);
        }
    }
}
