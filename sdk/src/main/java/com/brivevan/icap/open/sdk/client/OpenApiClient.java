/*
 * Sends signed requests to an open API gateway and returns the response text. Each request method
 * turns a relative or absolute URL into an OpenApiRequest via urlToApiRequest, then attaches the
 * body, sign key and optional headers. It posts the request through the OpenHttpClient that the
 * OpenApiFactory supplies. App, user and token-bearing form calls first get an AccessToken from
 * AccessTokenHelper and sign and encrypt with its random key; public calls sign with the
 * application's own key. requestApp also retries when the response reports an invalid token,
 * counting attempts per thread, and then follows response extension data to poll asynchronous
 * results, download files and unzip bodies.
 */
package com.brivevan.icap.open.sdk.client;

import com.brivevan.icap.open.sdk.api.AccessTokenHelper;
import com.brivevan.icap.open.sdk.api.ExtMapConfig;
import com.brivevan.icap.open.sdk.auth.GatewayConfig;
import com.brivevan.icap.open.sdk.auth.vo.AccessToken;
import com.brivevan.icap.open.sdk.client.config.ConnectionConfig;
import com.brivevan.icap.open.sdk.constant.OpenApiConstants;
import com.brivevan.icap.open.sdk.encipher.IEncipherStrategy;
import com.brivevan.icap.open.sdk.encipher.impl.DefaultEncipherStrategyImpl;
import com.brivevan.icap.open.sdk.exception.OpenApiResponseException;
import com.brivevan.icap.open.sdk.json.JsonKit;
import com.brivevan.icap.open.sdk.kit.DesKit;
import com.brivevan.icap.open.sdk.kit.ZipUtil;
import com.google.common.base.Strings;

import java.net.Proxy;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 开放API开发工具包，发起网络请求的主入口
 */
public class OpenApiClient {

    private static final Logger logger = LoggerFactory.getLogger(OpenApiClient.class);

    /**
     * Taken from openApiFactory in every constructor. It performs the actual POSTs and downloads
     * and holds the application's own sign key.
     */
    private OpenHttpClient openHttpClient;
    /**
     * Holds the application credentials, the algorithms and the gateway address that relative URLs
     * resolve against. requestApp, requestUser and requestForm fill that address from the request
     * URL while it is still empty.
     */
    private OpenApiFactory openApiFactory;

    /**
     * When false, requestApp returns the raw response and skips asynchronous polling, downloading
     * and unzipping.
     */
    private boolean enabledExtHandling = true;
    /**
     * Measured in milliseconds: 1800000 ms is 30 minutes. It bounds the total time requestApp
     * spends polling asynchronous results, and it is also passed as the timeout of each download.
     */
    int asynchQueryTimeout = 1800000;
    /**
     * Per-thread count of invalid-token attempts in requestApp, so threads that share one client
     * do not affect each other's retry limit.
     */
    private final ThreadLocal<AtomicInteger> retryCount = ThreadLocal.withInitial(() -> new AtomicInteger(1));

    /**
     * Uses the default sign algorithm, no encryption key and the default encipher strategy.
     */
    public OpenApiClient(String appId, String signKey) {
        this(appId, signKey, OpenApiConstants.DEFAULT_SIGN_ALGORITHM);
    }

    /**
     * GatewayConfig.setProxy is a static call, so the proxy is not held on this instance. The
     * factory is built from only the app ID and sign key.
     */
    public OpenApiClient(String appId, String signKey, Proxy proxy) {
        GatewayConfig.setProxy(proxy);
        openApiFactory = new OpenApiFactory(appId, signKey);
        openHttpClient = openApiFactory.getOpenHttpClient();
    }

    /**
     * Encrypted variant that uses the default sign and encrypt algorithms.
     */
    public OpenApiClient(String appId, String signKey, String encryptKey) {
        this(appId, signKey, OpenApiConstants.DEFAULT_SIGN_ALGORITHM, encryptKey, OpenApiConstants.DEFAULT_ENCRYPT_ALGORITHM);
    }

    /**
     * No encryption key is passed, but the default encrypt algorithm still reaches the factory.
     */
    public OpenApiClient(String appId, String signKey, OpenApiConstants.SignAlgorithm signAlgorithm) {
        this(appId, signKey, signAlgorithm, null, OpenApiConstants.DEFAULT_ENCRYPT_ALGORITHM);
    }

