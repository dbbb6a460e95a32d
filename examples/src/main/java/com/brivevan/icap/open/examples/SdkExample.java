/*
 * Runs a demo against a gateway: a user logs in through a proxy that OpenApiFactory builds for
 * InternalUserApi. An OpenApiClient then makes an app call, a user call and a form upload, and
 * each result is printed. The login has to come first, because its user token is passed to the
 * user call.
 */
package com.brivevan.icap.open.examples;

import com.brivevan.icap.open.sdk.auth.InternalUserApi;
import com.brivevan.icap.open.sdk.auth.vo.LoginVO;
import com.brivevan.icap.open.sdk.client.FormData;
import com.brivevan.icap.open.sdk.client.OpenApiClient;
import com.brivevan.icap.open.sdk.client.OpenApiFactory;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * SDK示例：登录用户，以应用令牌、用户令牌调用接口，并上传表单。
 * 参数：网关地址（默认http://127.0.0.1:8080，如README启动的网关替身）
 */
public class SdkExample {

    public static void main(String[] args) {
        // A first argument replaces the default gateway address; with no arguments the local
        // default is used.
        String gateway = args.length > 0 ? args[0] : "http://127.0.0.1:8080";

        LoginVO login = new OpenApiFactory("app-md5", "md5-sign-key").setGatewayAddress(gateway)
                .create(InternalUserApi.class).login("alice", "alice-password");
        System.out.println("login: userId=" + login.getUserId() + ", userToken=" + login.getUserToken());

        // The client uses the same app id and key as the factory, so both reach the same gateway
        // as the same app.
        OpenApiClient client = new OpenApiClient("app-md5", "md5-sign-key").setGatewayAddress(gateway);
        System.out.println("app call: " + client.requestApp("/icap/market/v1.0/order/query",
                Collections.singletonMap("orderId", "BSK2018080100000001"), "provider-a"));
        System.out.println("user call: " + client.requestUser("/icap/market/v1.0/user/profile", "{}",
                "provider-a", login.getUserToken()));

        // The form has a text field and a file part whose content is UTF-8 bytes.
        FormData form = new FormData().add("title", "invoice")
                .add("file", new FormData.FilePart().setFileName("invoice.txt")
                        .setFileContent("invoice 2026-12".getBytes(StandardCharsets.UTF_8)));
        System.out.println("form upload: " + client.requestForm("/icap/market/v1.0/file/upload", "provider-a", null, form, null));
    }
}
