package com.umeng.socialize;

/**
 * Stand-in for UMeng's share SDK. The stand-in reaches no platform, so the app keys are taken
 * and not used.
 */
public class PlatformConfig {

    public static void setWeixin(String appId, String appSecret) {
    }

    public static void setSinaWeibo(String appKey, String appSecret) {
    }

    public static void setQQZone(String appId, String appKey) {
    }
}
