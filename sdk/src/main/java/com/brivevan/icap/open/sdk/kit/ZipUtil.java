/*
 * Decompresses GZIP data into UTF-8 text, taking either raw bytes or a string that holds the bytes
 * as Base64 or as ISO-8859-1 characters.
 */
package com.brivevan.icap.open.sdk.kit;

import com.brivevan.icap.open.sdk.exception.OpenApiClientException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

/**
 * 报文解压缩工具（GZIP）
 */
public class ZipUtil {

    /**
     * 解压缩文本
     * @param text   压缩数据，base64为true时为Base64文本，否则为ISO-8859-1字节文本
     * @param base64 是否Base64编码
     * @return 解压后的UTF-8文本
     */
    public static String decompress(String text, boolean base64) {
        // ISO-8859-1 maps each char from 0 to 255 to one byte, so binary data carried in a Java
        // string converts back unchanged.
        return decompress(base64 ? Base64.getDecoder().decode(text) : text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * 解压缩字节，返回UTF-8文本
     */
    public static String decompress(byte[] data) {
        // The GZIP header is read on construction, so empty or non-GZIP input fails here as an
        // IOException and is wrapped.
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new OpenApiClientException("解压缩失败", e);
        }
    }
}
