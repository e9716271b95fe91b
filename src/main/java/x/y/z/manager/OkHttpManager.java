/*
 * Builds one HTTP request per instance. The fluent setters store domain, path, tag and parameters,
 * and get or post turns them into an OkHttp request on the client made in the constructor. enqueue
 * sends the request on OkHttp's threads, and both outcomes pass through deliver, which wraps the
 * body in a Result and calls the Callback. The cookie jar of every instance reads and writes the
 * same default preferences, so all instances share one login session. Parameters stay in the
 * instance after sending, so a second get or post on it sends them again.
 */
package x.y.z.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 请求构建: domain + "/" + path, 参数用 put; GET 参数在 query 中, POST 为表单, 含 File 时为 multipart.
 * 回调在主线程. 服务器只凭 session cookie 认出教练, 所以 cookie 存在默认 SharedPreferences 中.
 */
public class OkHttpManager {
    /**
     * Shared base client. newBuilder in the constructor gives each instance a client that shares
     * this client's connection pool and threads.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    /**
     * Key prefix for the stored cookies: one string set per host.
     */
    private static final String KEY_COOKIES = "COOKIES_";

    /**
     * Always the application context, because newInstance is the only way to create an instance.
     */
    private Context mContext;
    private OkHttpClient mClient;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * domain must be an absolute http or https URL before get or post runs. HttpUrl.parse returns
     * null for anything else, and Request.Builder.url rejects it.
     */
    private String mDomain = "";
    /**
     * Log tag for this instance and for every Result it delivers.
     */
    private String mTag = "";
    private String mPath = "";
    /**
     * Insertion order is kept, so query and form fields go out in put order. Putting a key again
     * replaces its value but keeps its first position.
     */
    private Map<String, Object> mParams = new LinkedHashMap<>();

    /**
     * Both methods run on the main thread; an exception they throw is logged by deliver and goes
     * no further.
     */
    public interface Callback {
        void success(Result result) throws Exception;

        void failure(Result result) throws Exception;
    }

    /**
     * Body text of one response: null after a network failure or a failed read. Otherwise it holds
     * the text, even for a non-2xx status, which goes to failure.
     */
    public static class Result {
        private Context mContext;
        private String mTag;
        private String mBody;

        private Result(Context context, String tag, String body) {
            mContext = context;
            mTag = tag;
            mBody = body;
        }

        /**
         * 返回内容不是 JSON 对象时为 null; log 为 true 时打印返回内容
         */
        public JSONObject jsonObject(boolean log) {
            if (log) {
                // String.valueOf logs a null body as the text null instead of passing null to Log.
                LogManager.d(mTag, String.valueOf(mBody));
            }
            try {
                return new JSONObject(mBody);
            } catch (Exception e) {
                return null;
            }
        }

        public boolean hasNetwork() {
            return UrlManager.netCheck(mContext);
        }
    }

    public static OkHttpManager newInstance(Context context) {
        // Keeps the application context, so a request that outlives an activity holds no reference
        // to that activity.
        return new OkHttpManager(context.getApplicationContext());
    }

    private OkHttpManager(Context context) {
        mContext = context;
        mClient = CLIENT.newBuilder().cookieJar(new PreferencesCookieJar(context)).build();
    }

    public OkHttpManager domain(String domain) {
        mDomain = domain;
        return this;
    }

    public OkHttpManager tag(String tag) {
        mTag = tag;
        return this;
    }

    public OkHttpManager path(String path) {
        mPath = path;
        return this;
    }

    public OkHttpManager action(String action) {
        // Stored as an ordinary parameter, so a later put("action", ...) replaces it.
        return put("action", action);
    }

    /**
     * 值为 null 的参数不发送
     */
    public OkHttpManager put(String key, Object value) {
        mParams.put(key, value);
        return this;
    }

    public boolean hasNetwork() {
        return UrlManager.netCheck(mContext);
    }

    public Call get(Callback callback) {
        // Values become text with String.valueOf, so a File would be sent as its path.
        HttpUrl.Builder url = HttpUrl.parse(mDomain + "/" + mPath).newBuilder();
        for (Map.Entry<String, Object> entry : mParams.entrySet()) {
            if (entry.getValue() != null) {
                url.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return enqueue(new Request.Builder().url(url.build()).build(), callback);
    }

    public Call post(Callback callback) {
        // The whole parameter set is scanned first because one File switches every field to
        // multipart. For example, {name: "a", img: File} sends two multipart parts, while {name:
        // "a"} sends a plain form.
        boolean multipart = false;
        for (Object value : mParams.values()) {
            multipart |= value instanceof File;
        }
        MultipartBody.Builder multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
        FormBody.Builder formBody = new FormBody.Builder();
        for (Map.Entry<String, Object> entry : mParams.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof File) {
                File file = (File) value;
                multipartBody.addFormDataPart(entry.getKey(), file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file));
            } else if (value != null && multipart) {
                multipartBody.addFormDataPart(entry.getKey(), String.valueOf(value));
            } else if (value != null) {
                formBody.add(entry.getKey(), String.valueOf(value));
            }
        }
        // multipart is true only when a File part was added, so the multipart body always has at
        // least one part. The unused builder is discarded.
        RequestBody body = multipart ? multipartBody.build() : formBody.build();
        return enqueue(new Request.Builder().url(mDomain + "/" + mPath).post(body).build(), callback);
    }

