package com.tellatra.fitness.coach.utils;

/**
 * Short hashes used to name cached files.
 */
public class EncryptManager {

    /**
     * The middle 16 of the 32 lower-case hex digits of the MD5.
     */
    public static String MD5StrLower16(String text) {
        return HYEncryptUtil.MD5StrLower32(text).substring(8, 24);
    }
}
