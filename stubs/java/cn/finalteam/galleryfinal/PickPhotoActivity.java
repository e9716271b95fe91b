/*
 * An invisible screen between GalleryFinal.open and GalleryFinal.deliver. Each way through it
 * except a state restore ends in one deliver call and then finish, so the stored callback is used
 * and cleared once per request.
 */
package cn.finalteam.galleryfinal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the GalleryFinal photo picker: an invisible screen that starts the platform's
 * picker or camera and hands the picked file's path back to {@link GalleryFinal}. A picked
 * content Uri is copied into the cache, so the callback always gets a file path.
 */
public class PickPhotoActivity extends Activity {

    private static final String STATE_FILE = "file";
    private File cameraFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            cameraFile = (File) savedInstanceState.getSerializable(STATE_FILE);
            return;
        }
        Intent intent;
        if (getIntent().getBooleanExtra(GalleryFinal.EXTRA_CAMERA, false)) {
            File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
            cameraFile = new File(dir, System.currentTimeMillis() + ".jpg");
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
        try {
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            GalleryFinal.deliver(null, "没有可用的相册或相机");
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_FILE, cameraFile);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String path = null;
        if (resultCode == RESULT_OK) {
            if (cameraFile != null) {
                // A capture file that is missing or empty has length 0, and that counts as the
                // "读取图片失败" failure rather than a path.
                path = cameraFile.length() > 0 ? cameraFile.getPath() : null;
            } else if (data != null && data.getData() != null) {
                path = copy(data.getData());
            }
        }
        GalleryFinal.deliver(path, resultCode == RESULT_OK ? "读取图片失败" : "已取消");
        finish();
    }

    private String copy(Uri uri) {
        File file = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getContentResolver().openInputStream(uri);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return file.getPath();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }
}
