package com.umeng.socialize.media;

import android.content.Context;

/**
 * Stand-in for UMeng's share SDK: the picture of a share. The stand-in sends nothing, so the
 * picture is not kept.
 */
public class UMImage {

    public UMImage(Context context, int resId) {
    }
}