    public OpenApiClient(String appId, String signKey, OpenApiConstants.SignAlgorithm signAlgorithm, String encryptKey,
                         OpenApiConstants.EncryptAlgorithm encryptAlgorithm) {
        this(appId, signKey, signAlgorithm, encryptKey, encryptAlgorithm, null);
    }

    public OpenApiClient(String appId, String signKey, OpenApiConstants.SignAlgorithm signAlgorithm, String encryptKey,
                         OpenApiConstants.EncryptAlgorithm encryptAlgorithm, ConnectionConfig connectionConfig) {
        this(appId, signKey, signAlgorithm, encryptKey, encryptAlgorithm, connectionConfig, null);
    }

    /**
     * When a strategy is given, its own sign and encrypt algorithms replace the defaults, so the
     * algorithms handed to the factory match the strategy.
     */
    public OpenApiClient(String appId, String signKey, String encryptKey, IEncipherStrategy encipherStrategy) {
        this(appId, signKey,
                encipherStrategy == null ? OpenApiConstants.DEFAULT_SIGN_ALGORITHM : encipherStrategy.getSignAlgorithm(),
                encryptKey,
                encipherStrategy == null ? OpenApiConstants.DEFAULT_ENCRYPT_ALGORITHM : encipherStrategy.getEncryptAlgorithm(),
                null, encipherStrategy);
    }

    /**
     * Target of the delegating constructors. A null strategy is replaced with
     * DefaultEncipherStrategyImpl before the factory is built.
     */
    public OpenApiClient(String appId, String signKey, OpenApiConstants.SignAlgorithm signAlgorithm, String encryptKey,
                         OpenApiConstants.EncryptAlgorithm encryptAlgorithm, ConnectionConfig connectionConfig, IEncipherStrategy encipherStrategy) {
        if (encipherStrategy == null) {
            encipherStrategy = new DefaultEncipherStrategyImpl();
        }
        openApiFactory = new OpenApiFactory(appId, signKey, signAlgorithm, encryptKey, encryptAlgorithm, connectionConfig, encipherStrategy);
        openHttpClient = openApiFactory.getOpenHttpClient();
    }

    /**
     * 供需要继承OpenApiClient使用
     * @param openApiFactory
     */
    protected OpenApiClient(OpenApiFactory openApiFactory) {
        // The HTTP client is taken from the supplied factory, so the two stay paired as in the
        // other constructors.
        this.openApiFactory = openApiFactory;
        openHttpClient = this.openApiFactory.getOpenHttpClient();
    }

    /**
     * 以POST方式调用开放API接口，使用应用自身签名秘钥签名，返回文本结果
     *
     * @param requestUrl 开放API接口地址。支持相对路径
     *                   例：/icap/market/icd-mdt/v1.0/order/query/BSK2018080100000001
     * @param requestParam 请求参数（即业务参数，非URL参数，可选）；非字符串参数将被转换为JSON。
     * @return
     */
    public String requestPublic(String requestUrl, Object requestParam) {
        // toJson serializes an object to JSON, while a String passes through unchanged.
        String content = toJson(requestParam);
        return requestPublic(requestUrl, content);
    }

    /**
     * A String argument is returned as is and is not checked to be JSON; any other value is
     * serialized with JsonKit.
     */
    public String toJson(Object requestParam) {
        String content;
        if (requestParam instanceof String) {
            content = (String) requestParam;
        } else {
            content = JsonKit.toString(requestParam);
        }
        return content;
    }

    public String requestPublic(String requestUrl, String requestAsString) {
        return requestPublic(requestUrl, requestAsString, null);
    }

    /**
     *
     * @param requestUrl 开放API接口地址。支持相对路径
     *                   例：/icap/market/icd-mdt/v1.0/order/query/BSK2018080100000001
     * @param requestAsString 本参数须为JSON字符串（非业务对象）
     * @param requestHeaderMap
     * @return
     */
    public String requestPublic(String requestUrl, String requestAsString, Map<String, Object> requestHeaderMap) {
        // No access token is attached. The request is signed with the application's own sign key,
        // and its host comes from the URL or from the factory's gateway address.
        OpenApiRequest openApiRequest =
                urlToApiRequest(requestUrl)
                        .setRequestObject(requestAsString)
                        .setSignKey(openHttpClient.getSignKey());
        setRequestHeaders(openApiRequest, requestHeaderMap);
        return openHttpClient.post(openApiRequest);
    }

