package com.tellatra.fitness.coach.utils;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

public class VideoUtil {

    /**
     * A frame of the video as a thumbnail of the given kind (MediaStore.Video.Thumbnails
     * MINI_KIND or MICRO_KIND), cut to width x height; null when no frame can be read.
     */
    public static Bitmap getVideoThumbnail(String path, int width, int height, int kind) {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, kind);
        if (bitmap == null) {
            return null;
        }
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }
}
