/*
 * Shows the details of one fitness class, whose id arrives as an intent extra set by start().
 * onCreate builds a list with a header view, shows the loading state and calls get(), which asks
 * the server for that class. On success, parse() fills the header text fields and turns each entry
 * of the action array into a string map in mList, which the adapter was given. The ms903 view is
 * switched through loading, reload and empty states by the outcome, and its reload listener calls
 * get() again.
 */
package com.tellatra.fitness.coach.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.elvitec.widget.MS903;
import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.adapter.CourseDetailsAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import x.y.z.base.BaseActivity;
import x.y.z.manager.DateManager;
import x.y.z.manager.LogManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

public class CourseDetailsActivity extends BaseActivity {

    /**
     * Intent extra key; start() writes the class id under it and get() reads it back on every
     * request.
     */
    public final static String ARG_ID = "ARG_ID";

    private CoordinatorLayout coordinator;

    private TextView txtExplanation;
    private TextView txtTarget;
    private TextView txtTime;
    private TextView txtDate;
    private MS903 ms903;

    private CourseDetailsAdapter mAdapter;
    /**
     * Passed to the adapter at construction; parse() clears and refills this same instance and
     * then notifies the adapter, so it is never reassigned.
     */
    private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();

    /**
     * The class id given here is read again by every get(), including reloads, since it lives only
     * in the intent.
     */
    public static void start(Context context, String classId) {
        Intent intent = new Intent(context, CourseDetailsActivity.class);
        intent.putExtra(CourseDetailsActivity.ARG_ID, classId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_toolbar_ms903_recycler_view);
        initToolbar();

        coordinator = (CoordinatorLayout) findViewById(R.id.coordinator);
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        // Inflated against the RecyclerView without attaching, then handed to the adapter as a
        // header; the fields below keep its text views so parse() can fill them later.
        View headerView = inflater.inflate(R.layout.header_course_details, mRecyclerView, false);
        txtExplanation = (TextView) headerView.findViewById(R.id.txt_explanation);
        txtTarget = (TextView) headerView.findViewById(R.id.txt_target);
        txtTime = (TextView) headerView.findViewById(R.id.txt_time);
        txtDate = (TextView) headerView.findViewById(R.id.txt_date);

        ms903 = (MS903) findViewById(R.id.ms903);
        if (ms903 != null) {
            // Retrying re-sends the same request with the same class id from the intent.
            ms903.setOnReLoadListener(new MS903.OnReLoadListener() {
                @Override
                public void onReload(View v) {
                    get();
                }
            });
            // Shown before the first get() so the screen is not blank while the request runs.
            ms903.showLoading();
        }

        mAdapter = new CourseDetailsAdapter(mActivity, coordinator, mList);
        mAdapter.addHeader(headerView);
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Every row, header included, gets a top gap of 1dp in pixels; at density 2.0
                    // that is 2px, and at 1.5 the int cast truncates 1.5 to 1px.
                    outRect.top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                }
            });
        }

        get();
    }

    private void get() {
        // When netCheck returns false, no request is made and only the reload state is shown.
        if (UrlManager.netCheck(mActivity, coordinator)) {
            // The pending call is kept in mCall, a field from BaseActivity.
            mCall = UrlManager.okHttp(mActivity)
                    .path("action/coachjson/user_index.jsp")
                    .action("getClassDetails")
                    .put("class_id", getIntent().getStringExtra(ARG_ID))
                    .get(new OkHttpManager.Callback() {
                        @Override
                        public void failure(OkHttpManager.Result result) throws Exception {
                            if (ms903 != null)
                                ms903.showReload();

                            // The snackbar text depends on whether a network was available when
                            // the request failed.
                            if (result.hasNetwork()) {
                                LogManager.shortSnackbar(coordinator, R.string.http_request_failure);
                            } else {
                                LogManager.shortSnackbar(coordinator, R.string.http_not_network);
                            }
                        }

                        @Override
                        public void success(OkHttpManager.Result result) throws Exception {
                            // All three states are cleared first; the branches below may show
                            // reload or empty again.
                            if (ms903 != null) {
                                ms903.dismissLoading();
                                ms903.dismissReload();
                                ms903.dismissEmpty();
                            }

                            JSONObject jObject = result.jsonObject(false);
                            if (jObject != null) {
                                // A true "type" flag means the server accepted the request;
                                // otherwise its "msg" text is shown, or a generic message if
                                // absent.
                                if (jObject.optBoolean("type", false)) {
                                    parse(jObject.optJSONObject("class_json"));
                                } else {
                                    if (ms903 != null)
                                        ms903.showReload();
                                    LogManager.shortSnackbar(coordinator, jObject.optString("msg", getString(R.string.http_unknown)));
                                }

                            } else {
                                if (ms903 != null)
                                    ms903.showReload();
                                LogManager.shortSnackbar(coordinator, R.string.http_unknown);
                            }
                        }
                    });
        } else {
            if (ms903 != null)
                ms903.showReload();
        }
    }

    private void parse(JSONObject object) {

        // Clearing before refilling keeps a repeated load from appending the same actions twice.
        mList.clear();
        mAdapter.notifyDataSetChanged();

        txtExplanation.setText(object.optString("class_remark", ""));

        JSONArray mArray = object.optJSONArray("fitness_target");
        if (mArray != null && mArray.length() > 0) {
            // Only the first fitness target is shown, even when the array holds several.
            txtTarget.setText(mArray.optString(0));
        } else {
            txtTarget.setText("");
        }

        // The server value is taken as seconds and scaled to milliseconds; a missing value becomes
        // 0.
        long time = object.optLong("fitness_time", 0) * 1000L;
        txtDate.setText(DateManager.dayOfWeek(time) + "\n" + String.format(Locale.getDefault(), "%02d/%02d", DateManager.month(time), DateManager.day(time)));
        // The slot always spans one hour from the start hour, so hour 9 gives "09:00-10:00" and
        // hour 23 gives "23:00-24:00".
        txtTime.setText(String.format(Locale.getDefault(), "%02d:00-%02d:00", DateManager.hour(time), DateManager.hour(time) + 1));

        JSONArray jArray = object.optJSONArray("action_array");
        if (jArray != null) {

            if (jArray.length() > 0) {
                for (int i = 0; i < jArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();

                    // Each action becomes a map of strings; group_array, an array in the JSON, is
                    // kept as its JSON text.
                    map.put("KEY_CLASS_ACTION_ID", jArray.optJSONObject(i).optString("class_action_id", ""));
                    map.put("KEY_ACTION_TYPE_ID", jArray.optJSONObject(i).optString("action_type_id", ""));
                    map.put("KEY_ACTION_TYPE_NAME", jArray.optJSONObject(i).optString("action_type_name", ""));
                    map.put("KEY_ACTION_ID", jArray.optJSONObject(i).optString("action_id", ""));
                    map.put("KEY_ACTION_STATUS", jArray.optJSONObject(i).optString("action_status", ""));
                    map.put("KEY_IS_HARDWARE", jArray.optJSONObject(i).optString("is_hardware", ""));
                    map.put("KEY_ACTION_NAME", jArray.optJSONObject(i).optString("action_name", ""));
                    map.put("KEY_UNIT_TYPE", jArray.optJSONObject(i).optString("unit_type", ""));
                    map.put("KEY_GROUP_ARRAY", jArray.optJSONObject(i).optString("group_array", ""));
                    mList.add(map);
                }
                // One notify after the loop redraws all rows at once.
                mAdapter.notifyDataSetChanged();
            } else {
                // An empty action array shows the empty state, while a missing one shows reload
                // instead.
                if (ms903 != null)
                    ms903.showEmpty();
            }
        } else {
            if (ms903 != null)
                ms903.showReload();
        }
    }
}
