/*
 * Sets a new account password and sends it with a verify value that the launching intent carries
 * under ARG_VERIFY. The modify button validates the two fields, and then post checks connectivity,
 * shows a cancellable progress dialog and calls the setPwd action. The dialog's cancel listener
 * cancels the pending call through mCall. Both callbacks dismiss the dialog before reporting, and
 * a true "type" reply finishes the screen.
 */
package com.tellatra.fitness.coach.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.EditText;

import com.tellatra.fitness.coach.R;

import org.json.JSONObject;

import x.y.z.base.BaseActivity;
import x.y.z.manager.IMEManager;
import x.y.z.manager.LogManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

public class FindPasswordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The launching screen puts the verify value under this key. post reads it from getIntent at
     * send time, and getStringExtra returns null when the extra is absent.
     */
    public static final String ARG_VERIFY = "arg_verify";
    private CoordinatorLayout coordinator;
    private EditText etPassword, etPasswordAgain;

    private ProgressDialog progressDialog;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password);

        initToolbar();

        coordinator = (CoordinatorLayout) findViewById(R.id.coordinator);

        etPassword = (EditText) findViewById(R.id.et_password);
        etPasswordAgain = (EditText) findViewById(R.id.et_password_again);

        progressDialog = new ProgressDialog(FindPasswordActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("正在提交请求...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (FindPasswordActivity.this.mCall != null) {
                    FindPasswordActivity.this.mCall.cancel();
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.tv_modify:
                IMEManager.closeIME(etPassword);
                // The checks run in order and only the first problem is reported: fewer than 6
                // characters, then an empty confirmation, then a mismatch. Only the length is
                // checked, not the kind of characters. For example, "abc123" against "abc124"
                // passes the first two checks and fails the third.
                if (etPassword.getText().toString().length() < 6) {
                    LogManager.shortSnackbar(coordinator, "密码至少6位数字或字母");
                } else if (etPasswordAgain.getText().toString().length() <= 0) {
                    LogManager.shortSnackbar(coordinator, "请先输入确认密码");
                } else if (!etPassword.getText().toString().equals(etPasswordAgain.getText().toString())) {
                    LogManager.shortSnackbar(coordinator, "两次输入的密码不一致");
                } else {
                    post();
                }
                break;
        }
    }

    private void post() {
        // When netCheck returns false, no dialog opens and no request is made.
        if (UrlManager.netCheck(mActivity, coordinator)) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            // The call is kept in mCall so that cancelling the progress dialog aborts it.
            mCall = UrlManager.okHttp(this).path("action/coachjson/coach_account.jsp").action("setPwd")
                    .put("password", etPassword.getText().toString())
                    .put("verify", getIntent().getStringExtra(ARG_VERIFY))
                    .post(new OkHttpManager.Callback() {

                @Override
                public void failure(OkHttpManager.Result result) throws Exception {
                    progressDialog.dismiss();
                    if (result.hasNetwork()) {
                        LogManager.shortSnackbar(coordinator, R.string.http_request_failure);
                    } else {
                        LogManager.shortSnackbar(coordinator, R.string.http_not_network);
                    }
                }

                @Override
                public void success(OkHttpManager.Result result) throws Exception {
                    progressDialog.dismiss();
                    JSONObject jsonObject = result.jsonObject(false);
                    if (jsonObject != null) {
                        // The server's msg is shown for both outcomes, or "" when it is missing.
                        // Only a true "type" also finishes the screen.
                        if (jsonObject.optBoolean("type", false)) {
                            finish();
                        }
                        LogManager.shortSnackbar(coordinator, jsonObject.optString("msg", ""));
                    } else {
                        LogManager.shortSnackbar(coordinator, R.string.http_unknown);
                    }
                }
            });
        }
    }

}
