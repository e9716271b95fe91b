/*
 * Shows the action types fetched from the server, and a tap on one opens ActionListActivity with
 * that type and the grouped course list this screen was launched with. get() issues the
 * getActionType request, and parse() turns its data_array into name/id maps in mList for the
 * adapter. The MS903 view switches between loading, reload and empty states, and its reload
 * callback calls get() again. While alive, the activity listens on the event bus and closes itself
 * on finish events from EditCourseActivity, or from ActionListActivity when they are addressed to
 * this class.
 */
package com.tellatra.fitness.coach.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.elvitec.recycleritemclick.OnRecyclerItemClickListener;
import com.github.elvitec.widget.MS903;
import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.adapter.CourseSortAdapter;
import com.tellatra.fitness.coach.entry.Course;
import com.squareup.otto.Subscribe;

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
 * name: 课程设计，动作类别列表
 */
public class CourseSortActivity extends BaseActivity {

    public static final String ARG_MAP = "ARG_MAP";

    /**
     * One map per action type with string keys KEY_TYPE_NAME and KEY_ID, holding empty strings
     * when the server omits a field.
     */
    private ArrayList<HashMap<String, String>> mList = new ArrayList<>();

    private MS903 ms903;
    private CoordinatorLayout coordinator;

    private CourseSortAdapter mAdapter;

    /**
     * The course list rides as an intent extra and is read back on every row click.
     */
    public static void start(Context context, ArrayList<Course> courseList) {
        Intent intent = new Intent(context, CourseSortActivity.class);
        intent.putExtra(CourseDetailsAddActivity.ARG_DATA, courseList);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_toolbar_ms903_recycler_view);

        initToolbar();
        //init view
        coordinator = (CoordinatorLayout) findViewById(R.id.coordinator);
        // Registered here and unregistered in onDestroy, so eventFinish runs only while this
        // activity exists.
        EventManager.get().register(this);
        //init ms903
        ms903 = (MS903) findViewById(R.id.ms903);
        if (ms903 != null) {
            ms903.setOnReLoadListener(new MS903.OnReLoadListener() {
                @Override
                public void onReload(View view) {
                    get();
                }
            });
            // Loading stays visible until get() succeeds or fails.
            ms903.showLoading();
        }
        //init recycler
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mAdapter = new CourseSortAdapter(mList);
        if (recyclerView != null) {
            final RecyclerView.ItemDecoration decoration = new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Every item except the first gets a 1dp top gap.
                    if (parent.getChildAdapterPosition(view) != 0) {
                        outRect.top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                    }
                }
            };
            recyclerView.setAdapter(mAdapter);
            recyclerView.addItemDecoration(decoration);
            //recycler item click
            recyclerView.addOnItemTouchListener(new OnRecyclerItemClickListener(recyclerView) {
                @Override
                public void onItemClick(RecyclerView.ViewHolder viewHolder, MotionEvent event) {
                    // Passes the tapped type's map together with the course list from the launch
                    // intent.
                    ActionListActivity.start(mActivity, mList.get(viewHolder.getAdapterPosition()), (ArrayList<Course>) getIntent().getSerializableExtra(CourseDetailsAddActivity.ARG_DATA));
                }
            });
        }

        get();
    }

    /**
     * A failed request, a false type flag, an unreadable body or a failed network check each leave
     * MS903 showing reload; on success all three states are cleared before parsing.
     */
    private void get() {
        if (UrlManager.netCheck(mActivity, coordinator)) {
            mCall = UrlManager.okHttp(mActivity)
                    .path("action/coachjson/user_index.jsp")
                    .action("getActionType")
                    .get(new OkHttpManager.Callback() {
                        @Override
                        public void failure(OkHttpManager.Result result) throws Exception {
                            if (ms903 != null) {
                                ms903.showReload();
                            }
                            if (result.hasNetwork()) {
                                LogManager.shortSnackbar(coordinator, R.string.http_request_failure);
                            } else {
                                LogManager.shortSnackbar(coordinator, R.string.http_not_network);
                            }
                        }

                        @Override
                        public void success(OkHttpManager.Result result) throws Exception {
                            if (ms903 != null) {
                                ms903.dismissLoading();
                                ms903.dismissReload();
                                ms903.dismissEmpty();
                            }

                            JSONObject object = result.jsonObject(false);
                            if (object != null) {
                                if (object.optBoolean("type", false)) {
                                    parse(object);
                                } else {
                                    if (ms903 != null) {
                                        ms903.showReload();
                                    }
                                    LogManager.shortSnackbar(coordinator, object.optString("msg", getString(R.string.http_unknown)));
                                }
                            } else {
                                if (ms903 != null) {
                                    ms903.showReload();
                                }
                                LogManager.shortSnackbar(coordinator, R.string.http_unknown);
                            }
                        }
                    });
        } else {
            if (ms903 != null) {
                ms903.showReload();
            }
        }
    }

    /**
     * Clears first so a reload replaces rather than appends; a missing data_array shows reload and
     * an empty one shows the empty state. Example: an entry with type_name X and id 3 yields the
     * map {KEY_TYPE_NAME=X, KEY_ID=3}.
     */
    private void parse(JSONObject object) {
        mList.clear();

        JSONArray array = object.optJSONArray("data_array");
        if (array != null) {
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();

                    map.put("KEY_TYPE_NAME", array.optJSONObject(i).optString("type_name", ""));
                    map.put("KEY_ID", array.optJSONObject(i).optString("id", ""));

                    mList.add(map);
                }
                mAdapter.notifyDataSetChanged();
            } else {
                if (ms903 != null) {
                    ms903.showEmpty();
                }
            }
        } else {
            if (ms903 != null) {
                ms903.showReload();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventManager.get().unregister(this);
    }

    @Subscribe
    public void eventFinish(EventManager.Finish event) {
        if (event._fromClass.equals(EditCourseActivity.class)) {
            finish();
        } else if (event._fromClass.equals(ActionListActivity.class) && event._toClass.equals(getClass())) {
            finish();
        }
    }
}