    /**
     * 调用开放API业务接口（统一返回公开的调用包），支持异步查询与下载。
     *
     * 本函数支持相对路径。
     *
     * @param requestUrl 开放API接口地址。支持相对路径：
     *                   例：/icap/market/icd-mdt/v1.0/order/query/BSK2018080100000001
     * @param requestAsString 请求参数（即业务参数，非URL参数，可选），必须为已转为JSON字符串的对象
     * @param accessKeyID 服务提供方应用ID（providerAppId）
     * @return 返回开放API服务器返回的文本结果
     */
    public String requestApp(String requestUrl, String requestAsString,
                             String accessKeyID) {
        return requestApp(requestUrl, requestAsString, accessKeyID, OpenApiConstants.RequestContextType.JSON, null);
    }

    public String requestApp(String requestUrl, String requestAsString,
                             String accessKeyID, Map<String, Object> requestHeaderMap) {
        return requestApp(requestUrl, requestAsString, accessKeyID, OpenApiConstants.RequestContextType.JSON, requestHeaderMap);
    }

    /**
     * Serializes the object first, then follows the same path as the JSON string overload with no
     * extra headers.
     */
    public String requestApp(String requestUrl, Object requestObject,
                             String accessKeyID) {
        String content = toJson(requestObject);
        return requestApp(requestUrl, content, accessKeyID, OpenApiConstants.RequestContextType.JSON, null);
    }

