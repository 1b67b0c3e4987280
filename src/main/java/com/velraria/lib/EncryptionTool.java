/*
 * Hashing helpers: raw MD5 of bytes, MD5 of a string's UTF-8 bytes as lowercase hex, and a request
 * signature made by sorting the parameters, joining them and appending CommConfig.ACCESS_SECRET
 * before taking that hex MD5.
 */
package com.velraria.lib;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class EncryptionTool {

    /**
     * MD5摘要（16字节）
     */
    public static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected in practice; it
            // is rethrown unchecked so callers need no try.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 字符串UTF-8字节的MD5，小写十六进制
     */
    public static String md5String(String text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : md5(text.getBytes(StandardCharsets.UTF_8))) {
            // %02x treats the signed byte as unsigned and keeps the leading zero, so byte -1 gives
            // "ff" and 10 gives "0a"; the result is always 32 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * 签名：参数按key排序，key=value以&连接，后接ACCESS_SECRET，取MD5
     */
    public static String generateSignature(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        // TreeMap orders keys by natural String order, so {ts=5, a=1} becomes "a=1&ts=5"; a null
        // value is appended as "null", and an empty map hashes the secret alone.
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return md5String(sb.append(CommConfig.ACCESS_SECRET).toString());
    }
}
