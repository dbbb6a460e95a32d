// Stand-in for the open platform's gateway, not the real gateway (see README.md).
package com.brivevan.icap.open.stub.gateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the open platform's gateway (not the real gateway), for the apps, provider apps and users named
 * in its settings file. It checks each request's signature, decrypts and encrypts bodies, hands out and checks
 * access tokens ({@code accessToken/getByApp}, {@code getByUserToken}, {@code validate}), logs users in
 * ({@code user/login}) and, for any other path, plays the provider app: it echoes what it received, asynchronously,
 * as a download or zipped when the path's last segment is {@code async}, {@code pending}, {@code download},
 * {@code download-des} or {@code zip}. Usage: {@code GatewayStub <port> <settings.json> [<keystore.p12> <password>]}.
 */
public class GatewayStub {

    static final String TOKEN_INVALID = "100100000030";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final JsonNode apps;
    private final JsonNode users;
    private final Map<String, ObjectNode> tokens = new ConcurrentHashMap<>();
    private final Map<String, JsonNode> userTokens = new ConcurrentHashMap<>();
    private final Map<String, String> downloads = new ConcurrentHashMap<>();
    private String scheme = "http";
    private int port;

    private GatewayStub(JsonNode settings) {
        this.apps = settings.path("apps");
        this.users = settings.path("users");
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null);
        System.out.println("Gateway stand-in listening on port " + server.getAddress().getPort());
    }

    /**
     * Starts the stand-in; it serves https when a PKCS12 keystore is given.
     */
    public static HttpServer start(int port, String settingsFile, String keystore, String password) throws Exception {
        GatewayStub stub = new GatewayStub(JSON.readTree(new File(settingsFile)));
        HttpServer server;
        if (keystore == null) {
            server = HttpServer.create(new InetSocketAddress(port), 0);
        } else {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                store.load(in, password.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(store, password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
            server = https;
            stub.scheme = "https";
        }
        stub.port = server.getAddress().getPort();
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/download/")) {
                String content = downloads.get(path.substring("/download/".length()));
                send(exchange, content == null ? 404 : 200, content == null ? "not found" : content);
            } else {
                send(exchange, 200, answer(exchange, path));
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e));
        }
    }

    private String answer(HttpExchange exchange, String path) throws Exception {
        Map<String, String> query = new TreeMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int idx = pair.indexOf('=');
            query.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        JsonNode app = apps.get(String.valueOf(query.get("appId")));
        if (app == null) {
            return error("100100000011", "unknown app: " + query.get("appId"));
        }
        ObjectNode token = query.containsKey("accessToken") ? tokens.get(query.get("accessToken")) : null;
        if (query.containsKey("accessToken") && (token == null || System.currentTimeMillis() >= token.get("expiresAt").asLong()
                || !token.get("consumerAppId").asText().equals(query.get("appId")))) {
            return error(TOKEN_INVALID, "access token invalid or expired");
        }
        boolean sm2 = "SM2".equals(app.path("signAlgorithm").asText());
        String encryptAlgorithm = app.path("encryptAlgorithm").asText("DES");
        String encryptKey = sm2 && token != null ? token.get("randomKey").asText() : app.path("encryptKey").asText(null);
        byte[] raw = readAll(exchange.getRequestBody());
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        boolean multipart = contentType.startsWith("multipart/form-data");
        String signedBody = multipart ? "" : new String(raw, StandardCharsets.UTF_8);
        if (multipart && encryptKey != null) {
            signedBody = GatewayCrypto.encrypt(encryptAlgorithm, encryptKey, new byte[0]);
        }

        String sign = query.remove("sign");
        StringBuilder text = new StringBuilder();
        query.forEach((key, value) -> text.append(value.trim().isEmpty() ? "" : key + "=" + value + "&"));
        text.append(signedBody);
        boolean signed = sm2
                ? GatewayCrypto.sm2Verify(app.get("publicKey").asText(), text + "{}", String.valueOf(sign))
                : GatewayCrypto.digest(app.path("signAlgorithm").asText(),
                text + "{" + (token != null ? token.get("randomKey") : app.get("signKey")).asText() + "}").equalsIgnoreCase(sign);
        if (!signed) {
            return error("100100000012", "signature check failed");
        }
        String body = signedBody;
        if (!multipart && encryptKey != null) {
            try {
                body = new String(GatewayCrypto.decrypt(encryptAlgorithm, encryptKey, signedBody), StandardCharsets.UTF_8);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                return error("100100000016", "body can't be decrypted: " + e);
            }
        }

        ObjectNode response = route(exchange, path, query, token, body, multipart ? raw : null, contentType);
        String json = JSON.writeValueAsString(response);
        return encryptKey == null ? json : GatewayCrypto.encryptCompressed(encryptAlgorithm, encryptKey, json);
    }

    private ObjectNode route(HttpExchange exchange, String path, Map<String, String> query, ObjectNode token, String body,
                             byte[] multipart, String contentType) throws Exception {
        JsonNode request = multipart == null && body.trim().startsWith("{") ? JSON.readTree(body) : JSON.createObjectNode();
        String appId = query.get("appId");
        switch (path) {
            case "/accessToken/getByApp":
                return issueToken(appId, request.path("providerAppId").asText(), null);
            case "/accessToken/getByUserToken":
                JsonNode user = userTokens.get(request.path("userToken").asText());
                return user == null ? envelope("100100000014", "unknown user token", null)
                        : issueToken(appId, request.path("providerAppId").asText(), user.get("userId").asText());
            case "/accessToken/validate":
                ObjectNode validated = tokens.get(request.path("accessToken").asText());
                if (validated == null || System.currentTimeMillis() >= validated.get("expiresAt").asLong()) {
                    return envelope(TOKEN_INVALID, "access token invalid or expired", null);
                }
                JsonNode consumer = apps.get(validated.get("consumerAppId").asText());
                ObjectNode result = validated.deepCopy().put("signAlgorithm", consumer.path("signAlgorithm").asText())
                        .put("encryptAlgorithm", consumer.path("encryptAlgorithm").asText(null))
                        .put("expireTimes", (validated.get("expiresAt").asLong() - System.currentTimeMillis()) / 1000);
                result.remove("expiresAt");
                return envelope("0", "success", result);
            case "/user/login":
                JsonNode login = users.get(request.path("loginName").asText());
                if (login == null || !login.path("password").asText().equals(request.path("password").asText())) {
                    return envelope("100100000013", "wrong login name or password", null);
                }
                String userToken = UUID.randomUUID().toString().replace("-", "");
                userTokens.put(userToken, login);
                return envelope("0", "success", JSON.createObjectNode().put("userId", login.get("userId").asLong()).put("userToken", userToken));
            default:
                return provide(exchange, path, query, token, body, multipart, contentType);
        }
    }

    private ObjectNode issueToken(String consumerAppId, String providerAppId, String userId) {
        JsonNode provider = apps.get(providerAppId);
        if (provider == null) {
            return envelope("100100000015", "unknown provider app: " + providerAppId, null);
        }
        long seconds = provider.path("tokenSeconds").asLong(7200);
        String accessToken = UUID.randomUUID().toString().replace("-", "");
        ObjectNode token = JSON.createObjectNode().put("consumerAppId", consumerAppId).put("providerAppId", providerAppId)
                .put("randomKey", UUID.randomUUID().toString().replace("-", "")).put("userId", userId)
                .put("expiresAt", System.currentTimeMillis() + seconds * 1000);
        tokens.put(accessToken, token);
        return envelope("0", "success", JSON.createObjectNode().put("accessToken", accessToken)
                .put("randomKey", token.get("randomKey").asText()).put("expireTimes", seconds)
                .put("providerAppURL", provider.has("providerURL") ? provider.get("providerURL").asText().replace("{port}", String.valueOf(port)) : null));
    }

    /**
     * The provider app's part: echoes the request, or answers by the rule of the path's last segment.
     */
    private ObjectNode provide(HttpExchange exchange, String path, Map<String, String> query, ObjectNode token, String body,
                               byte[] multipart, String contentType) throws Exception {
        ObjectNode echo = JSON.createObjectNode().put("path", path).put("method", exchange.getRequestMethod())
                .put("host", exchange.getRequestHeaders().getFirst("Host")).put("requestId", query.get("requestId"))
                .put("contentType", contentType).put("body", body)
                .put("providerAppId", token == null ? null : token.get("providerAppId").asText())
                .put("user", token == null ? null : token.get("userId").asText(null));
        if (multipart != null) {
            readForm(multipart, contentType.substring(contentType.indexOf("boundary=") + 9), echo.putObject("fields"), echo.putObject("files"));
        }
        String rule = path.substring(path.lastIndexOf('/') + 1);
        ObjectNode extMap = JSON.createObjectNode();
        if (rule.equals("async") || rule.equals("pending")) {
            extMap.putObject("asynchQuery").put("apiUrl", rule.equals("async") ? path + "/result" : path)
                    .put("requestBody", body.isEmpty() ? "{}" : body).put("waitTime", 1);
            return envelope("0", "accepted", null).set("extMap", extMap);
        }
        if (rule.startsWith("download")) {
            String id = UUID.randomUUID().toString();
            downloads.put(id, JSON.writeValueAsString(envelope("0", "success", echo)));
            String url = scheme + "://" + exchange.getRequestHeaders().getFirst("Host") + "/download/" + id;
            extMap.put("downloadUrl", rule.equals("download-des") ? GatewayCrypto.encrypt("DES", "04810679", url.getBytes(StandardCharsets.UTF_8)) : url);
            return envelope("0", "success", null).set("extMap", extMap);
        }
        if (rule.equals("zip")) {
            extMap.put("contentEncoding", "zip");
            String zipped = Base64.getEncoder().encodeToString(GatewayCrypto.gzip(JSON.writeValueAsString(echo)));
            return envelope("0", "success", JSON.getNodeFactory().textNode(zipped)).set("extMap", extMap);
        }
        return envelope("0", "success", echo);
    }

    private static void readForm(byte[] raw, String boundary, ObjectNode fields, ObjectNode files) {
        String[] parts = new String(raw, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary));
        for (String part : parts) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            Matcher name = NAME.matcher(headers);
            Matcher fileName = FILE_NAME.matcher(headers);
            if (!name.find()) {
                continue;
            }
            if (fileName.find()) {
                files.putObject(name.group(1)).put("fileName", fileName.group(1)).put("size", content.length());
            } else {
                fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static ObjectNode envelope(String errorCode, String errorMsg, JsonNode body) {
        ObjectNode envelope = JSON.createObjectNode();
        envelope.putObject("head").put("errorCode", errorCode).put("errorMsg", errorMsg);
        envelope.set("body", body);
        return envelope;
    }

    private static String error(String errorCode, String errorMsg) throws IOException {
        return JSON.writeValueAsString(envelope(errorCode, errorMsg, null));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
