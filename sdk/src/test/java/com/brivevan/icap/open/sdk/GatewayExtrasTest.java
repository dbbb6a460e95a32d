/*
 * Runs the SDK's OpenApiClient against a local gateway server started from GatewayStub on a free
 * port. The tests cover answers steered by extMap (asynchronous queries, downloads and zipped
 * bodies), DES and SM2/SM4 traffic, proxy, address mapping, request id, provider URL, debug URL,
 * https trust and a signing strategy the caller supplies. The server is started once for the class
 * and stopped after all tests, and its settings file defines the apps, keys and provider apps used
 * here. GatewayConfig and SSLConfig hold static settings that every client reads, so each test's
 * changes are undone after it. Answers are read through GatewayCallsTest's body helper, and
 * expected failures are checked with its assertErrorCode.
 */
package com.brivevan.icap.open.sdk;

import com.brivevan.icap.open.sdk.auth.GatewayConfig;
import com.brivevan.icap.open.sdk.client.OpenApiClient;
import com.brivevan.icap.open.sdk.client.OpenHttpClient;
import com.brivevan.icap.open.sdk.client.ssl.SSLConfig;
import com.brivevan.icap.open.sdk.constant.OpenApiConstants.EncryptAlgorithm;
import com.brivevan.icap.open.sdk.constant.OpenApiConstants.SignAlgorithm;
import com.brivevan.icap.open.sdk.encipher.impl.DefaultEncipherStrategyImpl;
import com.brivevan.icap.open.sdk.exception.OpenApiClientException;
import com.brivevan.icap.open.stub.gateway.GatewayStub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.brivevan.icap.open.sdk.GatewayCallsTest.assertErrorCode;
import static com.brivevan.icap.open.sdk.GatewayCallsTest.body;
import static org.junit.jupiter.api.Assertions.*;

/**
 * extMap answers, encrypted traffic and gateway settings against the gateway stand-in.
 */
class GatewayExtrasTest {

    /**
     * Hex SM2 private key that the app-sm2 client signs with; the SM2 test derives a second,
     * different key from it by changing its first two characters.
     */
    static final String SM2_PRIVATE_KEY = "3122CDAAF2AAC7045EB5CC3703142213357B9354FAFD55AE3F7444417615F552";
    /**
     * Shared by all tests: set once in startGateway and read by each test to build the gateway
     * address.
     */
    static HttpServer gateway;
    static int port;
    static String address;

