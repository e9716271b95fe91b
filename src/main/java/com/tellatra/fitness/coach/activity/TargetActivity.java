/*
 * Lets the coach pick one fitness target from the list served by getFitnessTarget and returns it
 * to the caller as an activity result. onCreate shows the loading state, binds the adapter to
 * mList and calls get; get loads the list through OkHttpManager or shows the reload state when the
 * network check fails, and the MS903 reload listener calls get again. parse turns each JSON object
 * into a map of name and id, marks the one whose name equals the name passed in, and shows the
 * empty state when the list is empty. A tap marks the row, returns its map under
 * CourseDetailsAddActivity.ARG_TARGET with RESULT_OK and finishes.
 */
package com.tellatra.fitness.coach.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.github.elvitec.recycleritemclick.OnRecyclerItemClickListener;
import com.github.elvitec.widget.MS903;
import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.adapter.TargetAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import x.y.z.base.BaseActivity;
import x.y.z.manager.LogManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

/**
 * name: 课程设计，选择目标
 * desc: 单选一个健身目标，返回 ARG_TARGET（KEY_TYPE_NAME, KEY_TARGET_ID）
 */
public class TargetActivity extends BaseActivity {

    private static final String ARG_NAME = "ARG_NAME";

    /**
     * Each map holds KEY_TYPE_NAME and KEY_TARGET_ID as strings; HashMap is Serializable, so a map
     * can go straight into the result intent.
     */
    private ArrayList<HashMap<String, String>> mList = new ArrayList<>();

    private MS903 ms903;
    private CoordinatorLayout coordinator;

    private TargetAdapter mAdapter;

    /**
     * The target named by name is preselected. A tap returns RESULT_OK with the picked target.
     */
    public static void startForResult(Activity activity, String name, int requestCode) {
        // The name may be null, in which case parse matches no row and nothing is preselected.
        Intent intent = new Intent(activity, TargetActivity.class);
        intent.putExtra(ARG_NAME, name);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_toolbar_ms903_recycler_view);
        initToolbar("目标");

        coordinator = (CoordinatorLayout) findViewById(R.id.coordinator);
        ms903 = (MS903) findViewById(R.id.ms903);
        ms903.setOnReLoadListener(new MS903.OnReLoadListener() {
            @Override
            public void onReload(View view) {
                get();
            }
        });
        // Loading is shown before the first request; success and failure both replace it.
        ms903.showLoading();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mAdapter = new TargetAdapter(mActivity, mList);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnItemTouchListener(new OnRecyclerItemClickListener(recyclerView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder viewHolder, MotionEvent event) {
                // The position is read first: after setSelectItem's notify it is no longer known.
                int position = viewHolder.getAdapterPosition();
                mAdapter.setSelectItem(position);
                setResult(RESULT_OK, new Intent().putExtra(CourseDetailsAddActivity.ARG_TARGET, mList.get(position)));
                finish();
            }
        });

        get();
    }

    private void get() {
        // When the check fails no request is made and only the reload state is shown.
        if (UrlManager.netCheck(mActivity, coordinator)) {
            mCall = UrlManager.okHttp(mActivity)
                    .path("action/coachjson/coach_account.jsp")
                    .action("getFitnessTarget")
                    .get(new OkHttpManager.Callback() {
                        @Override
                        public void failure(OkHttpManager.Result result) throws Exception {
                            ms903.showReload();
                            LogManager.shortSnackbar(coordinator, result.hasNetwork() ? R.string.http_request_failure : R.string.http_not_network);
                        }

                        @Override
                        public void success(OkHttpManager.Result result) throws Exception {
                            // All three states are dismissed first, so exactly the state chosen
                            // below remains visible.
                            ms903.dismissLoading();
                            ms903.dismissReload();
                            ms903.dismissEmpty();
                            JSONObject object = result.jsonObject(false);
                            // Needs type true and a jsonArray field; anything else counts as a
                            // failure and shows reload.
                            if (object != null && object.optBoolean("type", false) && object.optJSONArray("jsonArray") != null) {
                                parse(object.optJSONArray("jsonArray"));
                            } else {
                                ms903.showReload();
                                // Uses the server's msg when there is an answer, else the generic
                                // unknown text.
                                LogManager.shortSnackbar(coordinator, object == null ? getString(R.string.http_unknown) : object.optString("msg", getString(R.string.http_unknown)));
                            }
                        }
                    });
        } else {
            ms903.showReload();
        }
    }

    /**
     * Ids come as JSON strings ("3"); the caller parses KEY_TARGET_ID as an int.
     */
    private void parse(JSONArray array) {
        mList.clear();
        // -1 means no row is preselected.
        int select = -1;
        for (int i = 0; i < array.length(); i++) {
            HashMap<String, String> map = new HashMap<>();
            map.put(TargetAdapter.KEY_TYPE_NAME, array.optJSONObject(i).optString("type_name", ""));
            map.put(TargetAdapter.KEY_TARGET_ID, array.optJSONObject(i).optString("id", ""));
            // optString with a default never returns null, so equals is always called on a string,
            // and a null name extra simply matches nothing.
            if (map.get(TargetAdapter.KEY_TYPE_NAME).equals(getIntent().getStringExtra(ARG_NAME))) {
                select = i;
            }
            mList.add(map);
        }
        // The selection is set before the notify, so the first bind already shows it.
        mAdapter.setSelectItem(select);
        mAdapter.notifyDataSetChanged();
        // An empty array leaves the list empty and shows the empty state instead of a blank list.
        if (mList.isEmpty()) {
            ms903.showEmpty();
        }
    }
}
