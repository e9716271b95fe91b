/*
 * Shows a member's side-view posture assessments as a grid, with one column per returned record
 * headed by its date and one row per body area from a fixed list of seventeen labels shown down
 * the left. onCreateView builds the views and calls onRefresh, which resets page to 1 and calls
 * get. The success callback of get hands a valid response to parse, which rebuilds the date
 * header, the labels and the cell list. onItemClick maps a tapped cell back to its label through
 * topCount and listSide, both set by parse. An Update event sent from PostureSideAddActivity to
 * this class triggers the same reload.
 */
package com.tellatra.fitness.coach.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.activity.PostureSideAddActivity;
import com.tellatra.fitness.coach.adapter.PostureBackAdapter;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import x.y.z.base.BaseFragment;
import x.y.z.manager.DateManager;
import x.y.z.manager.DimenManager;
import x.y.z.manager.EventManager;
import x.y.z.manager.LogManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

public class PostureSideFragment extends BaseFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String ARG_ID = "id";

    /**
     * Sent to the server as "pages"; every caller in this class sets it to 1 before get, and parse
     * clears the old cells only when it is 1.
     */
    private int page = 1;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Cells in row-major order: the cell for label r and record c sits at index r * topCount + c.
     */
    private ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
    private LinearLayout layoutTop;
    private LinearLayout layoutSide;
    private GridView gridView;
    private PostureBackAdapter adapter;
    private int topCount = 0;

    /**
     * Body-area labels, one per grid row; parse refills it, and its size decides how many cells
     * each record contributes.
     */
    private ArrayList<String> listSide = new ArrayList<>();

    public PostureSideFragment() {
    }

    /**
     * Stores the member id in the arguments; get reads it back on every request.
     */
    public static PostureSideFragment newInstance(int id) {
        Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        final PostureSideFragment fragment = new PostureSideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so eventUpdate can reach this fragment for its
        // whole lifetime, not only while its view exists.
        EventManager.get().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_posture_photo, container, false);
        /**
         * SwipeRefreshLayout
         * 下拉刷新
         */
        swipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(mActivity.getResources().getColor(R.color.colorPrimary));
        swipeRefreshLayout.setOnRefreshListener(this);
        layoutTop = (LinearLayout) mRootView.findViewById(R.id.layout_top);
        layoutSide = (LinearLayout) mRootView.findViewById(R.id.layout_side);
        gridView = (GridView) mRootView.findViewById(R.id.gridView);
        adapter = new PostureBackAdapter(mActivity, arrayList);
        gridView.setAdapter(adapter);
        gridView.setFocusable(false);
        gridView.setOnItemClickListener(this);
        // Loads page 1 as soon as the views exist; the request callbacks use gridView and the
        // layouts found above.
        onRefresh();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onRefresh() {
        page = 1;
        get();
    }

    /**
     * 获取会员体态列表
     */
    private void get() {
        // GET request for the member's records, 30 per page; the call is kept in mCall.
        mCall = UrlManager
                .okHttp(mActivity)
                .path("action/coachjson/member.jsp")
                .action("getMemberTitaiList")
                .put("pages", page)
                .put("member_id", getArguments().getInt(ARG_ID))
                .put("pn", "30")
                .get(new OkHttpManager.Callback() {
                    @Override
                    public void failure(OkHttpManager.Result result) {
                        // Both outcomes stop the refresh spinner first.
                        if (null != swipeRefreshLayout)
                            swipeRefreshLayout.setRefreshing(false);
                        // hasNetwork tells a failed request from a missing connection and picks
                        // the message to show.
                        if (result.hasNetwork())
                            LogManager.tS(mActivity, R.string.http_request_failure);
                        else
                            LogManager.tS(mActivity, R.string.http_not_network);
                    }

                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        if (null != swipeRefreshLayout)
                            swipeRefreshLayout.setRefreshing(false);
                        JSONObject jsonObject = result.jsonObject(false);
                        if (null != jsonObject) {
                            // Only a response whose "type" is true is parsed; otherwise its "msg"
                            // is shown and the grid keeps its old cells.
                            if (jsonObject.optBoolean("type", false)) {
                                parse(jsonObject);
                            } else {//其他错误
                                LogManager.tS(mActivity, jsonObject.optString("msg"));
                            }
                        }
                    }
                });
    }

    /**
     * 解析
     *
     * @param jsonObject
     */
    private void parse(JSONObject jsonObject) {
        // A first page replaces the cells; any other page would append to them.
        if (page == 1) {
            arrayList.clear();
        }
        JSONArray jsonArray = jsonObject.optJSONArray("dataArray");
        // One grid column per record, so a response with four records gives four columns.
        gridView.setNumColumns(jsonArray.length());
        // onItemClick divides by this value to find the row: the number of columns, one per
        // returned record, whatever the server's "counts" says.
        topCount = jsonArray.length();
        // With no records, header, labels and height stay as they were; only the cleared cell list
        // is redrawn.
        if (jsonArray.length() > 0) {
            ArrayList<Long> listTop = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.optJSONObject(i);
                if (null != json) {
                    // tice_time is read as seconds, and a missing value gives 0; addTopView
                    // multiplies it by 1000 before formatting.
                    listTop.add(json.optLong("tice_time", 0));
                }
            }
            addTopView(listTop);

            // Cleared before refilling so repeated loads don't stack labels; this order is the row
            // order of the grid and of the dialog titles.
            listSide.clear();
            listSide.add("头部");
            listSide.add("颈部");
            listSide.add("后方颈部肌肉是否过紧");
            listSide.add("前方颈部肌肉是否过弱");
            listSide.add("胸椎");
            listSide.add("胸部肌肉是否过紧");
            listSide.add("肩胛骨");
            listSide.add("上背肌肉是否过紧");
            listSide.add("腰椎");
            listSide.add("下背部肌肉是否过紧");
            listSide.add("腹部肌肉是否过弱");
            listSide.add("骨盆");
            listSide.add("髋屈肌是否过紧");
            listSide.add("臀部肌肉是否过弱");
            listSide.add("髋关节");
            listSide.add("膝关节");
            listSide.add("踝关节");
            int sideCount = listSide.size();
            addSideView(listSide);
            // Outer loop over labels, inner over records, matching how the GridView fills one row
            // across all columns. Example: 3 records give 17 × 3 = 51 cells, and record 1's value
            // for label 2 lands at index 2 × 3 + 1 = 7.
            for (int row = 0; row < sideCount; row++) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray array = jsonArray.optJSONObject(i).optJSONArray("tice_side");
                    HashMap<String, String> map = new HashMap<>();
                    // A record's tice_side is used only if it holds at least one entry per label;
                    // a shorter or missing array leaves that record's whole column blank.
                    if (null != array && array.length() > sideCount - 1) {
                        map.put("KEY_OPTION", array.optJSONObject(row).optString("option", ""));
                        map.put("KEY_ADVICE", array.optJSONObject(row).optString("advice", ""));
                    } else {
                        map.put("KEY_OPTION", "");
                        map.put("KEY_ADVICE", "");
                    }
                    arrayList.add(map);
                }
            }

            ViewGroup.LayoutParams layoutParams = gridView.getLayoutParams();
            // Fixed height of 101 dp per row plus 2 dp; 17 labels give 101 × 17 + 2 = 1719 dp.
            layoutParams.height = (int) DimenManager.dp2px(mActivity, (101 * sideCount + 2));
            gridView.setLayoutParams(layoutParams);
        }
        // Also after an empty refresh, so that no cell of the old list stays to be tapped.
        adapter.notifyDataSetChanged();
    }

    /**
     * 添加顶部日期
     *
     * @param list
     */
    private void addTopView(ArrayList<Long> list) {
        // Old date cells are removed so a reload doesn't add a second header.
        layoutTop.removeAllViewsInLayout();
        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        for (int i = 0; i < list.size(); i++) {
            View item = mActivity.getLayoutInflater().inflate(R.layout.layout_top, null);
            TextView textView = (TextView) item.findViewById(R.id.textView);
            // Each date cell is half of the screen width less 55 dp; on a 1080 px screen at
            // density 3 that is (1080 − 165) / 2 = 457 px.
            textView.setWidth((int) (width - DimenManager.dp2px(mActivity, 55)) / 2);
            textView.setText(DateManager.string(list.get(i) * 1000, "yyyy-MM-dd"));
            layoutTop.addView(item);
        }
    }

    /**
     * 添加左边提示
     *
     * @param strings
     */
    private void addSideView(ArrayList<String> strings) {
        // Old labels are removed for the same reason as in addTopView.
        layoutSide.removeAllViewsInLayout();
        for (int i = 0; i < strings.size(); i++) {
            View item = mActivity.getLayoutInflater().inflate(R.layout.layout_side, null);
            TextView textView = (TextView) item.findViewById(R.id.textView);
            textView.setText(strings.get(i));
            layoutSide.addView(item);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Integer division by the column count gives the label row; with 3 columns, position 7 is
        // row 2 and record 7 % 3 = 1.
        int row = position / topCount;
        // The row must index into listSide, so a position past the last label shows nothing.
        if (null != listSide && listSide.size() > 0 && listSide.size() > row) {
            String option = arrayList.get(position).get("KEY_OPTION");
            String advice = arrayList.get(position).get("KEY_ADVICE");
            // Blank cells, including every cell of a record with too short a tice_side, open no
            // dialog.
            if (!TextUtils.isEmpty(option) || !TextUtils.isEmpty(advice)) {
                String message = advice;
                // The option, when present, heads the message above the advice; otherwise the
                // advice alone is shown.
                if (!TextUtils.isEmpty(option))
                    message = option + "\n" + advice;
                new AlertDialog.Builder(mActivity)
                        .setTitle(listSide.get(row))
                        .setMessage(message)
                        .setPositiveButton("OK", null)
                        .create()
                        .show();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventManager.get().unregister(this);
    }

    @Subscribe
    public void eventUpdate(EventManager.Update e) {
        // Only updates sent from PostureSideAddActivity to this class reload, and page is reset so
        // parse replaces the grid instead of appending.
        if (e._fromClass.equals(PostureSideAddActivity.class) && e._toClass.equals(getClass())) {
            page = 1;
            get();
        }
    }
}
