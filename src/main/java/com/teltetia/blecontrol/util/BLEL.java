/*
 * Static logging helper: each level method writes to Android's Log only while isDEBUG is true,
 * then always forwards the message text to one optional, process-wide listener. The listener gets
 * only the message, not the tag or level, and any Exception it throws is caught and printed rather
 * than passed to the caller.
 */
package com.teltetia.blecontrol.util;

import android.util.Log;

/**
 * 日志类
 */

public class BLEL {
    /**
     * Single shared listener; setting a new one replaces the old.
     */
    public static ILogListen iLogListen;

    public static void setILogListen(ILogListen iLogListen) {
        BLEL.iLogListen = iLogListen;
    }

    /** log listen 获取log回调接口 */
    public interface ILogListen{
        /** 在此方法中接收log */
        void onLogUpData(String log);
    }

    /** 是否输出到系统log */
    public static boolean isDEBUG = true;

    /**
     * Does nothing when no listener is set.
     */
    private static void printf(String str){
        try {
            if (iLogListen != null) {
                iLogListen.onLogUpData(str);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static final void e(String tag, String msg) {
        if (isDEBUG) Log.e(tag, msg);
        // Forwarded even when isDEBUG is false.
        printf(msg);
    }

    public static final void v(String tag, String msg) {
        if (isDEBUG) Log.v(tag, msg);
        printf(msg);
    }

    public static final void d(String tag, String msg) {
        if (isDEBUG) Log.d(tag, msg);
        printf(msg);
    }

    public static final void w(String tag, String msg) {
        if (isDEBUG) Log.w(tag, msg);
        printf(msg);
    }

    public static final void i(String tag, String msg) {
        if (isDEBUG) Log.i(tag, msg);
        printf(msg);
    }

    public static final void wtf(String tag, String msg) {
        if (isDEBUG) Log.wtf(tag, msg);
        printf(msg);
    }


}
