/*
 * Runs SDK calls against a GatewayStub HTTP server started once on a free port, checking the
 * echoed path, body, provider, user and content type, and the error codes the gateway returns.
 * OpenApiClient covers the public, app, XML, user and form calls; OpenApiFactory proxies cover
 * login and token validation. GatewayConfig is static, so each test's changes to its address or
 * retry count are undone after it.
 */
package com.brivevan.icap.open.sdk;

import com.brivevan.icap.open.sdk.auth.GatewayConfig;
import com.brivevan.icap.open.sdk.auth.InternalAccessTokenApi;
import com.brivevan.icap.open.sdk.auth.InternalUserApi;
import com.brivevan.icap.open.sdk.auth.vo.AccessTokenValidateResult;
import com.brivevan.icap.open.sdk.auth.vo.LoginVO;
import com.brivevan.icap.open.sdk.client.FormData;
import com.brivevan.icap.open.sdk.client.OpenApiClient;
import com.brivevan.icap.open.sdk.client.OpenApiFactory;
import com.brivevan.icap.open.sdk.exception.OpenApiResponseException;
import com.brivevan.icap.open.stub.gateway.GatewayStub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.*;

/**
 * SDK calls against the gateway stand-in started in-process.
 */
class GatewayCallsTest {

    static HttpServer gateway;
    static String address;

    @BeforeAll
    static void startGateway() throws Exception {
        // Port 0 lets the OS pick a free port, read back below; the config path is relative, so it
        // resolves against the working directory.
        gateway = GatewayStub.start(0, "../stubs/gateway/gateway.json", null, null);
        address = "http://127.0.0.1:" + gateway.getAddress().getPort();
    }

    @AfterAll
    static void stopGateway() {
        gateway.stop(0);
    }

    @AfterEach
    void resetGatewayConfig() {
        GatewayConfig.setAddress(null);
        // 10 is the value this reset treats as normal, undoing the lower count set in the
        // expired-token test.
        GatewayConfig.setRetryTotalCount(10);
    }

    static OpenApiClient md5Client() {
        return new OpenApiClient("app-md5", "md5-sign-key").setGatewayAddress(address);
    }

    static JsonNode body(String response) throws Exception {
        JsonNode envelope = new ObjectMapper().readTree(response);
        // The raw response is the assertion message, so a failure shows the whole envelope.
        assertEquals("0", envelope.path("head").path("errorCode").asText(), response);
        return envelope.get("body");
    }

    static void assertErrorCode(String errorCode, Executable call) {
        assertEquals(errorCode, assertThrows(OpenApiResponseException.class, call).getErrorCode());
    }

    @Test
    void requestPublicIsSignedWithTheAppKeyAndAWrongKeyIsRefused() throws Exception {
        JsonNode echo = body(md5Client().requestPublic("/demo/public", Collections.singletonMap("q", 1)));
        assertEquals("/demo/public", echo.get("path").asText());
        assertEquals("{\"q\":1}", echo.get("body").asText());
        assertTrue(echo.get("providerAppId").isNull());

        // requestPublic returns the refused envelope as text, while requestApp with the same wrong
        // key throws, as the next lines check.
        String refused = new OpenApiClient("app-md5", "wrong-key").setGatewayAddress(address).requestPublic("/demo/public", "{}");
        assertTrue(refused.contains("100100000012"), refused);
        OpenApiClient wrongKey = new OpenApiClient("app-md5", "wrong-key").setGatewayAddress(address);
        assertThrows(OpenApiResponseException.class, () -> wrongKey.requestApp("/demo/order", "{}", "provider-a"));
    }

    @Test
    void requestAppCallsWithAnAppTokenFromTheGateway() throws Exception {
        GatewayConfig.setAddress(address);
        OpenApiClient client = new OpenApiClient("app-md5", "md5-sign-key");
        // The client gets no address of its own, only the global GatewayConfig one and an absolute
        // URL; the echo shows the path without host or query string.
        JsonNode echo = body(client.requestApp(address + "/demo/order?channel=web", "{\"id\":7}", "provider-a",
                Collections.singletonMap("X-Trace", "t1")));
        assertEquals("/demo/order", echo.get("path").asText());
        assertEquals("{\"id\":7}", echo.get("body").asText());
        assertEquals("provider-a", echo.get("providerAppId").asText());
    }

