/*
 * Shows a coach one student's profile, identified by the member id carried in the launching Intent
 * under ARG_ID and reread for every request. onCreate binds the views and calls post, whose
 * success callback hands the server JSON to parse. parse fills the views and stores goalArr,
 * allClass and myClass, which the click handlers and onActivityResult later read and send back
 * through setMemberKeshi or setFitnessTarget. The activity is registered on EventManager's bus
 * from onCreate until onDestroy, and eventUpdate reloads the profile when an update names this
 * class. Each request assigns its pending call to the inherited mCall field, so a newer request
 * overwrites the reference to an older one.
 */
package com.tellatra.fitness.coach.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.adapter.ClassListRecyclerViewAdapter;
import com.tellatra.fitness.coach.fragment.StudentListFragment;
import com.squareup.otto.Subscribe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import x.y.z.base.BaseActivity;
import x.y.z.manager.DateManager;
import x.y.z.manager.EventManager;
import x.y.z.manager.LogManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

public class StudentIndexActivity extends BaseActivity implements View.OnClickListener,
        StudentListFragment.OnListFragmentInteractionListener {
    /**
     * Puts the member id into the extras; every later read of ARG_ID in this class falls back to 0
     * when the extra is absent.
     */
    public static void start(Context context, int id) {
        Intent starter = new Intent(context, StudentIndexActivity.class);
        starter.putExtra(ARG_ID, id);
        context.startActivity(starter);
    }

    /**
     * Request code for the goal picker, passed to SelectGoalActivity.startForResult and matched
     * again in onActivityResult.
     */
    public static final int REQ_GOAL = 2;

    private static final String ARG_ID = "id";

    private ImageView ivIcon;
    private ImageView ivGender;
    private TextView tvNick;
    private TextView tvAge;
    private TextView tvHeight;
    private TextView tvWeight;
    private TextView tvBMI;
    private TextView tvGoal;
    private TextView tvClass;
    private TextView tvRemark;
    private TextView tvTag;
    private TextView tvTime;
    private RecyclerView recyclerView;
    private NumberPicker numberPicker;

    /**
     * Fitness goals of the student: set from the server by parse, replaced by the picker result in
     * onActivityResult, and null until one of them runs.
     */
    private JSONArray goalArr;
    /**
     * Total lessons (allClass) and lessons already taken (myClass), both 0 until parse succeeds;
     * the lesson picker and setMemberKeshi read them.
     */
    private int allClass;
    private int myClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_index);

        initToolbar();

        ivIcon = (ImageView) findViewById(R.id.student_iv_icon);
        ivGender = (ImageView) findViewById(R.id.student_iv_gender);
        tvNick = (TextView) findViewById(R.id.student_tv_nick);
        tvAge = (TextView) findViewById(R.id.student_tv_age);
        tvHeight = (TextView) findViewById(R.id.student_tv_height);
        tvWeight = (TextView) findViewById(R.id.student_tv_weight);
        tvBMI = (TextView) findViewById(R.id.student_tv_bmi);
        tvGoal = (TextView) findViewById(R.id.student_tv_goal);
        tvClass = (TextView) findViewById(R.id.student_tv_class);
        tvRemark = (TextView) findViewById(R.id.student_tv_remark);
        tvTag = (TextView) findViewById(R.id.student_tv_tag);
        tvTime = (TextView) findViewById(R.id.student_tv_time);
        recyclerView = (RecyclerView) findViewById(R.id.student_recycle_view);

        // Starts the profile request before subscribing to the bus, so the first load comes from
        // here rather than from an event.
        post(getIntent().getIntExtra(ARG_ID, 0));
        EventManager.get().register(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.student_index, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Actions this method does not handle go to the superclass, and its result is returned as
        // is.
        boolean ret;
        if (item.getItemId() == R.id.action_profile) {
            StudentInfoActivity.start(mActivity, getIntent().getIntExtra(ARG_ID, 0));
            ret = true;
        } else if (item.getItemId() == R.id.action_unbind) {
            // Unbinding needs confirmation: only the positive button calls unbind, and the message
            // names the student with the nickname currently shown in tvNick.
            new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme)
                    .setTitle("提示")
                    .setMessage("您确定要解除与" + tvNick.getText().toString() + "的学员关系吗？")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            unbind(getIntent().getIntExtra(ARG_ID, 0));
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create().show();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Posture, measurement, stamina and memo screens all get the same member id this
            // activity was started with.
            case R.id.student_tv_posture:
                PostureActivity.start(mActivity, getIntent().getIntExtra(ARG_ID, 0));
                break;
            case R.id.student_tv_test:
                MeasurementsActivity.start(mActivity, getIntent().getIntExtra(ARG_ID, 0));
                break;
            case R.id.student_tv_stamina:
                PhysicalActivity.start(mActivity, getIntent().getIntExtra(ARG_ID, 0));
                break;
            case R.id.student_ll_goal:
                // Passes the current goalArr so the picker can start from the student's goals; it
                // is still null if the profile has not loaded yet.
                SelectGoalActivity.startForResult(StudentIndexActivity.this, goalArr, REQ_GOAL);
                break;
            case R.id.student_ll_class:
                // The picker opens only when the total is not below the lessons taken; its range
                // runs from myClass to myClass + 30 and starts at allClass. Example: myClass 12
                // and allClass 20 give a range of 12 to 42 with 20 selected.
                if (allClass >= myClass) {
                    createPickerDialog("课时", "节", myClass + 30, myClass, allClass, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Nothing is sent if the value is unchanged; otherwise the label is
                            // updated before the request goes out, and the request's callbacks
                            // only show toasts.
                            if (allClass != numberPicker.getValue()) {
                                allClass = numberPicker.getValue();
                                tvClass.setText(myClass + "/" + allClass);
                                setMemberKeshi(getIntent().getIntExtra(ARG_ID, 0), myClass, allClass);
                            }
                        }
                    }).show();
                }
                break;
            case R.id.student_ll_remark:
                MemoActivity.start(mActivity, getIntent().getIntExtra(ARG_ID, 0));
                break;
        }
    }

    /**
     * Asks the server to drop the student. On success it posts an Update addressed to
     * StudentListFragment so that list can refresh, then closes this screen.
     */
    private void unbind(int memberId) {
        mCall = UrlManager.okHttp(mActivity).path("action/coachjson/member.jsp")
                .action("deleteMember").put("member_id", memberId)
                .post(new OkHttpManager.Callback() {
                    @Override
                    public void failure(OkHttpManager.Result result) throws Exception {
                        // Failures show a network-missing toast when there is no connection and a
                        // generic request-failure toast otherwise.
                        if (result.hasNetwork()) {
                            LogManager.tS(mActivity, R.string.http_request_failure);
                        } else {
                            LogManager.tS(mActivity, R.string.http_not_network);
                        }
                    }

                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        // A null body is treated as an unknown response rather than as success or
                        // failure.
                        JSONObject json = result.jsonObject(false);
                        if (json != null) {
                            // The boolean "type" field is the server's success flag; when it is
                            // missing it counts as failure, and the server's "msg" is shown, or
                            // the unknown-error text when that is missing too.
                            if (json.optBoolean("type", false)) {
                                EventManager.get().post(
                                        EventManager.newUpdate(StudentIndexActivity.class, StudentListFragment.class)
                                );
                                LogManager.tS(mActivity, "解除成功");
                                finish();
                            } else {
                                LogManager.tS(mActivity, json.optString("msg", getString(R.string.http_unknown)));
                            }
                        } else {
                            LogManager.tS(mActivity, R.string.http_unknown);
                        }
                    }
                });
    }


    /**
     * Sends both counts together, the taken lessons unchanged and the new total; success is silent
     * because the label was already updated.
     */
    private void setMemberKeshi(int memberId, int my, int all) {
        mCall = UrlManager.okHttp(mActivity).path("action/coachjson/member.jsp")
                .action("setMemberKeshi").put("member_id", memberId)
                .put("mem_yishang", my).put("mem_allke", all)
                .post(new OkHttpManager.Callback() {
                    @Override
                    public void failure(OkHttpManager.Result result) throws Exception {
                        if (result.hasNetwork()) {
                            LogManager.tS(mActivity, R.string.http_request_failure);
                        } else {
                            LogManager.tS(mActivity, R.string.http_not_network);
                        }
                    }

                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        JSONObject json = result.jsonObject(false);
                        if (json != null) {
                            if (!json.optBoolean("type", false)) {
                                LogManager.tS(mActivity, json.optString("msg", getString(R.string.http_unknown)));
                            }
                        } else {
                            LogManager.tS(mActivity, R.string.http_unknown);
                        }
                    }
                });
    }

    /**
     * Sends the whole goal array, not a change list, so the server gets the complete selection
     * from the picker.
     */
    private void setFitnessTarget(int memberId, JSONArray arr) {
        mCall = UrlManager.okHttp(mActivity).path("action/coachjson/member.jsp")
                .action("setFitnessTarget").put("member_id", memberId)
                .put("men_jianshentype", arr)
                .post(new OkHttpManager.Callback() {
                    @Override
                    public void failure(OkHttpManager.Result result) throws Exception {
                        if (result.hasNetwork()) {
                            LogManager.tS(mActivity, R.string.http_request_failure);
                        } else {
                            LogManager.tS(mActivity, R.string.http_not_network);
                        }
                    }

                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        JSONObject json = result.jsonObject(false);
                        if (json != null) {
                            if (!json.optBoolean("type", false)) {
                                LogManager.tS(mActivity, json.optString("msg", getString(R.string.http_unknown)));
                            }
                        } else {
                            LogManager.tS(mActivity, R.string.http_unknown);
                        }
                    }
                });
    }

    /**
     * Loads the student's profile; only a response whose "type" is true reaches parse, and every
     * other outcome ends in a toast.
     */
    private void post(int memberId) {
        mCall = UrlManager.okHttp(mActivity).path("action/coachjson/member.jsp")
                .action("getMemberIndex").put("member_id", memberId)
                .post(new OkHttpManager.Callback() {
                    @Override
                    public void failure(OkHttpManager.Result result) throws Exception {
                        if (result.hasNetwork()) {
                            LogManager.tS(mActivity, R.string.http_request_failure);
                        } else {
                            LogManager.tS(mActivity, R.string.http_not_network);
                        }
                    }

                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        JSONObject json = result.jsonObject(false);
                        if (json != null) {
                            if (json.optBoolean("type", false)) {
                                parse(json);
                            } else {
                                LogManager.tS(mActivity, json.optString("msg", getString(R.string.http_unknown)));
                            }
                        } else {
                            LogManager.tS(mActivity, R.string.http_unknown);
                        }
                    }
                });
    }

    /**
     * Reads everything from the "book_json" object of the response.
     */
    private void parse(JSONObject json) {
        JSONObject book = json.optJSONObject("book_json");

        OkHttpManager.roundBitmap(book.optString("mem_headpic"), ivIcon, R.mipmap.ic_user_gray_88x88);
        tvNick.setText(book.optString("remark_name"));
        // Age is the difference between the current year and the birth year, with mem_birth in
        // seconds scaled to milliseconds. Month and day are ignored, so someone born in year Y
        // shows Y+30 minus Y = 30 for all of year Y+30, even before their birthday.
        tvAge.setText((DateManager.year(System.currentTimeMillis()) -
                DateManager.year(book.optInt("mem_birth") * 1000L))
                + "岁");
        tvHeight.setText(book.optString("men_shengao") + "cm");
        tvWeight.setText(book.optString("men_tizhong") + "kg");
        tvBMI.setText(book.optString("men_bmi"));

        // Joins the goal names with a full-width comma and then cuts the trailing one: goals A and
        // B build "A，B，" and show "A，B". With no goals the label keeps its previous text.
        goalArr = book.optJSONArray("men_jianshentype");
        JSONObject obj;
        String goal = "";
        for (int i = 0; i < goalArr.length(); i++) {
            obj = goalArr.optJSONObject(i);
            goal += obj.optString("type_name") + "，";
        }
        if (!TextUtils.isEmpty(goal)) {
            tvGoal.setText(goal.substring(0, goal.length() - 1));
        }

        allClass = book.optInt("mem_allke");
        myClass = book.optInt("mem_yishang");
        tvClass.setText(myClass + "/" + allClass);
        tvRemark.setText(book.optString("beizhu_content"));
        // Badge for the number of memos: hidden at zero or below, otherwise shown with the count.
        int tagNum = book.optInt("beizhu_count");
        if (tagNum > 0) {
            tvTag.setVisibility(View.VISIBLE);
            // counts above 9 are shown as "N"
            if (tagNum > 9) {
                tvTag.setText("N");
            } else {
                tvTag.setText("" + tagNum);
            }
        } else {
            tvTag.setVisibility(View.GONE);
        }
        // The memo creation time comes in seconds and is scaled to milliseconds before formatting.
        tvTime.setText(DateManager.string(
                book.optInt("beizhu_create_time") * 1000L,
                "yyyy-MM-dd HH:mm:ss"));

        // A gender of 0, the default when the field is missing, hides the icon; 1 shows the male
        // icon and any other value the female icon.
        int gender = book.optInt("mem_sex", 0);
        if (gender != 0) {
            ivGender.setVisibility(View.VISIBLE);
            if (gender == 1) {
                ivGender.setImageResource(R.mipmap.ic_male_gray_32x32);
            } else {
                ivGender.setImageResource(R.mipmap.ic_female_gray_32x32);
            }
        } else {
            ivGender.setVisibility(View.GONE);
        }

        // The adapter gets this activity as its listener, so a tapped class arrives in
        // onListFragmentInteraction.
        recyclerView.setAdapter(new ClassListRecyclerViewAdapter(book.optJSONArray("class_array"), this));
    }

    @Override
    public void onListFragmentInteraction(JSONObject data, View v) {
        // Opens the course details for the tapped class, using its class_id as a string.
        CourseDetailsActivity.start(mActivity, data.optString("class_id"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the goal picker's result is handled; other request codes fall through without
        // effect.
        switch (requestCode) {
            case REQ_GOAL:
                if (resultCode == RESULT_OK) {
                    try {
                        // The picker returns its selection as a JSON string in the "array" extra.
                        // Unlike parse, an empty selection clears the label here, and the new
                        // array is then saved to the server.
                        goalArr = new JSONArray(data.getStringExtra("array"));

                        JSONObject obj;
                        String goal = "";
                        for (int i = 0; i < goalArr.length(); i++) {
                            obj = goalArr.optJSONObject(i);
                            goal += obj.optString("type_name") + "，";
                        }
                        if (!TextUtils.isEmpty(goal)) {
                            tvGoal.setText(goal.substring(0, goal.length() - 1));
                        } else {
                            tvGoal.setText("");
                        }

                        setFitnessTarget(getIntent().getIntExtra(ARG_ID, 0), goalArr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventManager.get().unregister(this);
    }

    @Subscribe
    public void eventUpdate(EventManager.Update update) {
        // Reloads only when the update is addressed to this activity's class; updates for other
        // screens are ignored.
        if (update._toClass.equals(getClass())) {
            post(getIntent().getIntExtra(ARG_ID, 0));
        }
    }

    /**
     * Builds a one-column number picker dialog with the arguments ordered max, min, current. The
     * picker is kept in the numberPicker field so the OK listener can read the chosen value; each
     * call replaces that field, and the title is left out when empty.
     */
    public AlertDialog createPickerDialog(String title, String hint,
                                          int max, int min, int current,
                                          DialogInterface.OnClickListener onOKClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);
        View v = mActivity.getLayoutInflater().inflate(R.layout.dialog_number_picker_one, null);
        numberPicker = (NumberPicker) v.findViewById(R.id.numberPicker);
        numberPicker.setMaxValue(max);
        numberPicker.setMinValue(min);
        numberPicker.setValue(current);
        TextView textView = (TextView) v.findViewById(R.id.numberUnit);
        textView.setText(hint);
        builder.setView(v)
                .setPositiveButton(android.R.string.ok, onOKClickListener)
                .setNegativeButton(android.R.string.cancel, null);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        return builder.create();
    }
}
