package com.tellatra.fitness.coach.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes used to name uploaded files.
 */
public class HYEncryptUtil {

    /**
     * MD5 of the UTF-8 text as 32 lower-case hex digits, e.g. "42123" gives the key of user "42"
     * uploading at millis 123.
     */
    public static String MD5StrLower32(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
