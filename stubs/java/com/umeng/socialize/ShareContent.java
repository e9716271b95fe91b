package com.umeng.socialize;

import com.umeng.socialize.media.UMImage;

/**
 * Stand-in for UMeng's share SDK: what a share carries.
 */
public class ShareContent {

    public String mTitle;
    public String mTargetUrl;
    public String mText;
    public UMImage mMedia;
}
