/*
 * Shows a member looked up by the id passed in the intent and lets the coach send a request to
 * bind that member. onCreate reads the id and calls post, which fetches getMemberInfo and fills
 * the avatar, name, age and gender views. onClick on the bind button calls postBind, which sends
 * setMemberAdd for the same id under a progress dialog. Cancelling that dialog cancels the call
 * held in mCall, and a successful bind closes the screen.
 */
package com.tellatra.fitness.coach.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellatra.fitness.coach.R;

import org.json.JSONObject;

import x.y.z.base.BaseActivity;
import x.y.z.manager.DateManager;
import x.y.z.manager.LogManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

/**
 * 验证获取学员信息
 */
public class BindStudentActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Intent extra key for the member id; a missing extra is read as 0.
     */
    private static final String ARG_ID = "id";
    private ImageView ivIcon, ivGender;
    private TextView tvNick, tvAge;
    private ProgressDialog progressDialog;

    /**
     * The id is put into the intent here and read back in onCreate and again in onClick.
     */
    public static void start(Context context, int id)
    {
        Intent starter = new Intent(context, BindStudentActivity.class);
        starter.putExtra(ARG_ID, id);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_student);
        initToolbar();

        ivIcon = (ImageView) findViewById(R.id.bind_iv_icon);
        ivGender = (ImageView) findViewById(R.id.bind_iv_gender);
        tvNick = (TextView) findViewById(R.id.bind_tv_nick);
        tvAge = (TextView) findViewById(R.id.bind_tv_age);

        // A spinner dialog that is not closed by touching outside it. Cancelling it with back runs
        // the listener below.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("请稍后...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // mCall is null-checked because the dialog can be cancelled before any call has
                // been stored.
                if (mCall != null) mCall.cancel();
            }
        });

        post(getIntent().getIntExtra(ARG_ID, 0));
    }

    private void post(int id)
    {
        mCall = UrlManager.okHttp(this).path("action/coachjson/member.jsp").action("getMemberInfo").put("member_id", id).post(new OkHttpManager.Callback()
        {
            @Override
            public void failure(OkHttpManager.Result result) throws Exception
            {
                // On failure the toast says whether a network was available, so the user can tell
                // a failed request from no connection.
                if (result.hasNetwork()) LogManager.tS(mActivity, R.string.http_request_failure);
                else LogManager.tS(mActivity, R.string.http_not_network);
            }

            @Override
            public void success(OkHttpManager.Result result) throws Exception
            {
                JSONObject object = result.jsonObject(false);
                if (object == null)
                {
                    LogManager.tS(mActivity, R.string.http_unknown);
                    return;
                }
                // Only a reply with type true fills the views; otherwise the server's msg or the
                // unknown-error text is shown.
                if (object.optBoolean("type", false))
                {
                    OkHttpManager.roundBitmap(object.optString("mem_headpic"), ivIcon, R.mipmap.ic_user_gray_88x88);
                    tvNick.setText(object.optString("mem_name"));
                    // mem_birth is in seconds; multiplying by 1000L makes the product a long,
                    // since 1,000,000,000 seconds times 1000 would overflow an int. The age is the
                    // difference of the two DateManager.year values and does not check whether the
                    // birthday has passed this year.
                    tvAge.setText((DateManager.year(System.currentTimeMillis()) - DateManager.year(object.optInt("mem_birth") * 1000L)) + "岁");
                    // Gender 0 hides the icon, 1 shows the male icon and any other nonzero value
                    // shows the female icon.
                    int gender = object.optInt("mem_sex");
                    if (gender != 0)
                    {
                        ivGender.setVisibility(View.VISIBLE);
                        if (gender == 1) ivGender.setImageResource(R.mipmap.ic_male_gray_32x32);
                        else ivGender.setImageResource(R.mipmap.ic_female_gray_32x32);
                    } else ivGender.setVisibility(View.GONE);

                } else LogManager.tS(mActivity, object.optString("msg", getString(R.string.http_unknown)));
            }
        });
    }

    private void postBind(int id)
    {
        // The dialog is only shown if it is not already on screen, so a repeated tap does not
        // stack a second show call.
        if (!progressDialog.isShowing()) progressDialog.show();
        mCall = UrlManager.okHttp(this).path("action/coachjson/member.jsp").action("setMemberAdd").put("member_id", id).post(new OkHttpManager.Callback()
        {
            @Override
            public void failure(OkHttpManager.Result result) throws Exception
            {
                // The dialog is dismissed first in both callbacks so it never stays up after the
                // request ends.
                progressDialog.dismiss();
                if (result.hasNetwork()) LogManager.tS(mActivity, R.string.http_request_failure);
                else LogManager.tS(mActivity, R.string.http_not_network);
            }

            @Override
            public void success(OkHttpManager.Result result) throws Exception
            {
                progressDialog.dismiss();
                JSONObject object = result.jsonObject(false);
                if (object == null)
                {
                    LogManager.tS(mActivity, R.string.http_unknown);
                    return;
                }
                if (object.optBoolean("type", false))
                {
                    // A long toast is used because finish closes the screen right after.
                    LogManager.tL(mActivity, "绑定成功，等待对方同意");
                    finish();
                } else LogManager.tS(mActivity, object.optString("msg", getString(R.string.http_unknown)));
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.bind_btn_bind:
                // The id is read again from the intent rather than kept in a field.
                postBind(getIntent().getIntExtra(ARG_ID, 0));
                break;
        }
    }
}