    /**
     * 调用开放API业务接口（统一返回公开的调用包）
     *
     * 本函数支持相对路径。
     *
     * @param requestUrl
     * @param requestAsString The request parameters (the business parameters, not URL
     *                        parameters), already serialized for the given context type.
     * @param accessKeyID
     * @param requestContextType
     * @param requestHeaderMap
     * @return
     */
    public String requestApp(String requestUrl, String requestAsString, String accessKeyID,
                             OpenApiConstants.RequestContextType requestContextType, Map<String, Object> requestHeaderMap) {

        // 设置默认的请求接口URL的HOST值
        if (Strings.isNullOrEmpty(openApiFactory.getGatewayAddress())) {
            // 提取URL中带有的HOST部分值，确保后续访问均使用指定的HOST
            OpenApiRequest openApiRequest = urlToApiRequest(requestUrl);
            openApiFactory.setGatewayAddress(openApiRequest.getHost());
        }

        // Requested again on every attempt, including each invalid-token retry, because the retry
        // re-enters this method from the top.
        AccessToken accessToken = AccessTokenHelper.getAppAccessToken(openApiFactory, accessKeyID);
        String responseAsString = requestByAccessToken(requestUrl, requestAsString, accessToken, requestContextType, requestHeaderMap);

        // The invalid token is detected from the response body rather than from an exception. The
        // retry therefore reuses the same URL, body, content type and headers.
        if (isAccessTokenInvalid(requestUrl, responseAsString)) {
            //检测获取accessTokenAPI重试次数是否已达最大值
            int retryTotalCount = GatewayConfig.getRetryTotalCount();
            // Increments the per-thread counter before comparing it with the configured maximum.
            if (isMaxRetryCount(retryTotalCount)) {
                logger.error("call[{}] get access token api failure retry count configuration maximum reached [{}]", requestUrl, retryTotalCount);
                throw new OpenApiResponseException(
                        "100100000003",
                        "获取AccessToken失败重试次数已达配置最大值", null);
            }

            // Recursive retry: each level adds one stack frame, and the depth is bounded by the
            // configured retry count.
            return requestApp(requestUrl, requestAsString, accessKeyID, requestContextType, requestHeaderMap);
        }

        //访问令牌有效，重置重试次数计数器
        resetRetryCount();

        // 是否处理扩展配置（异步查询、下载、解压缩）
        if (!enabledExtHandling)
            return responseAsString;

        // Marks the start of the polling budget. Both the wait times and the request times count
        // against asynchQueryTimeout.
        long startTime = System.currentTimeMillis();
        ExtMapConfig extMapConfig;
        // Each pass reparses the latest response. The loop ends in one of three ways: no extension
        // data (null), a download (returns at once), or extension data with only a content
        // encoding (break), which leaves extMapConfig set for the unzip step below.
        while ( null != (extMapConfig = this.parseExtMapConfig(responseAsString)) ) {
            if (extMapConfig.getDownloadUrl() != null) {
                String downloadUrl = extMapConfig.getDownloadUrl();
                if (!downloadUrl.startsWith("http")) {
                    // A download URL that does not start with http is passed through
                    // DesKit.decrypt with a fixed literal before use; one that starts with http is
                    // used unchanged.
                    downloadUrl = DesKit.decrypt("04810679", extMapConfig.getDownloadUrl());
                }
                logger.info("Downloading from file: {}", downloadUrl);
                long downloadTime = System.currentTimeMillis();

                // The same millisecond timeout that bounds polling is given to the download.
                String data = openHttpClient.download(downloadUrl, asynchQueryTimeout);
                downloadTime = System.currentTimeMillis() - downloadTime;
                logger.info("Download finished: {}, use time(ms): {}, file size: {}.",
                        downloadUrl, downloadTime, data == null ? 0 : data.length());

                // Unzip data
                if (extMapConfig.getContentEncoding() != null) {
                    try {
                        // With a content encoding set, the downloaded text is decompressed into
                        // the parsed response's body and the whole response is serialized again.
                        // Without one, the downloaded text itself becomes the result.
                        String unzipData = ZipUtil.decompress(data, true);
                        extMapConfig.getResponse().setBody(unzipData);
                        responseAsString = JsonKit.toString(extMapConfig.getResponse());
                    } catch ( Exception ex) {
                        throw new OpenApiResponseException(
                                "100100000006",
                                "解压缩报文出错：" + ex.getMessage(), null);
                    }
                } else {
                    responseAsString = data;
                }
                return responseAsString;
            } else if (extMapConfig.getAsynchQuery() != null) {
                // A wait time of zero or less polls again at once.
                if (extMapConfig.getAsynchQuery().getWaitTime() > 0) {
                    try {
                        logger.info("Waiting {} seconds for next asynchronous result: {}",
                                extMapConfig.getAsynchQuery().getWaitTime(),
                                JsonKit.toString(extMapConfig.getAsynchQuery()));
                        // The wait time is in seconds, while asynchQueryTimeout is in
                        // milliseconds.
                        TimeUnit.SECONDS.sleep(extMapConfig.getAsynchQuery().getWaitTime());
                    } catch (InterruptedException e) {
                        throw new OpenApiResponseException(
                                "100100000001",
                                "等待异步查询错误，线程被中断：" + e.getMessage(), null);
                    }
                }
                // Checked after the wait, so the last sleep can run past the limit before it is
                // noticed. With the 1800000 ms default, the first pass that starts more than 30
                // minutes after startTime throws.
                if (System.currentTimeMillis() - startTime > asynchQueryTimeout) {
                    throw new OpenApiResponseException(
                            "100100000002",
                            "等待异步查询超时，总等待时长(秒)：" + String.valueOf((System.currentTimeMillis()-startTime)/1000), null);
                }
                // The next poll goes to the URL and body the server supplied, replacing the
                // caller's. parseExtMapConfig has already rejected empty values for either.
                requestUrl = extMapConfig.getAsynchQuery().getApiUrl();
                requestAsString = extMapConfig.getAsynchQuery().getRequestBody();
                logger.info("Invoking for asynchronous result: {}", JsonKit.toString(extMapConfig.getAsynchQuery()));
                // Polls use the default content type and reuse the token fetched before the loop,
                // whatever content type the first request used.
                responseAsString = this.requestByAccessToken(requestUrl, requestAsString, accessToken,
                        OpenApiConstants.DEFAULT_CONTEXT_TYPE, requestHeaderMap);
            } else {
                break;
            }
        }

        // whether want to extract compress data in body
        if (extMapConfig != null && extMapConfig.getContentEncoding() != null) {
            // Only the break path leaves extMapConfig non-null here, meaning a response that
            // carries a content encoding but no download or asynchronous query. A body that is not
            // a String is returned as received.
            if (extMapConfig.getResponse().getBody() instanceof String) {
                try {
                    logger.info("Unzipping data: {}", extMapConfig.getResponse().getBody().toString());
                    String unzipData = ZipUtil.decompress((String) extMapConfig.getResponse().getBody(), true);
                    extMapConfig.getResponse().setBody(unzipData);
                    responseAsString = JsonKit.toString(extMapConfig.getResponse());
                    logger.info("Unzipped data: {}", unzipData);
                } catch (Exception ex) {
                    throw new OpenApiResponseException(
                            "100100000003",
                            "解压缩报文出错：" + ex.getMessage(), null);
                }
            }
        }

        return responseAsString;
    }

