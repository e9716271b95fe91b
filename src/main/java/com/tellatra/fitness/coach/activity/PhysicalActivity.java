/*
 * Shows a member's fitness-test results as a table: item labels down the left, one date per column
 * along the top, and a GridView of values in between. A refresh from onCreate, a swipe or an
 * update event from PhysicalAddActivity first requests the item names and rebuilds the label
 * column. Only after that succeeds does it call get() for the member's records, which parse lays
 * out into the shared arrayList that the adapter renders. The label count from the first request
 * sets how many rows parse fills, so the two requests must run in that order. The member id
 * travels in the launch Intent under ARG_ID.
 */
package com.tellatra.fitness.coach.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.adapter.PhysicalAdapter;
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

public class PhysicalActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Intent extra key for the member id; get() and the add menu action read it back, defaulting
     * to 0 when it is absent.
     */
    public static final String ARG_ID = "id";

    private LinearLayout mAddItem;
    private LinearLayout mAddTime;
    private GridView gridView;

    /**
     * Date header views, one per grid column, rebuilt by parse and shown in mAddTime.
     */
    private ArrayList<TextView> DayArray = new ArrayList<>();
    /**
     * Row label views, one per item plus the trailing summary label, rebuilt by getItemList; its
     * size fixes the row count that parse fills.
     */
    private ArrayList<TextView> itemArray = new ArrayList<>();
    /**
     * Backing data of the grid, one map per cell under KEY_VALUE, laid out row by row; the adapter
     * holds this same list, so it is cleared and refilled in place rather than replaced.
     */
    private ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
    private PhysicalAdapter adapter;

    /**
     * Display scale used to turn dp sizes into pixels, e.g. 50 dp becomes 150 px at density 3.0.
     */
    private float density;
    private SwipeRefreshLayout swipeRefreshLayout;

    public static void start(Context context, int userId)
    {
        Intent starter = new Intent(context, PhysicalActivity.class);
        starter.putExtra(ARG_ID, userId);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_measurements);
        initToolbar();

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(mActivity.getResources().getColor(R.color.colorPrimary));
        swipeRefreshLayout.setOnRefreshListener(this);

        mAddItem = (LinearLayout) findViewById(R.id.ll_add_item);
        mAddTime = (LinearLayout) findViewById(R.id.ll_add_time);

        gridView = (GridView) findViewById(R.id.gridView);

        adapter = new PhysicalAdapter(mActivity,arrayList);

        gridView.setAdapter(adapter);
        gridView.setFocusable(false);

        // Starts the first load; the request callbacks stop the refresh spinner whether the
        // request fails or succeeds.
        onRefresh();
        density = mActivity.getResources().getDisplayMetrics().density;
        // Registered so eventUpdate can reload after a record is added; onDestroy unregisters it.
        EventManager.get().register(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.add, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_add)
        {
            // Passes the same member id on to the add screen, whose later update event makes this
            // screen reload.
            PhysicalAddActivity.start(mActivity,getIntent().getIntExtra(ARG_ID, 0));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh()
    {
        getItemList();
    }

    private void getItemList()
    {
        // First of the two chained requests: fetches the item list with type 1.
        mCall = UrlManager.okHttp(mActivity)
                .path("action/coachjson/member.jsp")
                .action("getTiceItemList")
                .put("type", 1)
                .get(new OkHttpManager.Callback()
                {
                    @Override
                    public void failure(OkHttpManager.Result result)
                    {
                        if (swipeRefreshLayout != null)
                        {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        // hasNetwork separates a failed request from no connectivity and picks
                        // which toast to show.
                        if (result.hasNetwork())
                        {
                            LogManager.tS(mActivity, R.string.http_request_failure);
                        }
                        else
                        {
                            LogManager.tS(mActivity, R.string.http_not_network);
                        }
                    }

                    @Override
                    public void success(OkHttpManager.Result result) throws Exception
                    {
                        if (swipeRefreshLayout != null)
                        {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        JSONObject json = result.jsonObject(false);
                        if (json != null)
                        {
                            // The response's boolean type field marks success; otherwise its msg
                            // text is toasted and the current table stays as it is.
                            if (json.optBoolean("type", false))
                            {
                                // Old labels are dropped only on success, so a failed refresh
                                // leaves the previous rows on screen.
                                itemArray.clear();

                                ArrayList<String> list = new ArrayList<>();
                                JSONArray jsonArray = json.optJSONArray("item_array");
                                if (jsonArray != null && jsonArray.length() > 0)
                                {
                                    for (int i = 0; i < jsonArray.length(); i++)
                                    {
                                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                                        list.add(jsonObject.optString("item_name", ""));
                                    }
                                    // The summary label is added only when at least one item came
                                    // back, so an empty or missing item_array leaves no rows at
                                    // all.
                                    list.add("总建议");
                                }
                                for(String str:list)
                                {
                                    TextView textView = new TextView(mActivity);
                                    // Each label is 50 dp tall with a 1 dp top margin, so the
                                    // parent's background shows through as a divider between rows.
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * density));
                                    params.setMargins(0,(int) (1 * density),0,0);
                                    textView.setLayoutParams(params);
                                    textView.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
                                    textView.setText(str);
                                    textView.setTextColor(mActivity.getResources().getColor(R.color.textPrimary));
                                    textView.setGravity(Gravity.CENTER);
                                    itemArray.add(textView);
                                }
                                // get is started only from here, after the labels exist, because
                                // parse sizes the grid from itemArray.
                                setItemAdd();
                                get();
                            }
                            else
                            {
                                LogManager.tS(mActivity, json.optString("msg"));
                            }
                        }
                    }
                });
    }

    private void setItemAdd()
    {
        mAddItem.removeAllViews();
        for(int i=0;i<itemArray.size();i++)
        {
            mAddItem.addView(itemArray.get(i));
        }
    }

    private void setDayAdd()
    {
        mAddTime.removeAllViews();
        for(int i=0;i<DayArray.size();i++)
        {
            mAddTime.addView(DayArray.get(i));
        }
    }

    private void get()
    {
        // Second request: the member's test records, first page of 20, each of which becomes one
        // grid column.
        mCall = UrlManager.okHttp(mActivity)
                .path("action/coachjson/member.jsp")
                .action("getMemberTinengList")
                .put("member_id", getIntent().getIntExtra(ARG_ID, 0))
                .put("pages", 1)
                .put("pn", 20)
                .get(new OkHttpManager.Callback()
                {
                    @Override
                    public void failure(OkHttpManager.Result result)
                    {
                        if (swipeRefreshLayout != null)
                        {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        if (result.hasNetwork())
                        {
                            LogManager.tS(mActivity, R.string.http_request_failure);
                        }
                        else
                        {
                            LogManager.tS(mActivity, R.string.http_not_network);
                        }
                    }

                    @Override
                    public void success(OkHttpManager.Result result) throws Exception
                    {
                        if (swipeRefreshLayout != null)
                        {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        JSONObject json = result.jsonObject(false);
                        if (json != null)
                        {
                            if (json.optBoolean("type", false))
                            {
                                parse(json);
                            }
                            else
                            {
                                LogManager.tS(mActivity, json.optString("msg"));
                            }
                        }
                    }
                });
    }

    private void parse(JSONObject jsonObject)
    {
        arrayList.clear();
        DayArray.clear();
        JSONArray jsonArray = jsonObject.optJSONArray("dataArray");
        if(jsonArray!=null)
        {
            if(jsonArray.length()>0)
            {
                // One grid column per date record, so the columns line up with the DayArray
                // headers built below in the same order.
                gridView.setNumColumns(jsonArray.length());

                //先把gridview填满
                int count = itemArray.size();
                // Every cell is pre-filled with an empty value so results can be written by index;
                // with 3 items plus the summary row (count 4) and 3 dates, total is 12.
                int total = count * jsonArray.length();

                for(int i=0;i<total;i++)
                {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("KEY_VALUE", "");
                    arrayList.add(map);
                }

                for(int i=0;i<jsonArray.length();i++)
                {
                    JSONObject item = jsonArray.optJSONObject(i);
                    // The tice_time field is multiplied by 1000 before being formatted as
                    // yyyy-MM-dd; a missing field gives 0.
                    long tice_time = item.optLong("tice_time",0)*1000;

                    //设置时间列表
                    TextView textView = new TextView(mActivity);
                    // Date headers are 100 dp wide with a 1 dp right margin that acts as a column
                    // divider.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (100 * density), ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0,0,(int) (1 * density),0);
                    textView.setLayoutParams(params);
                    textView.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
                    textView.setText(DateManager.string(tice_time, "yyyy-MM-dd"));
                    textView.setTextColor(mActivity.getResources().getColor(R.color.textPrimary));
                    textView.setGravity(Gravity.CENTER);
                    textView.setPadding(0,(int) (12 * density),0,(int) (12 * density));
                    DayArray.add(textView);

                    JSONArray tineng_result = item.optJSONArray("tineng_result");
                    if(tineng_result!=null&&tineng_result.length()>0)
                    {
                        for(int j=0;j<tineng_result.length();j++)
                        {
                            JSONObject result = tineng_result.optJSONObject(j);
                            // Cell text joins each result with its unit, and the second part is
                            // appended unless second_result is the string 0; e.g. 12 with unit s
                            // gives 12s, and adding second 5 with unit cm gives 12s5cm.
                            String value = result.optString("first_result","") + result.optString("first_unit","");
                            if(!result.optString("second_result","").equals("0"))
                            {
                                value += result.optString("second_result","")+result.optString("second_unit","");
                            }

                            // With 3 columns, date i=1 and result j=2 land in cell 1+3*2=7, which
                            // is row 2, column 1.
                            int k = i + (jsonArray.length())*j;   //每一项的坐标 = i +(总列数)*j,  i为第几列，j为第几项
                            HashMap<String, String> map = arrayList.get(k);
                            map.put("KEY_VALUE", value);
                        }
                        // A date with no tineng_result entries gets no summary either, so its
                        // whole column stays blank.
                        String summary = item.optString("summary","");

                        // The summary goes in the last row, the one labelled 总建议, however many
                        // results the date has.
                        int m = i + (jsonArray.length())*(count - 1);    //总建议位于该列最后一行
                        // With count 4 and 3 columns, date 1's summary goes to cell 1+3*3=10,
                        // which is row 3, column 1.
                        HashMap<String, String> map = arrayList.get(m);
                        map.put("KEY_VALUE", summary);
                    }
                }
            }
            // This runs even when dataArray is empty, so an empty array clears the grid and the
            // dates, while a missing array leaves them untouched.
            setDayAdd();
            // The adapter is told that arrayList changed in place; together with setNumColumns
            // above, this redraws the grid with the new shape.
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Matches the register call in onCreate, so a destroyed screen stops receiving update
        // events.
        EventManager.get().unregister(this);
    }

    @Subscribe
    public void eventUpdate(EventManager.Update event)
    {
        // Reacts only to updates sent from PhysicalAddActivity and addressed to this class, then
        // reloads both the labels and the records.
        if (event._fromClass.equals(PhysicalAddActivity.class) && event._toClass.equals(getClass()))
        {
            getItemList();
        }
    }
}
