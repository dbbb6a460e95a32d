/*
 * Sends signed and usually encrypted POST calls to a gateway through OkHttp and returns the
 * response text, decrypted when needed, plus plain GET downloads through a second client. post
 * builds a key-sorted query map (appId, sessionId, requestId, timestamp, accessToken, then caller
 * overrides), encrypts the body unless the path has a debug URL, signs it through
 * OpenApiHelper.genQueryString and sends a JSON, custom-typed or multipart body. execute wraps
 * post and turns the text into an OpenApiResponse, throwing when the head reports failure. The
 * static debugURLs map is shared by every instance, and the download client is built lazily and
 * rebuilt when the read timeout changes.
 */
package com.brivevan.icap.open.sdk.client;

import com.brivevan.icap.open.sdk.auth.GatewayConfig;
import com.brivevan.icap.open.sdk.client.config.ConnectionConfig;
import com.brivevan.icap.open.sdk.client.ssl.SSLConfig;
import com.brivevan.icap.open.sdk.client.ssl.SSLHelper;
import com.brivevan.icap.open.sdk.constant.OpenApiConstants;
import com.brivevan.icap.open.sdk.encipher.IEncipherStrategy;
import com.brivevan.icap.open.sdk.encipher.impl.DefaultEncipherStrategyImpl;
import com.brivevan.icap.open.sdk.exception.OpenApiClientException;
import com.brivevan.icap.open.sdk.exception.OpenApiResponseException;
import com.brivevan.icap.open.sdk.json.JsonKit;
import com.brivevan.icap.open.sdk.kit.StrUtil;
import com.brivevan.icap.open.sdk.kit.VersionUtil;
import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenHttpClient {

    private static final Logger logger = LoggerFactory.getLogger(OpenHttpClient.class);
    private static final String SDK_DEFAULT_VERSION = "3.0.1";
    /**
     * Set as User-Agent only by download; post adds no User-Agent of its own, so only
     * caller-supplied headers go out there.
     */
    public static final String ua = "Jchl OPEN-SDK " + VersionUtil.getSdkVersion(SDK_DEFAULT_VERSION);
    /**
     * Static and shared by all clients; keys must equal OpenApiRequest.getPath() exactly, so
     * "/a/v1" and "a/v1" are different entries.
     */
    private static final Map<String, String> debugURLs = new HashMap<>();

    private final String appId;
    private final String encryptKey;
    private final OpenApiConstants.EncryptAlgorithm encryptAlgorithm;
    private final OpenApiConstants.SignAlgorithm signAlgorithm;
    private final IEncipherStrategy encipherStrategy;
    /**
     * Mutable, unlike the other keys: post reads it on every call when the sign algorithm is SM2,
     * so setSignKey takes effect on the next request.
     */
    private String signKey;

    /**
     * Generated once per client instance (32 hex characters) and sent with every request unless
     * the caller's query map supplies its own sessionId.
     */
    private final String sessionId = UUID.randomUUID().toString().replace("-", "");
    private final OkHttpClient client;

    /**
     * Created on first download and replaced whenever a different read timeout is requested.
     */
    private OkHttpClient downloadClient = null;


    public OpenHttpClient(String appId, String signKey, OpenApiConstants.SignAlgorithm signAlgorithm, String encryptKey, OpenApiConstants.EncryptAlgorithm encryptAlgorithm, ConnectionConfig connectionConfig, IEncipherStrategy encipherStrategy) {
        this.appId = appId;
        this.encryptKey = encryptKey;
        this.encryptAlgorithm = encryptAlgorithm;
        this.signKey = signKey;
        this.signAlgorithm = signAlgorithm;
        //支持自定义算法策略
        this.encipherStrategy = encipherStrategy == null ? new DefaultEncipherStrategyImpl() : encipherStrategy;
        this.encipherStrategy.setEncryptAlgorithm(encryptAlgorithm);
        this.encipherStrategy.setSignAlgorithm(signAlgorithm);

        // Falls back to the global connection settings; all timeouts and the keep-alive below are
        // in seconds.
        if (connectionConfig == null){
            connectionConfig = GatewayConfig.getConnectionConfig();
        }

        OkHttpClient.Builder builder = new OkHttpClient().newBuilder()
                .connectTimeout(connectionConfig.getConnectTimeout(), TimeUnit.SECONDS) //  连接超时时间。
                .readTimeout(connectionConfig.getReadTimeout(), TimeUnit.SECONDS) //  读取数据超时时间。
                .writeTimeout(connectionConfig.getWriteTimeout(), TimeUnit.SECONDS) //  发送数据超时时间。
                .connectionPool(new ConnectionPool(connectionConfig.getMaxIdleConnections(), connectionConfig.getKeepAliveDuration(), TimeUnit.SECONDS))
                .retryOnConnectionFailure(true);

        // The global SSL switch is read only here, so changing it later does not affect clients
        // already built.
        if (SSLConfig.isOpenHttpsRequest()) {
            SSLHelper.setSSLCertifcation(builder);
        }

        if (connectionConfig.isProxyEnabled()){
            builder.proxy(connectionConfig.getProxy()); //  设置代理
        }

        this.client = builder.build();
    }

    /**
     * 采用标准的json作为data传递参数
     */
    public String post(OpenApiRequest openApiRequest) {

        Object requestObject = openApiRequest.getRequestObject();
        FormData formData = null;
        String requestData;
        //String、FormData特殊处理，其它均作为通用的对象类型转换成Json字符串
        if (requestObject instanceof String){
            requestData = (String) requestObject;
        } else if (requestObject instanceof FormData) {
            formData = (FormData)requestObject;
            // For multipart requests the text that is encrypted and passed to genQueryString is
            // the empty string; the form parts themselves never reach the signing step.
            requestData = "";
        } else {
            requestData = JsonKit.toString(requestObject);
        }

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

        //若存在自定义的ContextType，则采用；
        if (openApiRequest.getContextType() != null) {
            // A custom content type only applies to string or JSON bodies; multipart bodies use
            // their own form type.
            mediaType = MediaType.parse(openApiRequest.getContextType().getContextType());
        }

        TreeMap<String, Object> queryMap = genQueryMap(openApiRequest);

        String apiUrl = openApiRequest.getPath();
        String host = openApiRequest.getHost();

        String url = host;
        if (!host.endsWith("/") && !apiUrl.startsWith("/")){
            url = url.concat("/");
        }
        url = url.concat(apiUrl);
        //处理调试地址
        boolean isDebug = false;
        // A debug URL replaces host and path completely and also switches off encryption of the
        // request and decryption of the response.
        if (debugURLs.containsKey(apiUrl)){
            isDebug = true;
            url = debugURLs.get(apiUrl);
        }
        // 加密data
        if (!isDebug && encryptKey != null) {
            // Only the SM2+SM4 combination lets a request carry its own encryption key; every
            // other combination always uses the client's key.
            if(encipherStrategy.isSignAlgorithmSM2AndEncryptAlgorithmSM4()){
                String key = openApiRequest.getEncryptionKey() != null ? openApiRequest.getEncryptionKey() : encryptKey;
                requestData = encipherStrategy.encrypt(key, requestData);
            } else {
                requestData = encipherStrategy.encrypt(encryptKey, requestData);
            }
        }

        // The value may be of any type the caller put in the query map; concatenating "" turns it
        // into text for logs and error messages.
        String requestId = queryMap.get("requestId") + "";

        //获取签名key
        String newSignKey = openApiRequest.getSignKey();
        // Under SM2 the client's current key replaces whatever key the request carried, and it is
        // written back into the request as well.
        if(this.signAlgorithm == OpenApiConstants.SignAlgorithm.SM2){
            //设置全局动态的签名key
            openApiRequest.setSignKey(this.signKey);
            newSignKey=this.signKey;
        }

        //生成queryString
        String queryString = OpenApiHelper.genQueryString(queryMap, newSignKey, encipherStrategy, requestData);

        //拼装url
        url = url.concat(url.endsWith("?") ? "" : "?").concat(queryString);

        //地址转换
        url = OpenApiHelper.convertAddress(url);

        // At this point url already carries the signed query string, appended after a single "?"
        // unless one was already at the end, and has been through convertAddress; the logged body
        // is the encrypted text when encryption ran.
        if(logger.isDebugEnabled()){
            logger.debug("Request requestId: {}, url: {}, body: {}", requestId, url, requestData);
        }

        Request.Builder builder = new Request.Builder().url(url);

        // addHeader appends rather than replaces, and String.valueOf turns a null value into the
        // text "null".
        if (openApiRequest.getRequestHeaders() != null){
            for (Map.Entry<String, Object> header : openApiRequest.getRequestHeaders().entrySet()) {
                builder.addHeader(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
            }
        }

        RequestBody requestBody;
        if (formData != null) {
            requestBody = genFormBuilder(formData).build();
        } else {
            requestBody = RequestBody.create(mediaType, requestData);
        }
        Request request = builder.post(requestBody).build();

        // try-with-resources closes the response on every path, including the early return of a
        // plain JSON body.
        try (Response response = client.newCall(request).execute()){

            // The body is read before the status check so a failing response's text can still be
            // logged.
            String encryptedRespText = response.body().string();
            if (response.code() != 200) {
                logger.error("调用接口异常, 请求ID: {}, 请求路径: {}, 请求报文：{}, HTTP错误码: {}, HTTP响应内容：{}", requestId, url, requestData, response.code(), encryptedRespText);
                throw new OpenApiClientException(url + " 调用接口错误, HTTP错误码: " + response.code() + ", 请求ID:" + requestId);

            }

            encryptedRespText = encryptedRespText.trim();

            //当前返回的报文如果不是加密报文，则直接返回。
            if(encryptedRespText.startsWith("{")){
                if(logger.isDebugEnabled()){
                    logger.debug("Response requestId: {}, body: {}", requestId, encryptedRespText);
                }
                return encryptedRespText;
            }

            // 解密 encryptedRespText
            if (!isDebug && encryptKey != null) {
                if(encipherStrategy.isSignAlgorithmSM2AndEncryptAlgorithmSM4()){
                    String key = openApiRequest.getEncryptionKey() != null ? openApiRequest.getEncryptionKey() : encryptKey;
                    encryptedRespText = encipherStrategy.decrypt(key, encryptedRespText, true);
                } else {
                    encryptedRespText = encipherStrategy.decrypt(encryptKey, encryptedRespText, true);
                }
            }

            if(logger.isDebugEnabled()){
                logger.debug("Response requestId: {}, body: {}", requestId, encryptedRespText);
            }

            return encryptedRespText;

        } catch (Exception e){
            // This catch takes every Exception, including the OpenApiClientException thrown above
            // for a non-200 status, so that error is logged again and rewrapped; the URL and
            // status then appear only in the cause.
            logger.error("调用接口异常, 请求ID: {}, 请求路径: {}, 请求报文：{}, 错误信息: {}", requestId, url, requestData, e);
            throw new OpenApiClientException("调用接口异常,请求ID:" + requestId, e);
        }
    }

    /**
     * Adds text fields first, then files; a file part uses its in-memory bytes when present and
     * otherwise the file at getFilePath.
     */
    private MultipartBody.Builder genFormBuilder (FormData formData) {
        MultipartBody.Builder formBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> entry : formData.getFieldParts().entrySet()) {
            formBuilder.addFormDataPart(entry.getKey(), entry.getValue());
        }

        for (Map.Entry<String, FormData.FilePart> entry : formData.getFileParts().entrySet()) {
            if (entry.getValue().getFileContent() != null) {
                formBuilder.addFormDataPart(entry.getKey(), entry.getValue().getFileName()
                        , RequestBody.create(MediaType.parse(entry.getValue().getMediaType()), entry.getValue().getFileContent()));
            } else {
                // OkHttp reads the file only while the body is written, so a missing file fails
                // inside the call and is wrapped by post's catch.
                File file = new File(entry.getValue().getFilePath());
                String fileName = entry.getValue().getFileName();
                if (fileName == null) {
                    fileName = file.getName();
                }
                formBuilder.addFormDataPart(entry.getKey(), fileName
                        , RequestBody.create(MediaType.parse(entry.getValue().getMediaType()), file));
            }
        }
        return formBuilder;
    }

    /**
     * 生成query参数
     *
     * @param openApiRequest 请求对象
     */
    private TreeMap<String, Object> genQueryMap(OpenApiRequest openApiRequest) {

        //生成唯一的请求ID，便于日志跟踪
        String requestId = UUID.randomUUID().toString().replace("-", "");

        // The caller's map must not be null, because containsKey is called on it below.
        Map<String, ?> givenQueryMap = openApiRequest.getQueryMap();

        // A TreeMap keeps keys in sorted order, so the parameter order handed to genQueryString
        // does not depend on insertion order.
        TreeMap<String, Object> queryMap = new TreeMap<>();

        //追加appId
        queryMap.put("appId", appId);

        //追加sessionId
        if (!givenQueryMap.containsKey("sessionId")) {
            queryMap.put("sessionId", sessionId);
        }

        //追加requestId
        if (!StrUtil.isEmpty(GatewayConfig.getRequestId())) {
            //如果全局配置requestId则取配置的值
            queryMap.put("requestId", GatewayConfig.getRequestId());
        } else if (!givenQueryMap.containsKey("requestId")) {
            //如果请求参数中自定义了requestId，则取自定义的；否则取生成的值。
            queryMap.put("requestId", requestId);
        }

        //追加时间戳
        if (!givenQueryMap.containsKey("timestamp")) {
            // Epoch milliseconds at map-building time, sent as text.
            queryMap.put("timestamp", String.valueOf(System.currentTimeMillis()));
        }

        //追加accessToken
        if (!givenQueryMap.containsKey("accessToken")) {
            // Added even when the request has no token, so the map may hold a null accessToken.
            queryMap.put("accessToken", openApiRequest.getAccessToken());
        }

        //覆盖putAll，以客户端自定义为准。
        queryMap.putAll(givenQueryMap);

        // Since putAll runs last every caller key wins: with a global requestId "G" and a caller
        // requestId "C" the map ends with "C", and a caller's null value also replaces a default.
        return queryMap;
    }

    /**
     * Parses with the raw OpenApiResponse type; cls is used only to convert the body, and
     * Void.class returns null once the failure check has passed.
     */
    public <T> T execute(OpenApiRequest openApiRequest, Class<T> cls) {

        String respText = post(openApiRequest);

        OpenApiResponse<T> entireResponse = JsonKit.fromJson(respText, OpenApiResponse.class);

        if (entireResponse.isFailed()) {
            throw new OpenApiResponseException("请求失败, " + entireResponse.getHead());
        }

        if (cls == Void.class) {
            return null;
        }
        return entireResponse.getBody(cls);
    }

    public String getSignKey() {
        return signKey;
    }

    /**
     * Returns this so calls can be chained; the new key only matters for SM2 signing in post.
     */
    public OpenHttpClient setSignKey(String signKey) {
        this.signKey = signKey;
        return this;
    }

    /**
     * 添加debug的URL地址/
     * @param path 接口的路径，不带host的路径，格式如/code/execute/v1
     * @param debugURL 调试的地址
     */
    public static void addDebugURL(String path, String debugURL){
        // Static, so the mapping affects every client in the process until removeDebugURL is
        // called with the same path.
        debugURLs.put(path, debugURL);
    }

    /**
     * 移除debug的URL地址
     * @param path 接口的路径，格式如/code/execute/v1
     */
    public static void removeDebugURL(String path){
        debugURLs.remove(path);
    }

    /**
     * Plain GET with no query map, signing, encryption or decryption; timeoutMills sets only the
     * read timeout, and the trimmed body text is returned.
     */
    public String download(String url, int timeoutMills) {

        OkHttpClient client = getDownloadHttpClient(timeoutMills);

        //地址转换
        url = OpenApiHelper.convertAddress(url);

        if(logger.isDebugEnabled()){
            logger.debug("Request downloadUrl: {}, body: {}", url);
        }

        Request request = new Request.Builder().url(url)
                .addHeader("User-Agent", ua)
                .get().build();

        try (Response response = client.newCall(request).execute()) {
            String encryptedRespText = response.body().string();
            // Only IOException is caught below, so this status error reaches the caller unwrapped,
            // unlike in post.
            if (response.code() != 200){
                throw new OpenApiClientException(url + " 下载API调用结果错误, http错误码" + response.code());
            }
            encryptedRespText = encryptedRespText.trim();
            return encryptedRespText;
        } catch (IOException e) {
            throw new OpenApiClientException("下载API调用结果错误：" + url, e);
        }
    }

    /**
     * 下载API使用独立的OkHttpClient对象
     * @param timeoutMills 下载API调用超时时间，单位：毫秒
     */
    private synchronized OkHttpClient getDownloadHttpClient (int timeoutMills) {
        // Synchronized so concurrent downloads never build two clients at once; e.g. a first call
        // with 5000 creates a 5000 ms client, and a later call with 30000 rebuilds it through
        // newBuilder, which reuses the existing connection pool and dispatcher.
        if (this.downloadClient == null) {

            this.downloadClient = new OkHttpClient().newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS) //  连接超时时间。
                    .readTimeout(timeoutMills, TimeUnit.MILLISECONDS) //  读取数据超时时间。
                    .writeTimeout(1, TimeUnit.MINUTES) //  发送数据超时时间。
                    .connectionPool(new ConnectionPool(20, 1, TimeUnit.MINUTES))
                    .retryOnConnectionFailure(true)
                    .build();
        } else if (this.downloadClient.readTimeoutMillis() != timeoutMills) {
            this.downloadClient = this.downloadClient.newBuilder().readTimeout(timeoutMills, TimeUnit.MILLISECONDS).build();
        }
        return this.downloadClient;
    }
}
