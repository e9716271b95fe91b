package com.tellatra.fitness.coach.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks, takes, crops and shrinks pictures. The results come back to the activity's
 * onActivityResult under fixed request codes: 1 gallery, 2 camera, 3 crop.
 */
public class HYImageUtil {

    private static final int REQ_GALLERY = 1;
    private static final int REQ_CAMERA = 2;
    private static final int REQ_CROP = 3;

    /**
     * Compressed pictures keep at most this many pixels.
     */
    private static final int MAX_PIXELS = 1280 * 1280;

    /**
     * The picked picture comes back as the result's Uri, see getUri; file is where the caller
     * will put it.
     */
    public static void chooseFromGallery(Activity activity, File file) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQ_GALLERY);
    }

    /**
     * The camera writes the photo into file.
     */
    public static void takePicture(Activity activity, File file) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        activity.startActivityForResult(intent, REQ_CAMERA);
    }

    public static Uri getUri(Activity activity, Intent data) {
        return data == null ? null : data.getData();
    }

    /**
     * Square crop of src, scaled to width x height and written as JPEG into out.
     */
    public static void cropImageUri(Activity activity, Uri src, File out, int width, int height) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(src, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        activity.startActivityForResult(intent, REQ_CROP);
    }

    /**
     * Writes src into dest as JPEG, shrunk to at most MAX_PIXELS; src may be dest itself. A
     * picture that cannot be read leaves dest as it was.
     */
    public static void compressImageFile(Context context, Uri src, File dest) {
        Bitmap bitmap = createImageThumbnail(context, src, -1, MAX_PIXELS);
        if (bitmap == null) {
            return;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    /**
     * Decodes uri at the largest power-of-two reduction that keeps the shorter side at least
     * minSideLength and the picture within maxNumOfPixels; -1 leaves either bound out. Null when
     * the picture cannot be read.
     */
    public static Bitmap createImageThumbnail(Context context, Uri uri, int minSideLength, int maxNumOfPixels) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(context, uri, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while ((maxNumOfPixels > 0 && (long) (options.outWidth / sample) * (options.outHeight / sample) > maxNumOfPixels)
                || (minSideLength > 0 && Math.min(options.outWidth, options.outHeight) / (sample * 2) >= minSideLength)) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return decode(context, uri, options);
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
