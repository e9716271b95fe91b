/*
 * Sets up app-wide services when the process starts and hands out storage folders. onCreate
 * configures the GalleryFinal image picker, starts social sharing, turns off debug logging and
 * creates one BLEManager, which activities reach through getBleManager. getStoragePath builds
 * folders below a brand home folder, and getStorageHomePath picks that home on external storage or
 * in internal storage, creating each missing level with mkdirs.
 */
package com.tellatra.fitness.coach;

import android.app.Application;
import android.os.Environment;

import cn.finalteam.galleryfinal.CoreConfig;
import cn.finalteam.galleryfinal.FunctionConfig;
import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.ThemeConfig;

import com.teltetia.blecontrol.BLEManager;
import com.tellatra.fitness.coach.utils.GlideImageLoader;
import com.lorrorix.umengsocialize.UMSocial;

import java.io.File;

import x.y.z.manager.LogManager;

/**
 * Global application
 *
 */
public class AppContext extends Application {
    /**
     * storage
     */
    public static final String BRAND_NAME = "Fit-Coach";

    public static final String DIR_DATA = "Data";

    public static final String DIR_TEMP = "Temp";

    public static final String DIR_FILE = "File";

    public static final String DIR_IMAGE = "Image";

    private BLEManager bleManager;

    @Override
    public void onCreate() {
        super.onCreate();

        init();

        UMSocial.initPlatform();

        LogManager.setDebug(false);

        // The single BLEManager lives for the process; since Application.onCreate runs before any
        // activity is created, callers such as ScanDevice find it already set.
        bleManager = new BLEManager(this);

    }

    public BLEManager getBleManager() {
        return bleManager;
    }


    private void init() {

        FunctionConfig functionConfig = new FunctionConfig.Builder()
                .setEnableCamera(true)
                .setEnableEdit(true)
                .setEnableCrop(true)
                .setEnableRotate(true)
                .setCropSquare(true)
                .setEnablePreview(true)
                .build();

        ThemeConfig theme = new ThemeConfig.Builder()
                .setTitleBarBgColor(getResources().getColor(R.color.colorPrimary))
                .build();

        // The loader, the theme with the primary title bar color and the camera, edit, crop,
        // rotate, square crop and preview options are combined into one CoreConfig for the picker.
        CoreConfig coreConfig = new CoreConfig.Builder(this, new GlideImageLoader(), theme)
                .setFunctionConfig(functionConfig).build();

        GalleryFinal.init(coreConfig);
    }

    /**
     * get storage path
     */
    public File getStoragePath(String dirName) {

        // Example: with external storage mounted, dirName "Image" resolves to <external
        // root>/Fit-Coach/Image, and the home folder is created first by getStorageHomePath.
        File dir = new File(getStorageHomePath() + File.separator + dirName);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir;
    }

    private File getExternalStoragePath() {

        File dir = null;

        // Any state other than MEDIA_MOUNTED, such as read-only or removed media, falls back to
        // the app's internal files directory.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
            );

            if (!dir.exists()) {
                dir.mkdirs();
            }
        } else {
            dir = getFilesDir();
        }

        return dir;
    }

    /**
     * get app home storage path
     */
    public File getStorageHomePath() {

        File dir = new File(getExternalStoragePath().getAbsolutePath() + File.separator + BRAND_NAME);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir;
    }


}
