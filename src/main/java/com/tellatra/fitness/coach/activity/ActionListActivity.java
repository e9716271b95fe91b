package com.tellatra.fitness.coach.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.github.elvitec.widget.MS903;
import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.adapter.ActionListAdapter;
import com.tellatra.fitness.coach.entry.Action;
import com.tellatra.fitness.coach.entry.Course;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import x.y.z.base.BaseActivity;
import x.y.z.manager.EventManager;
import x.y.z.manager.LogManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

/**
 * name: 课程设计，动作列表
 * desc: 勾选一个类别的动作加入课程，已在课程中的动作不可再选
 */
public class ActionListActivity extends BaseActivity {

    private ArrayList<Action> mList = new ArrayList<>();
    /** 类别：KEY_TYPE_NAME, KEY_ID */
    private HashMap<String, String> mMap;
    private ArrayList<Course> mCourseList;

    private MS903 ms903;
    private CoordinatorLayout coordinator;

    private ActionListAdapter mAdapter;

    /**
     * The category map comes from CourseSortActivity's list; courseList is the class being
     * designed.
     */
    public static void start(Context context, HashMap<String, String> map, ArrayList<Course> courseList) {
        Intent intent = new Intent(context, ActionListActivity.class);
        intent.putExtra(CourseSortActivity.ARG_MAP, map);
        intent.putExtra(CourseDetailsAddActivity.ARG_DATA, courseList);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_toolbar_ms903_recycler_view);
        mMap = (HashMap<String, String>) getIntent().getSerializableExtra(CourseSortActivity.ARG_MAP);
        mCourseList = (ArrayList<Course>) getIntent().getSerializableExtra(CourseDetailsAddActivity.ARG_DATA);
        initToolbar(mMap.get("KEY_TYPE_NAME"));

        coordinator = (CoordinatorLayout) findViewById(R.id.coordinator);
        ms903 = (MS903) findViewById(R.id.ms903);
        ms903.setOnReLoadListener(new MS903.OnReLoadListener() {
            @Override
            public void onReload(View view) {
                get();
            }
        });
        ms903.showLoading();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mAdapter = new ActionListAdapter(mList);
        recyclerView.setAdapter(mAdapter);

        get();
    }

    private void get() {
        if (UrlManager.netCheck(mActivity, coordinator)) {
            mCall = UrlManager.okHttp(mActivity)
                    .path("action/coachjson/user_index.jsp")
                    .action("getActionList")
                    .put("action_type_id", mMap.get("KEY_ID"))
                    .get(new OkHttpManager.Callback() {
                        @Override
                        public void failure(OkHttpManager.Result result) throws Exception {
                            ms903.showReload();
                            LogManager.shortSnackbar(coordinator, result.hasNetwork() ? R.string.http_request_failure : R.string.http_not_network);
                        }

                        @Override
                        public void success(OkHttpManager.Result result) throws Exception {
                            ms903.dismissLoading();
                            ms903.dismissReload();
                            ms903.dismissEmpty();
                            JSONObject object = result.jsonObject(false);
                            if (object != null && object.optBoolean("type", false) && object.optJSONArray("dataArray") != null) {
                                parse(object.optJSONArray("dataArray"));
                            } else {
                                ms903.showReload();
                                LogManager.shortSnackbar(coordinator, object == null ? getString(R.string.http_unknown) : object.optString("msg", getString(R.string.http_unknown)));
                            }
                        }
                    });
        } else {
            ms903.showReload();
        }
    }

    private void parse(JSONArray array) {
        mList.clear();
        mAdapter.clearCheckList();
        Course course = findCourse();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            Action action = new Action();
            action.setActionId(object.optString("action_id", ""));
            action.setActionName(object.optString("action_name", ""));
            // The class screen matches an action to its category by this name.
            action.setActionTypeName(mMap.get("KEY_TYPE_NAME"));
            action.setUnitType(object.optString("unit_type", "0"));
            action.setDefaultValue(object.optString("default_value", "0"));
            action.setEnable(course == null || !contains(course, action.getActionId()));
            mList.add(action);
        }
        mAdapter.notifyDataSetChanged();
        if (mList.isEmpty()) {
            ms903.showEmpty();
        }
    }

    /**
     * The course of this category in the class, or null when the class has none yet.
     */
    private Course findCourse() {
        for (Course course : mCourseList) {
            if (mMap.get("KEY_ID").equals(course.getActionTypeId())) {
                return course;
            }
        }
        return null;
    }

    private boolean contains(Course course, String actionId) {
        for (Action action : course.getActionList()) {
            if (action.getActionId().equals(actionId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.modify_save, menu);
        menu.findItem(R.id.action_refresh).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the ticked actions to this category's course (made when the class has none), sends the
     * class back to the screens that listen for ACTION_UPDATE and closes the category list.
     */
    private void save() {
        Course course = findCourse();
        for (Action action : mAdapter.getCheckList()) {
            if (course == null) {
                course = new Course();
                course.setActionTypeId(mMap.get("KEY_ID"));
                course.setActionTypeName(mMap.get("KEY_TYPE_NAME"));
                mCourseList.add(course);
            }
            course.getActionList().add(action);
        }
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent(CourseDetailsAddActivity.ACTION_UPDATE)
                .putExtra(CourseDetailsAddActivity.ARG_DATA, mCourseList));
        EventManager.get().post(EventManager.newFinish(ActionListActivity.class, CourseSortActivity.class));
        finish();
    }
}
