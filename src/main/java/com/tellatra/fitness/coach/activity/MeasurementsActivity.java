/*
 * Shows a member's body-measurement history as a table: a column of sixteen measurement labels on
 * the left, a row of record dates across the top, and a GridView holding one value for each label
 * and date. onCreate builds the label views once, then onRefresh calls get, which fetches the
 * member's records and hands a successful reply to parse. parse rebuilds arrayList (read by the
 * adapter) and DayArray (the date header) together, so the grid columns and the dates stay
 * aligned. A swipe, or an EventManager update aimed at this class, repeats the same fetch.
 */
package com.tellatra.fitness.coach.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.adapter.MeasurementsAdapter;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import x.y.z.base.BaseActivity;
import x.y.z.manager.DateManager;
import x.y.z.manager.EventManager;
import x.y.z.manager.LogManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

public class MeasurementsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener{

    private static final String ARG_ID = "id";

    /**
     * The member id goes into the intent; it is read back with a default of 0 both for the fetch
     * and for the add action.
     */
    public static void start(Context context, int id) {
        Intent starter = new Intent(context, MeasurementsActivity.class);
        starter.putExtra(ARG_ID, id);
        context.startActivity(starter);
    }

    /**
     * Date header views, one per record from the last successful parse; parse rebuilds them and
     * setDayAdd shows them in mAddTime.
     */
    private ArrayList<TextView> DayArray = new ArrayList<TextView>();
    private LinearLayout mAddItem, mAddTime;
    /**
     * Label views built once in onCreate; their count sets how many grid rows parse allocates for
     * each record.
     */
    private ArrayList<TextView> itemArray = new ArrayList<TextView>();
    private SwipeRefreshLayout swipeRefreshLayout;
    private MeasurementsAdapter adapter;
    private GridView gridView;
    /**
     * Screen density used to turn dp sizes into pixels; for example, 50dp at density 2.0 becomes
     * 100px.
     */
    private float density;
    /**
     * One map per grid cell, with its text under KEY_VALUE, stored row after row; parse edits this
     * list in place and then notifies the adapter built on it.
     */
    private ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so eventUpdate receives bus posts only
        // while the activity exists.
        EventManager.get().register(this);
        //布局
        setContentView(R.layout.fragment_measurements);
        initToolbar();//初始化ToolBar
        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(mActivity.getResources().getColor(R.color.colorPrimary));
        swipeRefreshLayout.setOnRefreshListener(this);
        //设置列表
        mAddItem = (LinearLayout)findViewById(R.id.ll_add_item);
        mAddTime = (LinearLayout)findViewById(R.id.ll_add_time);
        gridView = (GridView)findViewById(R.id.gridView);

