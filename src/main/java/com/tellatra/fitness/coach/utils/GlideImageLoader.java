/*
 * Implements GalleryFinal's ImageLoader so that its picker draws local photos with Glide.
 */
package com.tellatra.fitness.coach.utils;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;

import cn.finalteam.galleryfinal.ImageLoader;
import cn.finalteam.galleryfinal.widget.GFImageView;

import java.io.File;

/**
 * Shows the photos of GalleryFinal's picker with Glide.
 */
public class GlideImageLoader implements ImageLoader {

    @Override
    public void displayImage(Activity activity, String path, GFImageView imageView, Drawable defaultDrawable,
                             int width, int height) {
        // The path is loaded as a local file; the default drawable serves as both placeholder and
        // error image, and override sizes the decode to the requested width and height.
        Glide.with(activity)
                .load(new File(path))
                .placeholder(defaultDrawable)
                .error(defaultDrawable)
                .override(width, height)
                .into(imageView);
    }
}
