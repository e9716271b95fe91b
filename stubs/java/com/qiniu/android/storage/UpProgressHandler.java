package com.qiniu.android.storage;

/**
 * Stand-in for Qiniu's upload SDK: the share sent so far, 0.0 to 1.0, on the main thread.
 */
public interface UpProgressHandler {

    void progress(String key, double percent);
}
