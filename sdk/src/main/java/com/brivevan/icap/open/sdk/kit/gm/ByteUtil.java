/*
 * Converts between bytes and hex text, concatenates arrays and writes big integers as fixed
 * 32-byte values for the SM2 code.
 */
package com.brivevan.icap.open.sdk.kit.gm;

import java.math.BigInteger;

/**
 * 字节工具
 */
public class ByteUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * 字节数组转十六进制（大写）
     */
    public static String byteToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xF undoes sign extension: byte 0xA7 shifts to -6, and -6 & 0xF is 10,
            // giving 'A'.
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            chars[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(chars);
    }

    /**
     * 十六进制（大小写均可）转字节数组
     */
    public static byte[] hexToByte(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("十六进制字符串长度须为偶数");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair parses to 0..255 and the cast wraps, so "ff" becomes -1; non-hex
            // characters throw NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * 依次拼接字节数组
     */
    public static byte[] combineBytes(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, result, offset, part.length);
            offset += part.length;
        }
        return result;
    }

    /**
     * 大整数转32字节无符号大端数组
     */
    public static byte[] bigIntegerToByteArray(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] result = new byte[32];
        int copy = Math.min(bytes.length, 32);
        // toByteArray adds a leading zero byte when the top bit is set, giving 33 bytes; copying
        // the last 32 drops it, and shorter values are left-padded with zeros.
        System.arraycopy(bytes, bytes.length - copy, result, 32 - copy, copy);
        return result;
    }
}
