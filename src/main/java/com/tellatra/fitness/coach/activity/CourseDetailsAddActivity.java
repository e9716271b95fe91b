/*
 * Lets a coach compose a course for one member at one time slot and upload it. The launch intent
 * supplies the member id and a starting time. A header row in the RecyclerView holds the date,
 * time slot, target and explanation, and the rows below show every action flattened from
 * mCourseList. mCourseList arrives by a local ACTION_UPDATE broadcast, and long-press deletion
 * edits it and mList together. Target and explanation come back through onActivityResult, and
 * saving runs saveData() validation, then a confirm dialog, then post(), which serializes
 * mCourseList for the updateClass request.
 */
package com.tellatra.fitness.coach.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.github.elvitec.recycleritemclick.OnRecyclerItemLongClickListener;
import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.adapter.CourseDetailsAddAdapter;
import com.tellatra.fitness.coach.entry.Action;
import com.tellatra.fitness.coach.entry.Course;
import com.tellatra.fitness.coach.entry.Group;
import com.tellatra.fitness.coach.fragment.FragmentTab_0;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import x.y.z.base.BaseActivity;
import x.y.z.manager.DateManager;
import x.y.z.manager.DialogManager;
import x.y.z.manager.EventManager;
import x.y.z.manager.LogManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

/**
 * name: 课程设计
 * desc: 设置动作
 */
public class CourseDetailsAddActivity extends BaseActivity implements View.OnClickListener {
    /** 目标，result */
    public static final int RESULT_TARGET = 0;
    /** 课程说明，result */
    public static final int RESULT_EXPLANATION = 1;
    /** 数据集传参，ArrayList */
    public static final String ARG_DATA = "ARG_DATA";
    /** 目标数据 */
    public static final String ARG_TARGET = "ARG_TARGET";
    /** 说明文字，result */
    public static final String ARG_EXPLANATION = "ARG_EXPLANATION";
    /** 时间戳，长整型 */
    public static final String ARG_TIME = "ARG_TIME";
    /** 会员id，字符串 */
    public static final String ARG_MEMBER_ID = "ARG_MEMBER_ID";
    /** 课程数据更新通知 */
    public static final String ACTION_UPDATE = "com.tellatra.fitness.coach.UPDATE";
    /**
     * Header fields; txtTarget also keeps the chosen target id as its view tag, which post() sends
     * as target_id.
     */
    private TextView txtTime, txtDate, txtTarget, txtExplanation;
    //课程内容数据
    private ArrayList<Action> mList = new ArrayList<>();

    // 时间戳
    private long timeStamp = 0L;

    /**
     * Actions grouped by action type and replaced wholesale by each ACTION_UPDATE broadcast; this
     * is what gets uploaded and what the edit and sort screens receive, while mList is its
     * flattened copy for display.
     */
    private ArrayList<Course> mCourseList = new ArrayList<>();

    /**
     * Upload progress dialog; both request callbacks dismiss it if it is still showing.
     */
    private ProgressDialog dialog;

    private CoordinatorLayout coordinator;
    /**
     * Position 0 of this adapter is the header, so a row at adapter position p maps to mList index
     * p-1.
     */
    private CourseDetailsAddAdapter mAdapter;
    /**
     * Kept in a field so onDestroy can unregister the receiver registered in onCreate.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The time is read in onCreate and cut back to its hour, while the member id is only read
     * again in post().
     */
    public static void start(Context context, String memberId, long timeStamp) {
        Intent intent = new Intent(context, CourseDetailsAddActivity.class);
        intent.putExtra(ARG_MEMBER_ID, memberId);
        intent.putExtra(ARG_TIME, timeStamp);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_details_add);

        initToolbar();
        //init view
        coordinator = (CoordinatorLayout) findViewById(R.id.coordinator);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        // Inflated against the RecyclerView for its layout params but not attached, because the
        // adapter places it as the first row.
        View header = LayoutInflater.from(mActivity).inflate(R.layout.header_course_details_add, recyclerView, false);
        //输出控件
        txtExplanation = (TextView) header.findViewById(R.id.txt_explanation);
        txtTarget = (TextView) header.findViewById(R.id.txt_target);
        txtTime = (TextView) header.findViewById(R.id.txt_time);
        txtDate = (TextView) header.findViewById(R.id.txt_date);

        //init data
        mAdapter = new CourseDetailsAddAdapter(mActivity, mList);
        mAdapter.addHeader(header);