    /**
     * 判断响应是否为访问令牌无效的错误
     * @param requestUrl
     * @param responseAsString
     * @return
     */
    private boolean isAccessTokenInvalid(String requestUrl, String responseAsString) {
        // A null response counts as a valid token, so the caller goes on without retrying.
        if (responseAsString == null) {
            return false;
        }

        // 检测响应是否访问令牌无效的错误
        if (!responseAsString.contains("100100000030")) {
            return false;
        }

        // The substring test is only a quick filter. The code must also be the head's error code,
        // so a body that merely mentions it elsewhere is not treated as an invalid token.
        try {
            OpenApiResponse response = JsonKit.fromJson(responseAsString,
                    OpenApiResponse.class);
            if (response == null) {
                return false;
            }

            if (!"100100000030".equals(response.getHead().getErrorCode())) {
                return false;
            }

            // 访问令牌无效，重试调用
            logger.error("request url:[{}] access token invalid, retry the request count:[{}]", requestUrl, retryCount.get().intValue());
        } catch (Exception ex) {
            // Any parse failure, including a response with no head, counts as a valid token rather
            // than causing a retry.
            return false;
        }

        return true;
    }

    /**
     * 调用基于XML报文的开放API业务接口
     * @param requestUrl
     * @param requestObject
     * @param accessKeyID
     * @return
     */
    public String requestXmlApp(String requestUrl, String requestObject, String accessKeyID) {
        return this.requestXmlApp(requestUrl, requestObject, accessKeyID, null);
    }

    public String requestXmlApp(String requestUrl, String requestObject, String accessKeyID,
                                Map<String, Object> requestHeaderMap) {
        // XML bodies go through the same requestApp flow, including the token retry and extension
        // handling, but with the XML content type.
        return requestApp(requestUrl, requestObject, accessKeyID, OpenApiConstants.RequestContextType.XML, requestHeaderMap);
    }

    /**
     * 内部为调用业务接口统一入口函数之一（统一返回公开的调用包）
     * @param requestUrl
     * @param requestObject
     * @param accessToken
     * @param requestContextType
     * @return
     */
    protected String requestByAccessToken(String requestUrl, String requestObject, AccessToken accessToken,
                                          OpenApiConstants.RequestContextType requestContextType) {
        return this.requestByAccessToken(requestUrl, requestObject, accessToken, requestContextType, null);
    }

    /**
     * 内部为调用业务接口统一入口函数之一（统一返回公开的调用包）
     * @param requestUrl
     * @param requestObject 已按请求上下文类型序列化的请求报文
     * @param accessToken
     * @param requestContextType
     * @param requestHeaderMap
     * @return
     */
    protected String requestByAccessToken(String requestUrl, String requestObject, AccessToken accessToken,
                                          OpenApiConstants.RequestContextType requestContextType, Map<String, Object> requestHeaderMap) {
        // 若访问令牌带有服务提供方地址且未配置忽略，则使用该地址作为HOST
        OpenApiRequest openApiRequest =
                urlToApiRequest(requestUrl)
                        .setAccessToken(accessToken.getAccessToken())
                        .setRequestObject(requestObject)
                        .setContextType(requestContextType)
                        .setSignKey(accessToken.getRandomKey())
                        .setEncryptionKey(accessToken.getRandomKey());
        // The token's random key serves as both the sign key and the encryption key. The token's
        // provider URL replaces the host taken from the request URL unless GatewayConfig says to
        // ignore it.
        if (!GatewayConfig.isIgnoreProviderURL() && !Strings.isNullOrEmpty(accessToken.getProviderAppURL())) {
            openApiRequest.setHost(accessToken.getProviderAppURL());
        }
        setRequestHeaders(openApiRequest, requestHeaderMap);

        return openHttpClient.post(openApiRequest);
    }

    /**
     * Caller headers are added after the request is built. putAll replaces any header with the
     * same key that is already on the request, and a null or empty map changes nothing.
     */
    private void setRequestHeaders(OpenApiRequest openApiRequest, Map<String, Object> requestHeaderMap) {
        if (requestHeaderMap != null && !requestHeaderMap.isEmpty()) {
            openApiRequest.getRequestHeaders().putAll(requestHeaderMap);
        }
    }

