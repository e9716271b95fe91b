package cn.finalteam.galleryfinal;

import android.content.Intent;

import cn.finalteam.galleryfinal.model.PhotoInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the GalleryFinal photo picker (not served by any reachable registry). It hands on
 * to the platform's picker and camera through {@link PickPhotoActivity} and gives the picked
 * file's path to the callback.
 */
public class GalleryFinal {

    static final String EXTRA_CAMERA = "camera";

    private static CoreConfig coreConfig;
    private static int requestCode;
    private static OnHanlderResultCallback callback;

    public interface OnHanlderResultCallback {

        void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList);

        void onHanlderFailure(int requestCode, String errorMsg);
    }

    public static void init(CoreConfig config) {
        coreConfig = config;
    }

    public static void openGallerySingle(int requestCode, FunctionConfig config, OnHanlderResultCallback callback) {
        open(requestCode, false, callback);
    }

    public static void openCamera(int requestCode, FunctionConfig config, OnHanlderResultCallback callback) {
        open(requestCode, true, callback);
    }

    private static void open(int code, boolean camera, OnHanlderResultCallback resultCallback) {
        requestCode = code;
        callback = resultCallback;
        coreConfig.context.startActivity(new Intent(coreConfig.context, PickPhotoActivity.class)
                .putExtra(EXTRA_CAMERA, camera)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Gives the picked file's path, or the error when path is null, to the waiting callback.
     */
    static void deliver(String path, String error) {
        OnHanlderResultCallback resultCallback = callback;
        callback = null;
        if (resultCallback == null) {
            return;
        }
        if (path == null) {
            resultCallback.onHanlderFailure(requestCode, error);
        } else {
            List<PhotoInfo> list = new ArrayList<>();
            list.add(new PhotoInfo(path));
            resultCallback.onHanlderSuccess(requestCode, list);
        }
    }
}