        //init recycler
        if (recyclerView != null) {
            recyclerView.setAdapter(mAdapter);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Gives every item, the header included, a 1dp top gap, converted to pixels
                    // for the current screen density.
                    outRect.top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                }
            });
            //recycler item click
            recyclerView.addOnItemTouchListener(new OnRecyclerItemLongClickListener(recyclerView) {
                @Override
                public void onItemLongClick(final RecyclerView.ViewHolder viewHolder, MotionEvent event) {
                    // Position 0 is the header, which cannot be deleted.
                    if (viewHolder.getAdapterPosition() > 0){
                        Snackbar.make(coordinator, "是否删除此动作？", Snackbar.LENGTH_LONG).setAction("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //1.剔除当前动作对应的课程大类
                                //2.遍历大类里是否有动作信息
                                //3.删除动作（无动作则删除该大类）
                                if(mCourseList != null && mCourseList.size()> 0){
                                    // Removes the pressed action from the course whose type name
                                    // matches it, then drops any course whose action list is now
                                    // empty; i-- keeps the loop from skipping the element that
                                    // shifts into the freed slot. Example: courses [A{a1},
                                    // B{b1,b2}] give rows a1,b1,b2; pressing position 1 removes a1
                                    // from A, A is empty and removed, i returns to 0 and B is
                                    // checked next.
                                    for(int i =0;i<mCourseList.size();i++){//遍历剔除
                                        Course course = mCourseList.get(i);
                                        if(course !=null){
                                            //同类别
                                            if(course.getActionTypeName().equals(mList.get(viewHolder.getAdapterPosition()-1).getActionTypeName())){
                                                ArrayList<Action> actionArrayList = course.getActionList();
                                                // ArrayList.remove(Object) drops the first element
                                                // equal to the pressed row's Action.
                                                actionArrayList.remove(mList.get(viewHolder.getLayoutPosition()-1));
                                            }
                                            //如果动作列表为空，剔除掉当前课程大类
                                            if(course.getActionList().size()==0){
                                                mCourseList.remove(course);
                                                i--;
                                            }
                                        }
                                    }
                                }
                                //删除动作数据
                                mList.remove(viewHolder.getAdapterPosition()-1);
                                // Only mList and the adapter change here; nothing reaches the
                                // server until save.
                                mAdapter.notifyDataSetChanged();
                            }
                        }).show();
                    }
                }
            });
        }
        // 监听
        header.findViewById(R.id.fl_add_time).setOnClickListener(this);
        header.findViewById(R.id.ll_add_target).setOnClickListener(this);
        header.findViewById(R.id.ll_add_explanation).setOnClickListener(this);
        header.findViewById(R.id.ll_add_action).setOnClickListener(this);

        // 设置时间
        timeStamp = DateManager.timestamp(DateManager.string(getIntent().getLongExtra(ARG_TIME, 0), "yyyy-MM-dd HH:00:00"), "yyyy-MM-dd HH:00:00");
        // The stamp set just above was formatted with minutes and seconds written as literal zeros
        // and parsed back, so the header shows the slot starting at the passed time's hour.
        setDateTimeTxt(timeStamp);

        // init UPDATE Local
        localBroadcastManager = LocalBroadcastManager.getInstance(mActivity);
        IntentFilter filter = new IntentFilter(ACTION_UPDATE);
        // Each ACTION_UPDATE broadcast carrying ARG_DATA replaces mCourseList and rebuilds the
        // rows; unregistered in onDestroy.
        localBroadcastManager.registerReceiver(mReceiver, filter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_add_action:
                // With actions already present the whole grouped list goes to EditCourseActivity;
                // with none, it goes to CourseSortActivity, which lists action types.
                if (mList.size() > 0) {
                    // 编辑课程信息
                    EditCourseActivity.start(mActivity, mCourseList);
                } else {
                    // 新增课程信息
                    CourseSortActivity.start(mActivity, mCourseList);
                }
                break;
            case R.id.fl_add_time:
                // Thirteen one-hour slots, from 09:00-10:00 at i = 0 to 21:00-22:00 at i = 12.
                final String[] times = new String[13];
                for (int i = 0; i < times.length; i++) {
                    times[i] = String.format(Locale.getDefault(), "%02d:00-%02d:00", (i + 9), (i + 10));
                }
                //找出当前已选的时间段
                int select = -1;
                // Preselects the slot whose label equals the header text; if the current hour lies
                // outside 9 to 21, select stays -1 and no item is checked.
                for (int i = 0; i < times.length; i++) {
                    if (txtTime.getText().toString().equals(times[i])) {
                        select = i;
                    }
                }

                new AlertDialog.Builder(mActivity)
                        .setTitle("目标")
                        .setSingleChoiceItems(times, select, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                txtTime.setText(times[which]);
                                //设置时间戳
                                String time = DateManager.string(timeStamp, "yyyy-MM-dd") + " " + times[which].split("-")[0];
                                // Keeps the date of the current stamp and replaces its time with
                                // the slot start. For example, picking 12:00-13:00 parses "<date>
                                // 12:00" with the pattern yyyy-MM-dd HH:mm. Only txtTime is
                                // updated, and txtDate stays as it was because the date does not
                                // change.
                                timeStamp = DateManager.timestamp(time, "yyyy-MM-dd HH:mm");
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
                break;
            case R.id.ll_add_target:
                // RESULT_TARGET and RESULT_EXPLANATION serve as request codes and are matched
                // again in onActivityResult.
                TargetActivity.startForResult(mActivity, txtTarget.getText().toString(), RESULT_TARGET);
                break;
            case R.id.ll_add_explanation:
                ExplanationActivity.startForResult(mActivity, txtExplanation.getText().toString(), RESULT_EXPLANATION);
                break;
        }
    }

    /**
     * Builds one JSON object per action across all courses, with its course's action_type_id, its
     * action_id, and a group_array holding one {value, time_value} per group. A course with a null
     * or empty action list adds nothing, an action without groups gets an empty group_array, and a
     * JSONException skips only that action.
     */
    private void post() {
        JSONArray array = new JSONArray();

        if (mCourseList != null && mCourseList.size() > 0) {
            for (int i = 0; i < mCourseList.size(); i++) {
                ArrayList<Action> actionArrayList = mCourseList.get(i).getActionList();
                if (actionArrayList != null && actionArrayList.size() > 0) {
                    for (int j = 0; j < actionArrayList.size(); j++) {
                        ArrayList<Group> groupArrayList = actionArrayList.get(j).getGroupList();
                        JSONObject object = new JSONObject();

                        try {
                            object.put("action_type_id", mCourseList.get(i).getActionTypeId());
                            object.put("action_id", actionArrayList.get(j).getActionId());
                            JSONArray groupArray = new JSONArray();
                            if (groupArrayList != null && groupArrayList.size() > 0) {
                                for (int k = 0; k < groupArrayList.size(); k++) {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("value", groupArrayList.get(k).getValue());
                                    jsonObject.put("time_value", groupArrayList.get(k).getTimeValue());
                                    groupArray.put(jsonObject);
                                }
                            }
                            object.put("group_array", groupArray);
                            array.put(object);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Without a tag the request sends target_id 0; saveData requires target text but not the
        // tag.
        int targetId = 0;
        if (txtTarget.getTag() != null) {
            targetId = Integer.parseInt(String.valueOf(txtTarget.getTag()));
        }

        // The progress dialog and the request start only when the network check passes.
        if (UrlManager.netCheck(mActivity, coordinator)) {
            dialog = DialogManager.showProgressDialog(mActivity, "正在上传数据...");
            DialogManager.setDialogOnBackKey(dialog, null);

            // fitness_time is the stamp divided by 1000 with integer division, and action_array is
            // sent as the array's string form.
            mCall = UrlManager.okHttp(mActivity)
                    .path("action/coachjson/user_index.jsp")
                    .action("updateClass")
                    .put("member_id", getIntent().getStringExtra(ARG_MEMBER_ID))
                    .put("fitness_time", timeStamp / 1000)
                    .put("target_id", targetId)
                    .put("class_remark", txtExplanation.getText().toString())
                    .put("action_array", array.toString())
                    .post(new OkHttpManager.Callback() {
                        @Override
                        public void failure(OkHttpManager.Result result) throws Exception {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            if (result.hasNetwork()) {
                                LogManager.shortSnackbar(coordinator, R.string.http_request_failure);
                            } else {
                                LogManager.shortSnackbar(coordinator, R.string.http_not_network);
                            }
                        }

                        @Override
                        public void success(OkHttpManager.Result result) throws Exception {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            JSONObject object = result.jsonObject(false);
                            if (object != null) {
                                // Only a true type flag notifies FragmentTab_0 through the event
                                // bus and closes this screen; the server msg, or the generic
                                // unknown text, is shown in either case.
                                if (object.optBoolean("type", false)) {
                                    // event通知
                                    EventManager.get().post(EventManager.newUpdate(CourseDetailsAddActivity.class, FragmentTab_0.class));

                                    finish();
                                }

                                LogManager.shortSnackbar(coordinator, object.optString("msg", getString(R.string.http_unknown)));
                            } else {
                                LogManager.shortSnackbar(coordinator, R.string.http_unknown);
                            }
                        }
                    });
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK leaves the header unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RESULT_TARGET:
                    // The target picker returns a map whose name is shown and whose id is stored
                    // as the view's tag for post(); a null map changes nothing.
                    HashMap<String, String> targetMap = (HashMap<String, String>) data.getSerializableExtra(ARG_TARGET);
                    if (targetMap != null) {
                        txtTarget.setText(targetMap.get("KEY_TYPE_NAME"));
                        txtTarget.setTag(targetMap.get("KEY_TARGET_ID"));
                        txtTarget.setVisibility(View.VISIBLE);
                    }
                    break;
                case RESULT_EXPLANATION:
                    txtExplanation.setText(data.getStringExtra(ARG_EXPLANATION));
                    txtExplanation.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * set time data
     *
     * @param timeStamp 时间戳
     */
    private void setDateTimeTxt(long timeStamp) {
        // 日
        txtDate.setText(DateManager.dayOfWeek(timeStamp) + "\n" + String.format(Locale.getDefault(), "%02d/%02d", DateManager.month(timeStamp), DateManager.day(timeStamp)));
        // 时
        txtTime.setText(String.format(Locale.getDefault(), "%02d:00-%02d:00", DateManager.hour(timeStamp), (DateManager.hour(timeStamp) + 1)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate.
        localBroadcastManager.unregisterReceiver(mReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.modify_save, menu);

        // The shared modify_save menu also has a refresh item, which this screen hides.
        menu.findItem(R.id.action_refresh).setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save and Up both return true so they are consumed here; Up goes through the discard
        // prompt instead of closing directly.
        boolean back = true;

        if (item.getItemId() == R.id.action_save) {
            saveData();
        } else if (item.getItemId() == android.R.id.home) {
            showRemindSnackbar();
        } else {
            back = super.onOptionsItemSelected(item);
        }

        return back;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b = true;

        // The back key is always consumed, so closing depends on showRemindSnackbar.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showRemindSnackbar();
        } else {
            b = super.onKeyDown(keyCode, event);
        }

        return b;
    }

    /**
     * show SnackBar
     */
    private void showRemindSnackbar() {
        // Closes at once only when target, explanation and course list are all empty; a changed
        // time slot alone does not count. Otherwise only the snackbar action closes the screen,
        // and letting it expire keeps the screen open.
        if (TextUtils.isEmpty(txtTarget.getText().toString()) && TextUtils.isEmpty(txtExplanation.getText().toString()) && mCourseList.size() <= 0) {
            finish();
        } else {
            Snackbar.make(coordinator, "确定放弃对课程设计的修改？", Snackbar.LENGTH_LONG).setAction("确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            }).show();
        }
    }

    /**
     * save data
     */
    private void saveData() {
        // Target is checked before explanation and only one message shows at a time; the course
        // list itself is not checked.
        if (txtTarget.getText().toString().length() <= 0) {
            LogManager.shortSnackbar(coordinator, "请选择目标");
        } else if (txtExplanation.getText().toString().length() <= 0) {
            LogManager.shortSnackbar(coordinator, "请填写课程说明");
        } else {
            // Uploads only after the user confirms, and the message warns that an uploaded course
            // cannot be changed.
            new AlertDialog.Builder(mActivity)
                    .setTitle("提示")
                    .setMessage("课程上传成功将不得更改")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            post();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .create()
                    .show();
        }
    }

    /**
     * Replaces mCourseList with the broadcast list and rebuilds mList in course order, keeping
     * each course's actions in their own order. An empty or absent list leaves mList and the
     * adapter as they were.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mCourseList = (ArrayList<Course>) intent.getSerializableExtra(ARG_DATA);
            if (mCourseList != null && mCourseList.size() > 0) {
                mList.clear();
                for (int i = 0; i < mCourseList.size(); i++) {
                    if(mCourseList.get(i).getActionList()!=null && mCourseList.get(i).getActionList().size()>0){
                        for (int j = 0; j < mCourseList.get(i).getActionList().size(); j++) {
                            Action action = mCourseList.get(i).getActionList().get(j);
                            mList.add(action);
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    };
}
