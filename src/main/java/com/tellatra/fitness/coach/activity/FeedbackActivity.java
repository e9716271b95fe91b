/*
 * Collects feedback text and posts it to the userFeedback action. The submit menu item runs post.
 * post closes the keyboard, checks connectivity, requires more than 10 and at most 200 characters,
 * and tests each char with isEmojiCharacter before sending. A true "type" reply shows a thank-you
 * message and finishes. Other replies and failures show a snackbar and leave the text in place for
 * another try.
 */
package com.tellatra.fitness.coach.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;

import com.tellatra.fitness.coach.R;

import org.json.JSONObject;

import x.y.z.base.BaseActivity;
import x.y.z.manager.IMEManager;
import x.y.z.manager.LogManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

public class FeedbackActivity extends BaseActivity {

    private EditText etFeedback;
    private ViewGroup viewGroup;

    public static void start(Context context) {
        Intent starter = new Intent(context, FeedbackActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initToolbar();
        etFeedback = (EditText) findViewById(R.id.ed_feedback);
        viewGroup = (ViewGroup) findViewById(R.id.coordinator);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.submit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.action_submit) {
            post();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void post() {
        IMEManager.closeIME(etFeedback);
        if (UrlManager.netCheck(mActivity, viewGroup)) {
            // Length counts UTF-16 chars. A text of 10 chars is rejected, while 11 to 200 pass.
            if (etFeedback.getText().toString().length() <= 10
                    || etFeedback.getText().toString().length() > 200) {
                Snackbar.make(viewGroup, "请输入10-200之间字数的反馈", Snackbar.LENGTH_SHORT).show();
            } else {

                int len = etFeedback.getText().toString().length();
                //含有表情字符时不提交
                for (int i = 0; i < len; i++) {
                    // Each char of a surrogate pair lies between 0xD800 and 0xDFFF, outside every
                    // accepted range. For example, 0xD83D falls between 0xD7FF and 0xE000, so the
                    // submit stops. Control chars other than tab, LF and CR also fail.
                    char item = etFeedback.getText().toString().charAt(i);
                    if (!isEmojiCharacter(item)) {
                        LogManager.tS(mActivity, "不能输入表情！");
                        return;
                    }
                }

                // No progress dialog is shown for this request. Every transport failure gets the
                // same fixed snackbar.
                mCall = UrlManager.okHttp(mActivity)
                        .path("action/coachjson/my_info.jsp").action("userFeedback")
                        .put("content", etFeedback.getText().toString())
                        .post(new OkHttpManager.Callback() {

                    @Override
                    public void failure(OkHttpManager.Result result) throws Exception {
                        Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_SHORT).show();
                    }

                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        JSONObject jsonObject = result.jsonObject(false);
                        if (jsonObject == null) {
                            Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_SHORT).show();
                        } else if (!jsonObject.optBoolean("type")) {
                            Snackbar.make(viewGroup, jsonObject.optString("msg", "未知错误"),
                                    Snackbar.LENGTH_SHORT).show();
                        } else {
                            LogManager.tS(mActivity, "提交成功，感谢您的反馈意见！");
                            finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * 非表情字符返回 true，表情（代理对）字符返回 false
     * */
    private static boolean isEmojiCharacter(char codePoint) {
        return (codePoint == 0x0) || (codePoint == 0x9) || (codePoint == 0xA)
                || (codePoint == 0xD) || ((codePoint >= 0x20) && (codePoint <= 0xD7FF))
                || ((codePoint >= 0xE000) && (codePoint <= 0xFFFD))
                || ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF));
    }

}