    private Call enqueue(Request request, final Callback callback) {
        // Logs the method and the URL with its query; a POST body is not logged.
        LogManager.d(mTag, request.method() + " " + request.url());
        Call call = mClient.newCall(request);
        // OkHttp runs these callbacks on its own threads, which is why results pass through
        // deliver.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(call, callback, null, false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read fully here, off the main thread. isSuccessful means a 2xx
                    // status.
                    String body = response.body().string();
                    deliver(call, callback, body, response.isSuccessful());
                } catch (IOException e) {
                    deliver(call, callback, null, false);
                } finally {
                    // Releases the connection whether reading the body succeeded or not.
                    response.close();
                }
            }
        });
        // Cancelling this Call before its result reaches the main thread suppresses the callback.
        return call;
    }

    /**
     * 在主线程回调; 已取消的请求不再回调, 回调中的异常在此捕获
     */
    private void deliver(final Call call, final Callback callback, final String body, final boolean ok) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked on the main thread just before the callback runs. A cancel made there
                // after the response arrived, but before this runnable runs, still stops delivery.
                if (call.isCanceled()) {
                    return;
                }
                Result result = new Result(mContext, mTag, body);
                try {
                    if (ok) {
                        callback.success(result);
                    } else {
                        callback.failure(result);
                    }
                } catch (Exception e) {
                    LogManager.e(mTag, String.valueOf(e));
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 异步加载网络 (http) 或本地 (file://) 图片, 先显示占位图
     */
    public static void bitmap(String url, ImageView imageView, int placeholderRes) {
        // Glide ties the load to the lifecycle of the view's context and shows placeholderRes
        // until the image is ready.
        Glide.with(imageView.getContext()).load(url).placeholder(placeholderRes).into(imageView);
    }

    /**
     * 同 bitmap, 图片裁成圆形 (头像)
     */
    public static void roundBitmap(String url, ImageView imageView, int placeholderRes) {
        // asBitmap makes the target receive a Bitmap, which RoundedBitmapDrawable needs.
        Glide.with(imageView.getContext()).load(url).asBitmap().placeholder(placeholderRes)
                .into(new BitmapImageViewTarget(imageView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(view.getResources(), resource);
                        // A circular drawable clips the bitmap to a circle fitted to its shorter
                        // side.
                        drawable.setCircular(true);
                        view.setImageDrawable(drawable);
                    }
                });
    }

    /**
     * 按 host 保存 cookie, 每次都读写默认 SharedPreferences: 重启后仍在, 退出登录清空默认配置时一并清除
     */
    private static class PreferencesCookieJar implements CookieJar {
        private SharedPreferences mSharedPreferences;

        PreferencesCookieJar(Context context) {
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            // Merges stored and new cookies by name, domain and path; a new cookie with the same
            // three values replaces the stored one.
            Map<String, Cookie> kept = new LinkedHashMap<>();
            for (Cookie cookie : stored(url)) {
                kept.put(cookie.name() + cookie.domain() + cookie.path(), cookie);
            }
            for (Cookie cookie : cookies) {
                kept.put(cookie.name() + cookie.domain() + cookie.path(), cookie);
            }
            Set<String> set = new HashSet<>();
            for (Cookie cookie : kept.values()) {
                // Expired cookies are dropped, so a server that clears a cookie with a past expiry
                // removes it from storage. A cookie with no expiry gets OkHttp's far-future date
                // and is kept across restarts.
                if (cookie.expiresAt() > System.currentTimeMillis()) {
                    set.add(cookie.toString());
                }
            }
            // The whole set for this host is replaced in one write.
            mSharedPreferences.edit().putStringSet(KEY_COOKIES + url.host(), set).apply();
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> cookies = new ArrayList<>();
            for (Cookie cookie : stored(url)) {
                // Cookies are stored by host only, so matches still checks domain, path and the
                // secure flag against this URL.
                if (cookie.matches(url) && cookie.expiresAt() > System.currentTimeMillis()) {
                    cookies.add(cookie);
                }
            }
            return cookies;
        }

        private List<Cookie> stored(HttpUrl url) {
            List<Cookie> cookies = new ArrayList<>();
            // An absent key reads as an empty set; strings that Cookie.parse cannot read are
            // skipped.
            for (String s : mSharedPreferences.getStringSet(KEY_COOKIES + url.host(), new HashSet<String>())) {
                Cookie cookie = Cookie.parse(url, s);
                if (cookie != null) {
                    cookies.add(cookie);
                }
            }
            return cookies;
        }
    }
}
