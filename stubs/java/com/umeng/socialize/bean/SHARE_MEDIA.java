package com.umeng.socialize.bean;

/**
 * Stand-in for UMeng's share SDK (not served by any reachable registry): the platforms the app
 * names.
 */
public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, SINA, QQ, QZONE, EMAIL, SMS
}
