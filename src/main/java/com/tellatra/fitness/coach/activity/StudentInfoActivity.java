/*
 * Loads one member's profile from the getMemberIndex action by member id and shows it as a photo
 * plus a column of label rows. post sends the request through OkHttpManager and stores the call in
 * mCall. Failures and rejected answers only show a toast, while an accepted answer passes its
 * book_json object to parse. parse clears the row container and adds one TextView per field
 * through addRow, so a repeated load replaces the rows instead of appending to them.
 */
package com.tellatra.fitness.coach.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellatra.fitness.coach.R;

import org.json.JSONArray;
import org.json.JSONObject;

import x.y.z.base.BaseActivity;
import x.y.z.manager.DateManager;
import x.y.z.manager.LogManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

/**
 * name: 学员资料
 * desc: 学员的基本信息、身体数据、健身目标与课时，来自 getMemberIndex
 */
public class StudentInfoActivity extends BaseActivity {

    private static final String ARG_ID = "id";

    private ImageView ivIcon;
    private LinearLayout llInfo;

    public static void start(Context context, int id) {
        Intent starter = new Intent(context, StudentInfoActivity.class);
        starter.putExtra(ARG_ID, id);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_info);
        initToolbar("学员资料");

        ivIcon = (ImageView) findViewById(R.id.info_iv_icon);
        llInfo = (LinearLayout) findViewById(R.id.info_ll_rows);

        // The member id is 0 when the extra is missing.
        post(getIntent().getIntExtra(ARG_ID, 0));
    }

    private void post(int memberId) {
        mCall = UrlManager.okHttp(mActivity).path("action/coachjson/member.jsp")
                .action("getMemberIndex").put("member_id", memberId)
                .post(new OkHttpManager.Callback() {
                    @Override
                    public void failure(OkHttpManager.Result result) throws Exception {
                        // Distinguishes a failed request from having no network, to choose the
                        // toast text.
                        if (result.hasNetwork()) {
                            LogManager.tS(mActivity, R.string.http_request_failure);
                        } else {
                            LogManager.tS(mActivity, R.string.http_not_network);
                        }
                    }

                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        JSONObject json = result.jsonObject(false);
                        if (json == null) {
                            LogManager.tS(mActivity, R.string.http_unknown);
                        } else if (json.optBoolean("type", false)) {
                            parse(json.optJSONObject("book_json"));
                        } else {
                            LogManager.tS(mActivity, json.optString("msg", getString(R.string.http_unknown)));
                        }
                    }
                });
    }

    /**
     * Same fields as the student page reads from book_json; times are in seconds.
     */
    private void parse(JSONObject book) {
        OkHttpManager.roundBitmap(book.optString("mem_headpic"), ivIcon, R.mipmap.ic_user_gray_88x88);
        llInfo.removeAllViews();
        addRow("姓名", book.optString("remark_name"));
        // 0 is unknown, 1 male, any other value female
        int gender = book.optInt("mem_sex", 0);
        addRow("性别", gender == 0 ? "" : (gender == 1 ? "男" : "女"));
        // mem_birth is in seconds; multiplying by 1000L turns it into milliseconds in long
        // arithmetic, so 1000000000 becomes 1000000000000 without int overflow.
        long birth = book.optInt("mem_birth") * 1000L;
        addRow("生日", DateManager.string(birth, "yyyy-MM-dd"));
        // Only calendar years are subtracted, so someone whose birth year is two years back shows
        // 2 even before this year's birthday.
        addRow("年龄", (DateManager.year(System.currentTimeMillis()) - DateManager.year(birth)) + "岁");
        // optString returns an empty string for a missing field, so a missing height shows only
        // "cm".
        addRow("身高", book.optString("men_shengao") + "cm");
        addRow("体重", book.optString("men_tizhong") + "kg");
        addRow("BMI", book.optString("men_bmi"));
        String goal = "";
        JSONArray goalArr = book.optJSONArray("men_jianshentype");
        // Names are joined with a full-width comma, so entries A and B give "A，B"; a missing array
        // leaves the goal empty.
        for (int i = 0; goalArr != null && i < goalArr.length(); i++) {
            goal += (i > 0 ? "，" : "") + goalArr.optJSONObject(i).optString("type_name");
        }
        addRow("健身目标", goal);
        // Shown as the first count over the second, with missing values as 0, for example "3/10".
        addRow("课时", book.optInt("mem_yishang") + "/" + book.optInt("mem_allke"));
    }

    private void addRow(String label, String value) {
        // Inflated against llInfo without attaching, so the row gets the container's layout
        // parameters before addView adds it.
        TextView row = (TextView) getLayoutInflater().inflate(R.layout.listitem_info, llInfo, false);
        row.setText(label + "：" + value);
        llInfo.addView(row);
    }
}