    @Test
    void anExpiredTokenIsRetriedUntilTheConfiguredCountRunsOut() {
        GatewayConfig.setRetryTotalCount(3);
        // With the retry count lowered to 3, the provider-expired call gives up and throws with
        // this code.
        assertErrorCode("100100000003", () -> md5Client().requestApp("/demo/order", "{}", "provider-expired"));
    }

    @Test
    void requestXmlAppSendsTheXmlContentType() throws Exception {
        JsonNode echo = body(md5Client().requestXmlApp("/demo/xml", "<order><id>7</id></order>", "provider-a"));
        assertTrue(echo.get("contentType").asText().startsWith("application/xml"));
        assertEquals("<order><id>7</id></order>", echo.get("body").asText());
    }

    @Test
    void loginThenRequestUserAndFormWithTheUsersToken() throws Exception {
        InternalUserApi users = new OpenApiFactory("app-md5", "md5-sign-key").setGatewayAddress(address).create(InternalUserApi.class);
        // The login goes through an OpenApiFactory proxy, and its user token is reused below for
        // both the user and the form calls.
        LoginVO login = users.login("alice", "alice-password");
        assertEquals(Long.valueOf(10001), login.getUserId());
        assertThrows(OpenApiResponseException.class, () -> users.login("alice", "wrong-password"));

        OpenApiClient client = md5Client();
        JsonNode echo = body(client.requestUser("/demo/profile", Collections.singletonMap("full", true), "provider-a", login.getUserToken()));
        assertEquals("10001", echo.get("user").asText());
        assertEquals("{\"full\":true}", echo.get("body").asText());
        FormData form = new FormData().add("kind", "avatar");
        assertEquals("10001", body(client.requestForm("/demo/upload", "provider-a", login.getUserToken(), form, null)).get("user").asText());

        // An empty user token and a null provider ID are both refused with the same code.
        assertErrorCode("100100000010", () -> client.requestUser("/demo/profile", "{}", "provider-a", ""));
        assertErrorCode("100100000010", () -> client.requestUser("/demo/profile", "{}", null, login.getUserToken()));
    }

    @Test
    void requestFormSendsFieldsAndFilesWithAnAppTokenOrNone() throws Exception {
        File file = File.createTempFile("invoice", ".txt");
        Files.write(file.toPath(), "12345".getBytes());
        // The non-ASCII title checks field encoding; one file is sent from disk and one from
        // bytes, with sizes 5 and 3 checked below.
        FormData form = new FormData().add("title", "发票")
                .add("byPath", new FormData.FilePart().setFilePath(file.getPath()))
                .add("byBytes", new FormData.FilePart().setFileName("b.bin").setFileContent(new byte[]{1, 2, 3}));
        // The same form goes out with an app token and with no provider; providerAppId is null in
        // the echo only in the second case.
        for (String provider : new String[]{"provider-a", null}) {
            JsonNode echo = body(md5Client().requestForm("/demo/upload", provider, null, form, null));
            assertEquals("发票", echo.path("fields").path("title").asText());
            assertEquals(file.getName(), echo.path("files").path("byPath").path("fileName").asText());
            assertEquals(5, echo.path("files").path("byPath").path("size").asInt());
            assertEquals("b.bin", echo.path("files").path("byBytes").path("fileName").asText());
            assertEquals(3, echo.path("files").path("byBytes").path("size").asInt());
            assertEquals(provider == null, echo.get("providerAppId").isNull());
        }
        file.delete();
    }

    @Test
    void providerValidatesAConsumersAccessToken() {
        OpenApiFactory consumer = new OpenApiFactory("app-md5", "md5-sign-key").setGatewayAddress(address);
        String token = consumer.create(InternalAccessTokenApi.class).getByApp("provider-a").getAccessToken();
        // The provider validates with its own app ID and sign key; the result names both apps and
        // the consumer's MD5 algorithm.
        InternalAccessTokenApi provider = new OpenApiFactory("provider-a", "provider-a-sign-key").setGatewayAddress(address)
                .create(InternalAccessTokenApi.class);
        AccessTokenValidateResult result = provider.validate(token);
        assertEquals("app-md5", result.getConsumerAppId());
        assertEquals("provider-a", result.getProviderAppId());
        assertEquals("MD5", result.getSignAlgorithm());
        assertTrue(result.getExpireTimes() > 0);
        // An unknown token makes validate throw rather than return a failed result.
        assertThrows(OpenApiResponseException.class, () -> provider.validate("unknown-token"));
    }
}
