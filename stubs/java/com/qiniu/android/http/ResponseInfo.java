package com.qiniu.android.http;

/**
 * Stand-in for Qiniu's upload SDK (the served one cannot reach an upload host here): the outcome
 * of an upload. statusCode is the HTTP status, -1 for a network error, -2 for a cancelled upload.
 */
public class ResponseInfo {

    public final int statusCode;
    public final String error;

    public ResponseInfo(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }

    public boolean isOK() {
        return statusCode == 200 && error == null;
    }

    @Override
    public String toString() {
        return "ResponseInfo{statusCode=" + statusCode + ", error='" + error + "'}";
    }
}
