package com.tellatra.fitness.coach.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellatra.fitness.coach.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import x.y.z.base.BaseActivity;
import x.y.z.manager.LogManager;
import x.y.z.manager.OkHttpManager;

/**
 * 网页视图
 */
@SuppressLint("JavascriptInterface")
public class WebpageView extends BaseActivity {
    /**
     * Prefix for links that carry a JSON payload for the app; shouldOverrideUrlLoading strips it
     * and parses the remainder.
     */
    private static final String ANDROID_CALLBACK = "androidcallback://";
    private static final String FILE_SAVEPATH = Environment
            .getExternalStorageDirectory().getAbsolutePath()
            + "/miao/Portrait/";

    /**
     * Intent extra keys read in onCreate; a missing EXTRA_FLAG defaults to false, which hides the
     * button menu.
     */
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_URL = "EXTRA_URL";
    public static final String EXTRA_FLAG = "EXTRA_FLAG";

    private ImageButton ibBack, ibForward, ibHome, ibRefresh;
    final BaseActivity activity = this;
    /**
     * Start URL, loaded again by the home button.
     */
    private String action_http = "";

    private String strTitle;
    private WebView webview;
    private ProgressBar progressBar;
    private LinearLayout mMenu;
    private TextView title;
    /**
     * ishuoqu is set to 1 after a page finishes or a link is intercepted and tells the polling
     * handler to fetch the title; islunxun keeps the polling loop running until the back key
     * closes the page.
     */
    private int ishuoqu = 0, islunxun = 1;
    /**
     * Last progress value from 0 to 100; onClick treats anything below 100 as still loading.
     */
    private int loadProgress;
    /**
     * Created on the main thread with the activity, so runnables posted from JavaScript bridge
     * threads run on the UI thread.
     */
    private Handler mHandler = new Handler();
    private boolean mFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webpage_view);
        Intent intent = getIntent();
        strTitle = intent.getStringExtra(EXTRA_TITLE);
        action_http = intent.getStringExtra(EXTRA_URL);
        mFlag = intent.getBooleanExtra(EXTRA_FLAG, false);
        // The extras must be read first because initview uses mFlag and action_http.
        initview();
    }

    @SuppressWarnings("deprecation")
    private void initview() {
        initToolbar();
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        ibBack = (ImageButton) findViewById(R.id.web_ib_back);
        ibForward = (ImageButton) findViewById(R.id.web_ib_forward);
        ibHome = (ImageButton) findViewById(R.id.web_ib_home);
        ibRefresh = (ImageButton) findViewById(R.id.web_ib_refresh);
        mMenu = (LinearLayout) findViewById(R.id.ll_menu);
        if (mFlag) {
            mMenu.setVisibility(View.VISIBLE);
        } else {
            mMenu.setVisibility(View.GONE);
        }
        // All four buttons start disabled; the first progress callback below 100 enables them.
        ibBack.setEnabled(false);
        ibRefresh.setEnabled(false);
        ibForward.setEnabled(false);
        ibHome.setEnabled(false);
        progressBar.setMax(100);
        webview = (WebView) findViewById(R.id.webview);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setDatabasePath(webview.getContext().getDir("database", Context.MODE_PRIVATE).getPath());
        // The injected title script calls window.local_obj.showSource, so it depends on this
        // registration name.
        webview.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
        webview.setWebViewClient(new MyWebViewClient());
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                loadProgress = progress;
                System.out.println(" progress = [" + progress + "]");
                progressBar.setProgress(progress);
                if (progress == 100) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    if (webview.canGoBack()) {
                        ibBack.setEnabled(true);
                    } else {
                        ibBack.setEnabled(false);
                    }
                    if (webview.canGoForward()) {
                        ibForward.setEnabled(true);
                    } else {
                        ibForward.setEnabled(false);
                    }
                    ibForward.setImageResource(R.drawable.web_forward_selector);
                } else {
                    ibForward.setImageResource(R.drawable.web_stop_selector);
                    ibBack.setEnabled(true);
                    ibForward.setEnabled(true);
                    ibHome.setEnabled(true);
                    ibRefresh.setEnabled(true);
                }
            }
        });
        // Bridge exposed as "demo"; clickOnAndroid posts to mHandler so its work on act runs on
        // the UI thread.
        webview.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void clickOnAndroid(final String act, final String tit) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (act.equals("savecookies")) {
                        } else if (act.equals("clearcookies")) {
                        }
                    }
                });
            }
        }, "demo");
        // Without network the bundled error page is shown instead of the requested URL.
        if (OkHttpManager.newInstance(mActivity).hasNetwork()) {
            webview.loadUrl(action_http);
        } else {
            webview.loadUrl("file:///android_asset/err.html");
        }
    }

    /**
     * Polls once a second: a worker thread sleeps, then messages a handler that runs the title
     * script when ishuoqu is 1, clears it and schedules the next round while islunxun is 1.
     */
    private void foreachUserNotice() {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (ishuoqu == 1) {
                    // If the page has no title element, the index yields undefined and the script
                    // throws inside the page, leaving strTitle unchanged.
                    webview.loadUrl("javascript:window.local_obj.showSource(''+document.getElementsByTagName('title')[0].innerHTML+'');");
                    ishuoqu = 0;
                }
                if (islunxun == 1) {
                    foreachUserNotice();
                }
            }
        };
        new Thread() {
            public void run() {
                Message msg = new Message();
                try {
                    sleep(1000);
                    msg.what = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    // The handler ignores what, so an interrupted sleep still triggers the next
                    // round.
                    msg.what = -1;
                }
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * The tapped button is disabled first and stays so until a progress callback below 100 enables
     * it again.
     */
    public void onClick(View view) {
        view.setEnabled(false);
        if (view.getId() == R.id.web_ib_back) {
            if (webview != null && webview.canGoBack()) {
                webview.goBack();
            }
        } else if (view.getId() == R.id.web_ib_forward) {
            if (webview != null) {
                if (loadProgress != 100) {// 正在加载中，forward 按钮作为stop 按钮
                    webview.stopLoading();
                    ibForward.setImageResource(R.drawable.web_forward_selector);
                } else { // 正常forward 按钮
                    if (webview.canGoForward()) {
                        webview.goForward();
                    }
                }
            }
        } else if (view.getId() == R.id.web_ib_home) {
            // An empty start URL or no network falls back to the bundled error page.
            if (webview != null && !TextUtils.isEmpty(action_http) && OkHttpManager.newInstance(mActivity).hasNetwork()) {
                webview.loadUrl(action_http);
            } else {
                webview.loadUrl("file:///android_asset/err.html");
            }
        } else if (view.getId() == R.id.web_ib_refresh) {
            if (webview != null) {
                webview.reload();
            }
        }
    }

    // 按返回键时优先返回WebView的上一页面，否则关闭页面
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webview != null && webview.canGoBack())) {
            webview.goBack(); // goBack()表示返回WebView的上一页面
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Stops the polling loop before the activity finishes.
            islunxun = 0;
            finish();// 结束当前页面
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * WebView calls showSource on a JavaScript bridge thread rather than the UI thread, and it
     * writes strTitle directly.
     */
    final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String html) {
            // 保存网页标题
            strTitle = html;
        }
    }

    final class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            String decoded = url;
            try {
                decoded = URLDecoder.decode(url, "utf-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e1) {
                e1.printStackTrace();
            }
            LogManager.d(TAG, decoded);

            if (decoded.startsWith(ANDROID_CALLBACK)) {
                url = decoded.substring(ANDROID_CALLBACK.length());
                JSONTokener jsonParser = new JSONTokener(url);
                JSONObject jo = null;
                try {
                    jo = (JSONObject) jsonParser.nextValue();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Unparseable payload text leaves jo null and reports "Service Error".
                if (jo == null) {
                    LogManager.tS(WebpageView.this, "Service Error");
                    return true;
                }

            } else {
                if (OkHttpManager.newInstance(mActivity).hasNetwork()) {
                    progressBar.setVisibility(View.VISIBLE);
                    onLoadResource(view, url);
                    view.loadUrl(url);
                } else {
                    view.loadUrl("file:///android_asset/err.html");
                }
            }
            // Marks the title as needing a refresh after any handled link.
            ishuoqu = 1;
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Sets the flag and also injects the title script immediately.
            ishuoqu = 1;
            view.loadUrl("javascript:window.local_obj.showSource(''+document.getElementsByTagName('title')[0].innerHTML+'');");
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            LogManager.tS(WebpageView.this, getString(R.string.http_unknown));
            WebpageView.this.finish();
        }
    }
}
