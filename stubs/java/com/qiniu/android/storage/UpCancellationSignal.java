package com.qiniu.android.storage;

/**
 * Stand-in for Qiniu's upload SDK: asked while the file is sent; true stops the upload.
 */
public interface UpCancellationSignal {

    boolean isCancelled();
}
