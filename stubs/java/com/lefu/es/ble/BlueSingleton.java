package com.lefu.es.ble;

import android.app.Activity;
import android.content.ServiceConnection;
import android.os.Handler;

/**
 * Stand-in for the Lefu scale SDK (a device maker's SDK, not served anywhere reachable). No scale
 * is reachable here: a scan finds nothing and reports its end to the handler at once (what 0),
 * as the SDK does when its scan time runs out.
 */
public class BlueSingleton {

    private static BlueSingleton instance;
    private Handler handler;
    private boolean mScanning;
    private boolean mConnected;

    public static synchronized BlueSingleton getInstance(Handler handler) {
        if (instance == null) {
            instance = new BlueSingleton();
        }
        instance.handler = handler;
        return instance;
    }

    public boolean getmScanning() {
        return mScanning;
    }

    public void scanLeDevice(boolean enable, Activity activity, ServiceConnection connection) {
        mScanning = false;
        if (enable && handler != null) {
            handler.sendEmptyMessage(0);
        }
    }

    public boolean getmConnected() {
        return mConnected;
    }

    public void setmConnected(boolean connected) {
        mConnected = connected;
    }
}
