/*
 * Turns a string into Base64 ciphertext in one call, building a new Cipher each time, so
 * concurrent callers share no cipher state.
 */
package com.elbelio.photo.iutil;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 文件夹名、记事内容上传前的加密。
 * 算法：AES/ECB/PKCS5Padding，密钥为 KEY 的 UTF-8 字节（16字节，"Vt7qLm2XpR9cW4sN"），
 * 明文取 UTF-8 字节，密文以 Base64 NO_WRAP 输出；服务端用同一密钥解密。
 */
public class EncryptUtils {

    private static final String KEY = "Vt7qLm2XpR9cW4sN";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            // A null text throws from getBytes and the catch wraps it in IllegalStateException; an
            // empty string still yields one full padded 16-byte block, 24 Base64 characters.
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            // 固定的算法和密钥，不会出错
            throw new IllegalStateException(e);
        }
    }
}