    /**
     * 解析扩展配置
     * @param responseAsString
     * @return
     */
    private ExtMapConfig parseExtMapConfig(String responseAsString) {
        // 检测响应是否异步结果响应扩展配置，若不是则直接返回响应数据
        if (responseAsString == null) {
            // A null response carries no extension data.
            return null;
        }

        // Cheap substring check before any JSON parsing. A false match only costs a parse, since
        // the extension map itself is checked next.
        if (!responseAsString.contains("asynchQuery") && !responseAsString.contains("contentEncoding") && !responseAsString.contains("downloadUrl")) {
            return null;
        }

        OpenApiResponse response = JsonKit.fromJson(responseAsString,
                OpenApiResponse.class);
        if (response == null || response.getExtMap() == null) {
            return null;
        }

        logger.debug("ExtMap: {}", JsonKit.toString(response.getExtMap()));
        // The extension map is serialized and parsed again to bind it to ExtMapConfig.
        ExtMapConfig extMap = JsonKit.fromJson(JsonKit.toString(response.getExtMap()), ExtMapConfig.class);

        // Check query config
        if (extMap.getAsynchQuery() != null && (Strings.isNullOrEmpty(extMap.getAsynchQuery().getApiUrl()) || Strings.isNullOrEmpty(extMap.getAsynchQuery().getRequestBody()))) {
            // An asynchronous query must name both the next URL and its body. If either is
            // missing, the whole request fails instead of looping.
            throw new OpenApiResponseException(
                    "100100000004",
                    "异步查询配置错误：" + response.getExtMap().get("asynchQuery"), null);
        }

        // Check compress encoding
        if (extMap.getContentEncoding() != null) {
            // Only zip is accepted, compared without regard to case.
            if (!"zip".equalsIgnoreCase(extMap.getContentEncoding())) {
                throw new OpenApiResponseException(
                        "100100000005",
                        "不支持的压缩算法：" + extMap.getContentEncoding(), null);
            }
        }

        // The control keys are removed from the response's extension map before it is attached, so
        // responses that are serialized again for the caller no longer carry them.
        response.getExtMap().remove("asynchQuery");
        response.getExtMap().remove("contentEncoding");
        response.getExtMap().remove("downloadUrl");
        extMap.setResponse(response);

        return extMap;
    }

    /**
     * Serializes the object, then calls the four-argument string overload, which sends no extra
     * headers.
     */
    public String requestUser(String requestUrl, Object requestObject,
                              String providerAppId, String userToken) {
        String content = toJson(requestObject);
        return requestUser(requestUrl, content, providerAppId, userToken);
    }

    public String requestUser(String requestUrl, String requestObject,
                              String providerAppId, String userToken, Map<String, Object> requestHeaderMap) {
        // Both the user token and the provider app ID must be non-empty. If either is empty, the
        // method throws the same error code before any network call.
        if (Strings.isNullOrEmpty(userToken)) {
            throw new OpenApiResponseException(
                    "100100000010",
                    "参数userToken不允许为空", null);
        }
        if (Strings.isNullOrEmpty(providerAppId)) {
            throw new OpenApiResponseException(
                    "100100000010",
                    "参数providerAppId不允许为空", null);
        }

        // 设置默认的请求接口URL的HOST值
        if (Strings.isNullOrEmpty(openApiFactory.getGatewayAddress())) {
            // 提取URL中带有的HOST部分值，确保后续访问均使用指定的HOST
            OpenApiRequest openApiRequest = urlToApiRequest(requestUrl);
            openApiFactory.setGatewayAddress(openApiRequest.getHost());
        }

        // User calls skip the invalid-token retry and extension handling, and they return the raw
        // response.
        AccessToken accessToken = AccessTokenHelper.getUserAccessToken(
                openApiFactory, providerAppId, userToken);

        // 基于访问令牌调用业务接口
        return this.requestByAccessToken(requestUrl, requestObject, accessToken, OpenApiConstants.DEFAULT_CONTEXT_TYPE, requestHeaderMap);
    }

    public String requestUser(String requestUrl, String requestObject,
                              String providerAppId, String userToken) {
        return requestUser(requestUrl, requestObject, providerAppId, userToken, null);
    }