        adapter = new MeasurementsAdapter(mActivity,arrayList);
        gridView.setAdapter(adapter);
        gridView.setFocusable(false);
        // The label order must match the row order parse writes: row 0 is weight and row 15, the
        // last, is the summary.
        String[] itemNames = { "体重(kg)", "骨骼肌(kg)", "体脂肪(kg)","蛋白质(%)","无机盐(kg)","身体总水分(L)","身体质量指数(kg/m2)",
                "体脂百分比","细胞外水分比率(%)","上臂围(cm)", "胸围(cm)","腰围(cm)","臀围(cm)","大腿围(cm)","小腿围(cm)","总建议"};
        density = mActivity.getResources().getDisplayMetrics().density;
        for (String itemName : itemNames) {//设置测量项目列表
            TextView view = new TextView(mActivity);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int)(50*density));
            lp.setMargins(0, (int)(1*density), 0, 0);
            view.setLayoutParams(lp);
            view.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
            view.setText(itemName);
            view.setTextColor(mActivity.getResources().getColor(R.color.textPrimary));
            view.setGravity(Gravity.CENTER);

            itemArray.add(view);
        }
        // Runs after the loop so that every label built above is added to the left column.
        setItemAdd();
        // Starts the first load directly; nothing here sets the spinner to refreshing, so only the
        // fetch runs.
        onRefresh();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandle = false;

        switch (item.getItemId()) {
            case R.id.action_add:
                // Opens the add screen for the same member id; any other item falls through to the
                // superclass.
                MeasurementsAddActivity.start(mActivity,getIntent().getIntExtra(ARG_ID, 0));//添加体测
                isHandle = true;
                break;
        }

        if(!isHandle) {
            return super.onOptionsItemSelected(item);
        }

        return isHandle;
    }
    @Override
    public void onRefresh() {
        get();
    }
    /**
     * removeAllViews first, so a repeated call does not add the labels twice.
     */
    private void setItemAdd() {
        // 设置列表
        mAddItem.removeAllViews();
        for (int i = 0; i < itemArray.size(); i++) {
            mAddItem.addView(itemArray.get(i));


        }
    }

    /**
     * Same clear-then-add pattern for the date header; with no records DayArray is empty and the
     * header ends up blank.
     */
    private void setDayAdd() {
        // 设置时间
        mAddTime.removeAllViews();
        for (int i = 0; i < DayArray.size(); i++) {

            mAddTime.addView(DayArray.get(i));
        }
    }
    /**
     * Requests only page 1 with pn 20, and a successful reply replaces the whole table rather than
     * appending to it.
     */
    private void get() {
        mCall = UrlManager.okHttp(mActivity)
                .path("action/coachjson/member.jsp")
                .action("getMemberTiceList")
                .put("member_id", getIntent().getIntExtra(ARG_ID, 0))
                .put("pages", 1)
                .put("pn", 20)
                .get(new OkHttpManager.Callback() {
                        @Override
                        public void failure(OkHttpManager.Result result) {
                            // Both callbacks stop the spinner before reporting, whether or not a
                            // swipe started the load.
                            if (swipeRefreshLayout != null) {
                                swipeRefreshLayout.setRefreshing(false);
                            }

                            // Picks the generic failure toast or the no-network toast, depending
                            // on what the result reports.
                            if(result.hasNetwork()) {
                                LogManager.tS(mActivity, R.string.http_request_failure);
                            } else {
                                LogManager.tS(mActivity, R.string.http_not_network);
                            }
                        }
                        @Override
                        public void success(OkHttpManager.Result result) throws Exception {
                            if (swipeRefreshLayout != null) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                            // A null body is ignored, leaving the previous table on screen.
                            JSONObject jsonObject = result.jsonObject(false);
                            if (jsonObject != null) {
                                // When type is false the server message is shown as a toast and
                                // the table is left unchanged.
                                if (jsonObject.optBoolean("type", false)) {
                                    parse(jsonObject);//解析数据
                                } else {
                                    LogManager.tS(mActivity, jsonObject.optString("msg"));
                                }
                            }
                    }
                });
    }
    /**
     * With n records the grid gets n columns, and arrayList is first filled with 16×n blank cells
     * so that every index can be set by arrayList.get. The cell for label row r and record i sits
     * at r*n+i. With n=3, record 1's weight is at 1, its skeletal-muscle value at 3+1=4, and
     * record 2's summary at 15*3+2=47.
     */
    private void parse(JSONObject jsonObject) {
        arrayList.clear();
        DayArray.clear();
        JSONArray jsonArray = jsonObject.optJSONArray("dataArray");
        // An empty dataArray skips the filling but still clears the header and notifies the
        // adapter with an empty list.
        if (jsonArray != null) {//解析dataArray
            if(jsonArray.length() > 0) {
                gridView.setNumColumns(jsonArray.length());
                // Blank placeholders mean any field missing from a record shows as an empty cell.
                for(int j = 0; j < itemArray.size() * jsonArray.length(); j++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("KEY_VALUE", "");
                    arrayList.add(map);
                }
                for(int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.optJSONObject(i);
                    // The value is multiplied by 1000 before it is formatted; a missing field
                    // gives 0.
                    long ticeTime = object.optLong("tice_time", 0L) * 1000;
                    //设置时间
                    TextView view = new TextView(mActivity);
                    // Each date is 100dp wide with a 1dp right margin and 12dp of padding above
                    // and below.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)(100*density), LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(0, 0, (int)(1*density), 0);
                    view.setLayoutParams(lp);
                    view.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
                    view.setText(DateManager.string(ticeTime, "yyyy-MM-dd"));
                    view.setTextColor(mActivity.getResources().getColor(R.color.textPrimary));
                    view.setGravity(Gravity.CENTER);
                    view.setPadding(0, (int)(12*density), 0, (int)(12*density));

                    DayArray.add(view);

                    //解析数据
                    HashMap<String, String> map = arrayList.get(i);

                    map.put("KEY_VALUE", object.optString("mem_weight", ""));//体重
                    // Each following measurement lies one row further on, an offset of n cells.
                    map = arrayList.get(jsonArray.length()+i);

                    map.put("KEY_VALUE", object.optString("gugejizhongliang", ""));//骨骼肌重量(kg)

                    map = arrayList.get(jsonArray.length()*2+i);

                    map.put("KEY_VALUE", object.optString("zhifangzhongliang", ""));//脂肪重量(kg)

                    map = arrayList.get(jsonArray.length()*3+i);

                    map.put("KEY_VALUE", object.optString("danbaizhi", ""));//蛋白质


                    map = arrayList.get(jsonArray.length()*4+i);

                    map.put("KEY_VALUE", object.optString("wujiyan", ""));//无机盐


                    map = arrayList.get(jsonArray.length()*5+i);

                    map.put("KEY_VALUE", object.optString("shentishuifen", ""));//身体总水分

                    map = arrayList.get(jsonArray.length()*6+i);

                    map.put("KEY_VALUE", object.optString("shentizhiliangzhishu", ""));//BMI

                    map = arrayList.get(jsonArray.length()*7+i);

                    map.put("KEY_VALUE", object.optString("tizhilv", ""));//体脂百分比

                    map = arrayList.get(jsonArray.length()*8+i);

                    map.put("KEY_VALUE", object.optString("xibaoshuifenbilv", ""));//细胞外水分比率

                    map = arrayList.get(jsonArray.length()*9+i);

                    map.put("KEY_VALUE", object.optString("shangbiwei", ""));//上臂围(cm)

                    map = arrayList.get(jsonArray.length()*10+i);

                    map.put("KEY_VALUE", object.optString("xiongwei", ""));//胸围(cm)

                    map = arrayList.get(jsonArray.length()*11+i);

                    map.put("KEY_VALUE", object.optString("yaowei", ""));//腰围

                    map = arrayList.get(jsonArray.length()*12+i);

                    map.put("KEY_VALUE", object.optString("tunwei", ""));//臀围

                    map = arrayList.get(jsonArray.length()*13+i);

                    map.put("KEY_VALUE", object.optString("datuiwei", ""));//大腿围

                    map = arrayList.get(jsonArray.length()*14+i);

                    map.put("KEY_VALUE", object.optString("xiaotuiwei", ""));//小腿围

                    map = arrayList.get(jsonArray.length()*15+i);

                    // Row 15, the last, matches the final label in itemNames.
                    map.put("KEY_VALUE", object.optString("summary", ""));//总建议

                }
            }

            // The header and the grid are refreshed together so the dates line up with the
            // columns.
            setDayAdd();
            adapter.notifyDataSetChanged();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        EventManager.get().unregister(this);
    }

    @Subscribe
    public void eventUpdate(EventManager.Update update) {
        // Posts aimed at other classes are ignored; a matching post reloads the first page.
        if (update._toClass.equals(getClass())) {
            get();
        }
    }
}
