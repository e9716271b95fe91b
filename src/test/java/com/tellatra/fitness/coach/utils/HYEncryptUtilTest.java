package com.tellatra.fitness.coach.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HYEncryptUtilTest {

    @Test
    public void uploadKeyIsLowerCaseMd5OfUserIdAndMillis() {
        // PosturePhotoAddActivity and EditActionEditCategoryDetailActivity: user "42" at millis 123
        // hashes "42123".
        assertEquals("72cfa54adabf75a36f18185567aa8ea1", HYEncryptUtil.MD5StrLower32("42" + 123L));
        // Leading zero bytes keep their digits: always 32 of them.
        assertEquals("001e2da5ac8f26d0a05508e98723aa49", HYEncryptUtil.MD5StrLower32("42" + 1500000000188L));
        // The cache name of ImageShowerActivity is the middle 16 of them.
        assertEquals("ac8f26d0a05508e9", EncryptManager.MD5StrLower16("421500000000188"));
    }
}
