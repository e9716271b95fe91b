/*
 * Shows a web FAQ page in a WebView and lets the back key step back through the page history
 * before leaving the activity.
 */
package com.tellatra.fitness.coach.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tellatra.fitness.coach.R;

import x.y.z.base.BaseActivity;

/**
 * 常见问题
 */
public class CommonProblemActivity extends BaseActivity {
    private WebView mWebView;
    private String url = "http://www.coach-site.example/share/faq/list.html";
    public static void start(Context context) {
        Intent starter = new Intent(context, CommonProblemActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_problem);
        initToolbar();
        mWebView = (WebView)findViewById(R.id.problemWebView);
        // Settings and loading are posted to run after onCreate. The WebViewClient keeps link
        // navigation inside this WebView instead of handing it to a browser app.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.setWebViewClient(new WebViewClient());
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.loadUrl(url);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the previous page while history exists; otherwise the default handling
        // closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