    @BeforeAll
    static void startGateway() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below; the settings path is
        // relative to the working directory, and the null keystore makes the server plain http.
        gateway = GatewayStub.start(0, "../stubs/gateway/gateway.json", null, null);
        port = gateway.getAddress().getPort();
        address = "http://127.0.0.1:" + port;
    }

    @AfterAll
    static void stopGateway() {
        gateway.stop(0);
    }

    /**
     * A proxy, mapping, request id or trust store left over from one test would steer the calls of
     * the next, so these static settings are put back after each test.
     */
    @AfterEach
    void resetGatewayConfig() {
        GatewayConfig.setProxy(null);
        GatewayConfig.setRequestId(null);
        GatewayConfig.setIgnoreProviderURL(false);
        GatewayConfig.getAddressMappings().clear();
        GatewayConfig.setEnableDomainMapping(false);
        SSLConfig.setOpenHttpsRequest(false);
        SSLConfig.setTrustStore(null, null);
    }

    static OpenApiClient md5Client(String gatewayAddress) {
        return new OpenApiClient("app-md5", "md5-sign-key").setGatewayAddress(gatewayAddress);
    }

    @Test
    void asynchronousDownloadAndZippedAnswersAreResolved() throws Exception {
        OpenApiClient client = md5Client(address);
        // The server answers a path ending in async with an asynchQuery whose apiUrl is the path
        // plus /result and whose requestBody is the original body, so the echo checked here comes
        // from the follow-up call, not from the first.
        JsonNode result = body(client.requestApp("/demo/report/async", "{\"month\":12}", "provider-a"));
        assertEquals("/demo/report/async/result", result.get("path").asText());
        assertEquals("{\"month\":12}", result.get("body").asText());

        // For download rules the server stores the echo and returns its /download/ URL, plain or,
        // for download-des, DES-encrypted with a fixed key; the echoed path shows the client
        // fetched the stored answer.
        for (String rule : new String[]{"download", "download-des"}) {
            assertEquals("/demo/report/" + rule, body(client.requestApp("/demo/report/" + rule, "{}", "provider-a")).get("path").asText());
        }
        // A zip answer's body is a Base64 GZIP text, so the resolved body is a JSON string that
        // has to be parsed a second time.
        JsonNode zipped = body(client.requestApp("/demo/report/zip", "{}", "provider-a"));
        assertEquals("/demo/report/zip", new ObjectMapper().readTree(zipped.asText()).get("path").asText());

        // For pending the server keeps pointing apiUrl at the same path, so the answer never
        // settles and, with this query timeout, the call is expected to end with this error code.
        client.setAsynchQueryTimeout(500);
        assertErrorCode("100100000002", () -> client.requestApp("/demo/report/pending", "{}", "provider-a"));
        // With ext handling off, the raw answer is returned with its extMap still in it.
        client.setEnabledExtHandling(false);
        assertTrue(client.requestApp("/demo/report/async", "{}", "provider-a").contains("\"asynchQuery\""));
    }

    @Test
    void desAppTrafficIsEncryptedBothWays() throws Exception {
        // Built with an encrypt key, the client encrypts the request and decrypts the gateway's
        // compressed, encrypted answer; the Chinese text checks that UTF-8 survives both ways.
        OpenApiClient client = new OpenApiClient("app-des", "des-sign-key", "des-encrypt-key").setGatewayAddress(address);
        assertEquals("{\"secret\":\"机密\"}", body(client.requestApp("/demo/secret", "{\"secret\":\"机密\"}", "provider-a")).get("body").asText());
        // Without the key the body goes out unencrypted, so requestPublic is expected to hand back
        // the gateway's error answer as text rather than an echo; only the error code prefix is
        // checked.
        OpenApiClient plain = new OpenApiClient("app-des", "des-sign-key").setGatewayAddress(address);
        assertTrue(plain.requestPublic("/demo/secret", "{}").contains("\"errorCode\":\"100100000"));
    }

    @Test
    void sm2SignedSm4EncryptedAppCallsWithAndWithoutToken() throws Exception {
        // SM2 signs with the private key and SM4 uses a 32-hex-digit key; requestApp goes through
        // an access token for provider-a while requestPublic does not, so the gateway's branches
        // with and without a token are both exercised.
        OpenApiClient client = new OpenApiClient("app-sm2", SM2_PRIVATE_KEY, SignAlgorithm.SM2,
                "0123456789abcdeffedcba9876543210", EncryptAlgorithm.SM4).setGatewayAddress(address);
        assertEquals("{\"a\":1}", body(client.requestApp("/demo/gm", "{\"a\":1}", "provider-a")).get("body").asText());
        assertEquals("{\"b\":2}", body(client.requestPublic("/demo/gm", "{\"b\":2}")).get("body").asText());
        // Replacing the first two hex digits gives another private key, whose signatures the
        // gateway rejects with 100100000012, the code its signature check returns on failure.
        OpenApiClient otherKey = new OpenApiClient("app-sm2", "11" + SM2_PRIVATE_KEY.substring(2), SignAlgorithm.SM2,
                "0123456789abcdeffedcba9876543210", EncryptAlgorithm.SM4).setGatewayAddress(address);
        assertTrue(otherKey.requestPublic("/demo/gm", "{}").contains("100100000012"));
    }

    @Test
    void proxyDomainMappingRequestIdAndProviderUrlSettings() throws Exception {
        // The proxy is the local server itself and gateway.invalid can't resolve, so the call
        // succeeds only through the proxy; the echoed Host header keeps the name the client
        // addressed.
        OpenApiClient proxied = new OpenApiClient("app-md5", "md5-sign-key", new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)))
                .setGatewayAddress("http://gateway.invalid");
        assertEquals("gateway.invalid", body(proxied.requestApp("/demo/proxied", "{}", "provider-a")).get("host").asText());
        // Cleared so that the later calls in this test go direct.
        GatewayConfig.setProxy(null);

        // The mapping sends calls for mapped.invalid to the local port, so the echoed Host is the
        // mapped address; the global request id arrives as the requestId query parameter.
        GatewayConfig.putAddressMapping("mapped.invalid", "127.0.0.1:" + port);
        GatewayConfig.setRequestId("global-request-id");
        JsonNode echo = body(md5Client("http://mapped.invalid").requestApp("/demo/mapped", "{}", "provider-a"));
        assertEquals("127.0.0.1:" + port, echo.get("host").asText());
        assertEquals("global-request-id", echo.get("requestId").asText());

        // The token answer for provider-url carries a providerAppURL with the server's port filled
        // in, and the echoed localhost host shows the client called that URL; with
        // ignoreProviderURL set, the same call stays on the gateway address.
        assertEquals("localhost:" + port, body(md5Client(address).requestApp("/demo/p", "{}", "provider-url")).get("host").asText());
        GatewayConfig.setIgnoreProviderURL(true);
        assertEquals("127.0.0.1:" + port, body(md5Client(address).requestApp("/demo/p", "{}", "provider-url")).get("host").asText());
    }

    @Test
    void debugUrlReplacesTheGatewayForItsPath() throws Exception {
        // The debug URL replaces the unreachable gateway for this one path; removing it in finally
        // keeps the static registration from reaching other tests.
        OpenHttpClient.addDebugURL("/demo/debugged", address + "/debug/target");
        try {
            assertEquals("/debug/target", body(md5Client("http://gateway.invalid").requestPublic("/demo/debugged", "{}")).get("path").asText());
        } finally {
            OpenHttpClient.removeDebugURL("/demo/debugged");
        }
    }

    @Test
    void selfSignedHttpsGatewayNeedsSslConfig() throws Exception {
        // The same settings are served over https from the test PKCS12 keystore.
        HttpServer https = GatewayStub.start(0, "../stubs/gateway/gateway.json", "src/test/resources/gateway.p12", "changeit");
        String httpsAddress = "https://localhost:" + https.getAddress().getPort();
        try {
            // With default trust the call is expected to fail, and turning on https requests alone
            // still fails; only once the keystore is also set as trust store does the call go
            // through.
            assertThrows(OpenApiClientException.class, () -> md5Client(httpsAddress).requestPublic("/demo/tls", "{}"));
            SSLConfig.setOpenHttpsRequest(true);
            assertThrows(OpenApiClientException.class, () -> md5Client(httpsAddress).requestPublic("/demo/tls", "{}"));
            SSLConfig.setTrustStore("src/test/resources/gateway.p12", "changeit");
            assertEquals("/demo/tls", body(md5Client(httpsAddress).requestApp("/demo/tls", "{}", "provider-a")).get("path").asText());
        } finally {
            https.stop(0);
        }
    }

    @Test
    void callersOwnEncipherStrategySignsTheRequests() throws Exception {
        // Counts getSign calls on a strategy the caller supplies, which otherwise signs as the
        // default strategy does.
        AtomicInteger signs = new AtomicInteger();
        DefaultEncipherStrategyImpl own = new DefaultEncipherStrategyImpl() {
            @Override
            public String getSign(String text) {
                signs.incrementAndGet();
                return super.getSign(text);
            }
        };
        own.setSignAlgorithm(SignAlgorithm.SHA256);
        // Passing the strategy to the constructor makes the client sign with it; the one
        // requestPublic call is expected to sign exactly once.
        OpenApiClient client = new OpenApiClient("app-sha256", "sha256-sign-key", null, own).setGatewayAddress(address);
        assertEquals("/demo/own", body(client.requestPublic("/demo/own", "{}")).get("path").asText());
        assertEquals(1, signs.get());
    }
}