    /**
     * Posts form data. With a provider app ID it uses an access token, a user token when one is
     * given and an app token otherwise; with a null provider app ID it signs with the
     * application's own key and sends no token.
     */
    public String requestForm(String requestUrl, String providerAppId, String userToken, FormData formData, Map<String, Object> requestHeaderMap) {
        if (Strings.isNullOrEmpty(openApiFactory.getGatewayAddress())) {
            // 提取URL中带有的HOST部分值，确保后续访问均使用指定的HOST
            OpenApiRequest openApiRequest = urlToApiRequest(requestUrl);
            openApiFactory.setGatewayAddress(openApiRequest.getHost());
        }

        OpenApiRequest openApiRequest =
                urlToApiRequest(requestUrl)
                        .setRequestObject(formData);
        // Tested only against null, so an empty provider app ID still requests a token.
        if (providerAppId != null) {
            AccessToken accessToken;
            if (userToken != null) {
                accessToken = AccessTokenHelper.getUserAccessToken(openApiFactory, providerAppId, userToken);
            } else {
                accessToken = AccessTokenHelper.getAppAccessToken(openApiFactory, providerAppId);
            }
            openApiRequest.setAccessToken(accessToken.getAccessToken())
                    .setSignKey(accessToken.getRandomKey())
                    .setEncryptionKey(accessToken.getRandomKey());
            if (!GatewayConfig.isIgnoreProviderURL() && !Strings.isNullOrEmpty(accessToken.getProviderAppURL())) {
                openApiRequest.setHost(accessToken.getProviderAppURL());
            }
        } else {
            // 无访问令牌的请求，使用应用自身签名秘钥计算请求签名
            openApiRequest.setSignKey(openHttpClient.getSignKey());
        }
        setRequestHeaders(openApiRequest, requestHeaderMap);
        return openHttpClient.post(openApiRequest);
    }

    /**
     * URL转开放API请求对象
     * 如果URL带有scheme与authority，取URL中的HOST
     * 否则取OpenApiFactory中的gatewayAddress
     * @param relativeOrAbsoluteUrl
     * @return
     */
    private OpenApiRequest urlToApiRequest(String relativeOrAbsoluteUrl) {
        URI requestUri = OpenApiHelper.getUri(relativeOrAbsoluteUrl);

        String apiUrl = requestUri.getPath();

        String host;
        // 取URI中携带的HOST部分，例如：https://gateway.example/icap/ct-trans/trade/confirm
        if (requestUri.getScheme() != null && requestUri.getAuthority() != null) {
            // Both a scheme and an authority are needed; otherwise the factory's gateway address
            // is used as the host.
            host = requestUri.getScheme() + "://" +  requestUri.getAuthority();
        } else {
            host = openApiFactory.getGatewayAddress();
        }

        String queryString = requestUri.getQuery();
        Map<String, String> queryParam = OpenApiHelper.queryStringToMap(queryString);
        return new OpenApiRequest(apiUrl).setHost(host).setQueryMap(queryParam);
    }

    public boolean isEnabledExtHandling() {
        return enabledExtHandling;
    }

    public void setEnabledExtHandling(boolean enabledExtHandling) {
        // Affects only later requestApp calls, since requestUser and requestForm never do
        // extension handling.
        this.enabledExtHandling = enabledExtHandling;
    }

    public int getAsynchQueryTimeout() {
        return asynchQueryTimeout;
    }

    /**
     * 设置异步查询超时（毫秒），默认30分钟
     * @param asynchQueryTimeout
     */
    public void setAsynchQueryTimeout(int asynchQueryTimeout) {
        // The same value is also used as the timeout of each download.
        this.asynchQueryTimeout = asynchQueryTimeout;
    }

    private void resetRetryCount() {
        // Called after any requestApp response without the invalid-token code. The limit therefore
        // applies to consecutive invalid responses within one call chain on this thread.
        retryCount.get().set(1);
    }

    /**
     * 递增重试次数并判断是否超过最大尝试次数
     * @return
     */
    private boolean isMaxRetryCount(int maxCount) {
        // The counter starts at 1 and is incremented before the comparison, so it exceeds maxCount
        // on the maxCount-th invalid response. With a maximum of 3, the counter reads 2 and then 3
        // on the first two, and reads 4 on the third, which throws.
        return retryCount.get().incrementAndGet() > maxCount;
    }

    /**
     * Returns this for chaining. Once the address is non-empty, relative URLs resolve against it,
     * and requestApp, requestUser and requestForm stop taking it from request URLs.
     */
    public OpenApiClient setGatewayAddress(String gatewayAddress) {
        openApiFactory.setGatewayAddress(gatewayAddress);
        return this;
    }
}
