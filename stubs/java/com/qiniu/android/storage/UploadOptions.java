package com.qiniu.android.storage;

import java.util.Map;

/**
 * Stand-in for Qiniu's upload SDK: extra form fields, the file's mime type, and the progress and
 * cancellation hooks; each may be null. checkCrc is taken and not used: the stand-in server
 * checks no CRC.
 */
public class UploadOptions {

    final Map<String, String> params;
    final String mimeType;
    final UpProgressHandler progressHandler;
    final UpCancellationSignal cancellationSignal;

    public UploadOptions(Map<String, String> params, String mimeType, boolean checkCrc,
                         UpProgressHandler progressHandler, UpCancellationSignal cancellationSignal) {
        this.params = params;
        this.mimeType = mimeType;
        this.progressHandler = progressHandler;
        this.cancellationSignal = cancellationSignal;
    }
}
