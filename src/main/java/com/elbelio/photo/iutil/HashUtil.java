/*
 * Returns the 32-character lowercase hex MD5 of a string's UTF-8 bytes, building the digest fresh
 * on each call.
 */
package com.elbelio.photo.iutil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要工具：字符串UTF-8字节的MD5，小写十六进制
 */
public class HashUtil {

    public static String hash(String text) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // b & 0xff gives an int in 0..255, so byte -1 prints as "ff"; 16 digest bytes make
                // 32 characters.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 每个平台都有
            throw new IllegalStateException(e);
        }
    }
}
