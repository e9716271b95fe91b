/*
 * put builds a multipart form and OkHttp sends it off the main thread. Each outcome (success, HTTP
 * error, network failure or cancellation) becomes one ResponseInfo that finish posts to the main
 * thread, and progress is counted inside the file part as OkHttp writes it.
 */
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Stand-in for Qiniu's upload SDK (the served one finds its upload host through Qiniu's cloud or
 * a public DNS server, neither reachable here). It does Qiniu's form upload itself: a multipart
 * POST of token, key and file to the upload host over plain HTTP, so the JVM's proxy setting can
 * carry it to the stand-in server. Progress and completion arrive on the main thread.
 */
public class UploadManager {

    static final String UPLOAD_URL = "http://upload.qiniup.com/";
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void put(File file, String key, String token, UpCompletionHandler completion, UploadOptions options) {
        // Every file goes through this single form POST whatever its size, unlike Qiniu's SDK,
        // which switches to chunked resumable upload above its size threshold.
        upload(file.getName(), RequestBody.create(type(options), file), key, token, completion, options);
    }

    public void put(byte[] data, String key, String token, UpCompletionHandler completion, UploadOptions options) {
        upload(key == null ? "file" : key, RequestBody.create(type(options), data), key, token, completion, options);
    }

    private static MediaType type(UploadOptions options) {
        String mime = options == null ? null : options.mimeType;
        return MediaType.parse(mime == null ? "application/octet-stream" : mime);
    }

    private void upload(String fileName, RequestBody data, final String key, String token,
                        final UpCompletionHandler completion, final UploadOptions options) {
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("token", token);
        if (key != null) {
            form.addFormDataPart("key", key);
        }
        if (options != null && options.params != null) {
            for (Map.Entry<String, String> e : options.params.entrySet()) {
                form.addFormDataPart(e.getKey(), e.getValue());
            }
        }
        form.addFormDataPart("file", fileName, new ProgressBody(data, key, options));
        CLIENT.newCall(new Request.Builder().url(UPLOAD_URL).post(form.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                boolean cancelled = options != null && options.cancellationSignal != null
                        && options.cancellationSignal.isCancelled();
                // The code is -2 only if the cancellation signal reports true when OkHttp gives
                // up, as after ProgressBody throws "cancelled by user"; any other failure is -1.
                finish(key, new ResponseInfo(cancelled ? -2 : -1, String.valueOf(e.getMessage())), null, completion);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject json = null;
                try {
                    json = new JSONObject(response.body().string());
                } catch (JSONException ignored) {
                }
                String error = response.code() == 200 ? null
                        : json == null ? response.message() : json.optString("error", response.message());
                finish(key, new ResponseInfo(response.code(), error), json, completion);
            }
        });
    }

    private void finish(final String key, final ResponseInfo info, final JSONObject json,
                        final UpCompletionHandler completion) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                completion.complete(key, info, json);
            }
        });
    }

    /**
     * The file part, reporting how much of it is sent and stopping when the upload is cancelled.
     */
    private class ProgressBody extends RequestBody {

        private final RequestBody delegate;
        private final String key;
        private final UploadOptions options;

        ProgressBody(RequestBody delegate, String key, UploadOptions options) {
            this.delegate = delegate;
            this.key = key;
            this.options = options;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                private long sent;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    if (options != null && options.cancellationSignal != null
                            && options.cancellationSignal.isCancelled()) {
                        throw new IOException("cancelled by user");
                    }
                    super.write(source, byteCount);
                    sent += byteCount;
                    if (options != null && options.progressHandler != null && total > 0) {
                        final double percent = (double) sent / total;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                options.progressHandler.progress(key, percent);
                            }
                        });
                    }
                }
            });
            delegate.writeTo(counting);
            counting.flush();
        }
    }
}
