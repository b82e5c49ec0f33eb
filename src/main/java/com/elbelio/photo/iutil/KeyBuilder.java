/*
 * Builds tokens by hashing a fixed prefix followed by the given strings in order, and can remove
 * characters 10 through 19 from a token.
 */
package com.elbelio.photo.iutil;

public class KeyBuilder {
    private static String encodedKey = "VyODgyMjMzHuAZGlmZmMDkdOG=";

    /**
     * 将固定前缀与各参数依次拼接后取哈希
     *
     * @param keys 拼接的参数
     * @return 哈希结果
     */
    public static String buildToken(String... keys) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(encodedKey);
        for (String key : keys) {
            stringBuffer.append(key);
        }
        return HashUtil.hash(stringBuffer.toString());
    }

    public static String removeSegment(String token) {
        if (token.length() < 20) {
            return token;
        }
        // A 32-character token becomes its first 10 characters plus its last 12, which is 22
        // characters; a 20-character token becomes 10 characters.
        return token.substring(0, 10) + token.substring(20);
    }
}
