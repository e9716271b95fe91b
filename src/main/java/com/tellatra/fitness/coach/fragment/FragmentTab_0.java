/*
 * Shows a strip with one cell per day of the selected month, each cell with a class count, and
 * below it two lists of members for the chosen day: those in the server's arranged array and those
 * in its not-arranged array. The chosen day is kept in selectorDate. A strip tap, the date picker,
 * pull-to-refresh, the reload button and bus events each rerun initGalleryData, getMembersByDay,
 * or both. Both loaders call the same endpoint with a seconds timestamp and hand the JSON to
 * parseMonthData or parseMembersData. These fill lists that the adapters share by reference. The
 * member request moves MS903 between its loading, reload and empty states, while the month request
 * stops the swipe spinner.
 */
package com.tellatra.fitness.coach.fragment;

import a.xi.ba.datepicker.DatePicker;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.elvitec.recycleritemclick.OnRecyclerItemClickListener;
import com.github.elvitec.widget.MS903;
import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.activity.CourseDetailsActivity;
import com.tellatra.fitness.coach.activity.CourseDetailsAddActivity;
import com.tellatra.fitness.coach.activity.MsgActivity;
import com.tellatra.fitness.coach.adapter.Tab0CalendarAdapter;
import com.tellatra.fitness.coach.adapter.Tab0NotPlannedAdapter;
import com.tellatra.fitness.coach.adapter.Tab0PlannedAdapter;
import com.tellatra.fitness.coach.widget.RecycleViewForScrollView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import x.y.z.base.BaseFragment;
import x.y.z.manager.DateManager;
import x.y.z.manager.EventManager;
import x.y.z.manager.LogManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

public class FragmentTab_0 extends BaseFragment implements View.OnClickListener, DatePicker.OnDateSelectedListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * 24 * 60 * 60 * 1000 milliseconds, used to step from the first day of the month to each later
     * day.
     */
    private static final long ONE_DAY = 86400000L;
    /**
     * Set in onViewCreated and used by parseMonthData to change the message icon. It is null until
     * then, which is why that method checks it.
     */
    private Menu menu;
    private DatePicker datePicker;
    private TextView txtDate;
    private CoordinatorLayout coordinator;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MS903 ms903;
    private RecyclerView recyclerViewCalendar;
    /**
     * Holds one map per day, with the last day at index 0. ARG_DATE is a millisecond timestamp
     * stored as a string, and ARG_CLASS_NUM is "" until month data arrives. mCalendarAdapter holds
     * this same list, so it must be cleared and refilled, never replaced.
     */
    private ArrayList<HashMap<String, String>> mMonthList = new ArrayList<>();
    private Tab0CalendarAdapter mCalendarAdapter;
    /**
     * Sent to the server divided by 1000, as seconds. It also decides whether a member without a
     * class may still be arranged.
     */
    private long selectorDate;//选择的时间戳，时分秒都为0
    private LinearLayout mPlannedLayout, mNotPlannedLayout;
    private TextView txtPlannedNum, txtNotPlannedNum;
    /**
     * Planned entries carry six keys, including KEY_CLASS_ID, which the click handler opens.
     * Not-planned entries carry only member id, name and head picture.
     */
    private ArrayList<HashMap<String, String>> mPlannedList = new ArrayList<>();
    private ArrayList<HashMap<String, String>> mNotPlannedList = new ArrayList<>();
    private Tab0PlannedAdapter mPlannedAdapter;
    private Tab0NotPlannedAdapter mNotPlannedAdapter;

    public FragmentTab_0() {
    }

    public static FragmentTab_0 newInstance() {

        Bundle args = new Bundle();

        // The arguments bundle is empty, and this class never reads it.
        FragmentTab_0 fragment = new FragmentTab_0();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy, so eventUpdate receives Update events between these
        // two calls.
        EventManager.get().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Stored in the inherited mRootView, which onViewCreated uses for every view lookup.
        mRootView = inflater.inflate(R.layout.fragment_tab_0, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar mToolbar = (Toolbar) mRootView.findViewById(R.id.toolbar_tab0);
        mToolbar.inflateMenu(R.menu.tab_0);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean isConsume = false;
                // Only the message item is consumed, so any other item returns false.
                if (item.getItemId() == R.id.action_msg) {
                    isConsume = true;
                    mActivity.startActivity(new Intent(mActivity, MsgActivity.class));
                }
                return isConsume;
            }
        });
        // Kept so that parseMonthData can later change the message icon on this menu.
        menu = mToolbar.getMenu();
        coordinator = (CoordinatorLayout) mRootView.findViewById(R.id.coordinator);
        txtDate = (TextView) mRootView.findViewById(R.id.txt_date);
        datePicker = (DatePicker) mRootView.findViewById(R.id.datePicker);
        if (datePicker != null) {
            // The picker reports its choice back through onDateSelected.
            datePicker.setOnDateSelectedListener(this);
        }
        mRootView.findViewById(R.id.ll_date).setOnClickListener(this);
        ms903 = (MS903) mRootView.findViewById(R.id.ms903);
        if (ms903 != null) {
            ms903.setOnReLoadListener(new MS903.OnReLoadListener() {
                @Override
                public void onReload(View view) {
                    // Reload reruns both loaders: the strip and its counts, then the day's
                    // members.
                    initGalleryData();
                    getMembersByDay();
                }
            });
            // Loading stays visible until a successful member response dismisses it, or until a
            // failed one replaces it with the reload view.
            ms903.showLoading();
        }
        mSwipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipe_refresh_layout);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setColorSchemeColors(mActivity.getResources().getColor(R.color.colorPrimary));
            mSwipeRefreshLayout.setOnRefreshListener(this);
        }
        recyclerViewCalendar = (RecyclerView) mRootView.findViewById(R.id.recycler_view_calendar);
        // One row laid out horizontally with reverseLayout true, so position 0 sits at the far
        // end. Because initGalleryData reverses the list, day 1 ends up at the start and the last
        // day at the end.
        recyclerViewCalendar.setLayoutManager(new GridLayoutManager(mActivity, 1, GridLayoutManager.HORIZONTAL, true));
        mCalendarAdapter = new Tab0CalendarAdapter(mActivity, mMonthList);
        recyclerViewCalendar.setAdapter(mCalendarAdapter);
        recyclerViewCalendar.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (parent.getChildAdapterPosition(view) != 0) {
                    // A 2dp gap on the right of every cell except position 0.
                    outRect.right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
                }
            }
        });
        recyclerViewCalendar.addOnItemTouchListener(new OnRecyclerItemClickListener(recyclerViewCalendar) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder viewHolder, MotionEvent event) {
                // The date is taken only if non-empty. The highlight still moves, and members are
                // fetched for the current selectorDate either way.
                if (!TextUtils.isEmpty(mMonthList.get(viewHolder.getAdapterPosition()).get("ARG_DATE"))) {
                    selectorDate = Long.parseLong(mMonthList.get(viewHolder.getAdapterPosition()).get("ARG_DATE"));
                }
                mCalendarAdapter.setSelectItem(viewHolder.getAdapterPosition());

                // Month counts are not fetched again, since a tap inside the strip stays in the
                // same month.
                getMembersByDay();
            }
        });
        mPlannedLayout = (LinearLayout) mRootView.findViewById(R.id.ll_planned);
        txtPlannedNum = (TextView) mRootView.findViewById(R.id.txt_planned_num);
        RecycleViewForScrollView mPlannedRecycleView = (RecycleViewForScrollView) mRootView.findViewById(R.id.recycler_view_planned);
        mPlannedRecycleView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (parent.getChildAdapterPosition(view) != 0) {
                    outRect.top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                }
            }
        });
        mPlannedRecycleView.addOnItemTouchListener(new OnRecyclerItemClickListener(mPlannedRecycleView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder viewHolder, MotionEvent event) {
                // Only planned entries carry KEY_CLASS_ID, which is the value passed to the
                // details screen.
                CourseDetailsActivity.start(mActivity, mPlannedList.get(viewHolder.getAdapterPosition()).get("KEY_CLASS_ID"));
            }
        });
        mPlannedAdapter = new Tab0PlannedAdapter(mActivity, mPlannedList);
        mPlannedRecycleView.setAdapter(mPlannedAdapter);
        mNotPlannedLayout = (LinearLayout) mRootView.findViewById(R.id.ll_not_planned);
        txtNotPlannedNum = (TextView) mRootView.findViewById(R.id.txt_not_planned_num);
        RecycleViewForScrollView mNotPlannedRecycleView = (RecycleViewForScrollView) mRootView.findViewById(R.id.recycler_view_not_planned);
        mNotPlannedRecycleView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (parent.getChildAdapterPosition(view) != 0) {
                    outRect.top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                }
            }
        });
        mNotPlannedRecycleView.addOnItemTouchListener(new OnRecyclerItemClickListener(mNotPlannedRecycleView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder viewHolder, MotionEvent event) {
                // Today's midnight is found by formatting the current time as yyyy-MM-dd and
                // parsing it back. Any selected day before that is refused, while today and later
                // days open the add screen.
                if (selectorDate < DateManager.timestamp(DateManager.string(System.currentTimeMillis(), "yyyy-MM-dd"), "yyyy-MM-dd")) {
                    LogManager.shortSnackbar(coordinator, "时间已过，不可再安排。");
                } else {
                    // Passes the member id together with the selected day's timestamp.
                    CourseDetailsAddActivity.start(mActivity, mNotPlannedList.get(viewHolder.getAdapterPosition()).get("KEY_MEMBER_ID"), selectorDate);
                }
            }
        });
        mNotPlannedAdapter = new Tab0NotPlannedAdapter(mNotPlannedList);
        mNotPlannedRecycleView.setAdapter(mNotPlannedAdapter);
        // Must be set before initGalleryData, which reads selectorDate. The adapters created above
        // must also exist by now, since that method calls mCalendarAdapter.
        selectorDate = DateManager.timestamp(DateManager.string(System.currentTimeMillis(), "yyyy-MM-dd"), "yyyy-MM-dd");
        txtDate.setText(String.format(Locale.getDefault(), "%d月", DateManager.month(System.currentTimeMillis())));
        initGalleryData();
        getMembersByDay();
    }

    private void initGalleryData() {
        mMonthList.clear();
        // Leap-year rule: 2024 gets 29 days, 1900 gets 28 (divisible by 100 but not 400), and 2000
        // gets 29.
        int[] monDays = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int year = DateManager.year(selectorDate);
        if (((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0)) {
            monDays[1]++;
        }
        // Indexing with month - 1 requires DateManager.month to return 1 to 12.
        int daysInMonth = monDays[DateManager.month(selectorDate) - 1];
        // Formatting as yyyy-MM and parsing back gives midnight of the 1st of the selected month.
        long firstDayOfMonth = DateManager.timestamp(DateManager.string(selectorDate, "yyyy-MM"), "yyyy-MM");
        for (int i = 0; i < daysInMonth; i++) {
            // i is widened to long before the multiply. For example, i = 2 gives the 1st plus
            // 172,800,000 ms, which is midnight of the 3rd.
            long date = firstDayOfMonth + i * ONE_DAY;
            HashMap<String, String> map = new HashMap<>();
            map.put("ARG_DATE", String.valueOf(date));
            // Left empty until parseMonthData matches a server day to this date.
            map.put("ARG_CLASS_NUM", "");
            mMonthList.add(map);
        }
        // After the reverse, index 0 is the last day. In a 30-day month, day 1 sits at index 29.
        Collections.reverse(mMonthList);
        int position = -1;
        for (int i = 0; i < mMonthList.size(); i++) {
            // selectorDate is cut to midnight before comparing, so a picker time with hours still
            // matches its day. Dates differ by whole days, so at most one index matches, and
            // position stays -1 if none does.
            if (Long.parseLong(mMonthList.get(i).get("ARG_DATE")) == DateManager.timestamp(DateManager.string(selectorDate, "yyyy-MM-dd"), "yyyy-MM-dd")) {
                position = i;
                mCalendarAdapter.setSelectItem(i);
            }
        }
        mCalendarAdapter.notifyDataSetChanged();
        recyclerViewCalendar.smoothScrollToPosition(position);
        // Counts are fetched after the rebuild so they land in the new maps.
        getClassNumByMonth();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_date) {
            if (datePicker != null) {
                // The header toggles the picker, showing it if hidden and dismissing it if shown.
                if (!datePicker.isShowing()) {
                    datePicker.show();
                } else {
                    datePicker.dismiss();
                }
            }
        }
    }

    @Override
    public void onDateSelected(long time) {
        // The picker's time is stored as given, and the month label follows it. The strip is
        // rebuilt for that month, and that day's members are loaded.
        selectorDate = time;
        txtDate.setText(String.format(Locale.getDefault(), "%d月", DateManager.month(time)));
        initGalleryData();
        getMembersByDay();
    }

    /**
     * 获取当月每天的数据
     */
    private void getClassNumByMonth() {
        // Without a network, only the refresh spinner is stopped.
        if (UrlManager.netCheck(mActivity, coordinator)) {
            mCall = UrlManager.okHttp(mActivity)
                    .path("action/coachjson/user_index.jsp")
                    .action("getClassNumByMonth")
                    .put("get_month", selectorDate / 1000)
                    .get(new OkHttpManager.Callback() {
                        @Override
                        public void failure(OkHttpManager.Result result) throws Exception {
                            // On failure the spinner stops and the counts stay "".
                            if (mSwipeRefreshLayout != null) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }

                        @Override
                        public void success(OkHttpManager.Result result) throws Exception {
                            if (mSwipeRefreshLayout != null) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                            JSONObject response = result.jsonObject(false);
                            if (null != response) {
                                // A response whose type is not true is dropped without any
                                // message.
                                if (response.optBoolean("type", false)) {
                                    parseMonthData(response);
                                }
                            }
                        }
                    });
        } else {
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    private void parseMonthData(JSONObject response) {
        // A positive has_message shows the dotted icon, while zero or a missing value shows the
        // plain one.
        if (response.optInt("has_message", 0) > 0) {
            if (menu != null) {
                menu.findItem(R.id.action_msg).setIcon(R.mipmap.ic_msg_dot_green);
            }
        } else {
            if (menu != null) {
                menu.findItem(R.id.action_msg).setIcon(R.mipmap.ic_messaga_white_42x42);
            }
        }
        JSONArray dayArray = response.optJSONArray("day_array");
        if (null != dayArray && dayArray.length() > 0) {
            for (int i = 0; i < dayArray.length(); i++) {
                for (int j = 0; j < mMonthList.size(); j++) {
                    // Server days are in seconds and are multiplied by 1000, then compared as
                    // strings with ARG_DATE. For example, day 1000 becomes "1000000". Days the
                    // server leaves out keep "".
                    if (String.valueOf(dayArray.optJSONObject(i).optLong("day") * 1000).equals(mMonthList.get(j).get("ARG_DATE"))) {
                        mMonthList.get(j).put("ARG_CLASS_NUM", dayArray.optJSONObject(i).optString("class_num", ""));
                    }
                }
            }
            // The strip is redrawn only when the server sent at least one day.
            mCalendarAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 获取选中日期的学员预约信息
     */
    private void getMembersByDay() {
        if (UrlManager.netCheck(mActivity, coordinator)) {
            mCall = UrlManager.okHttp(mActivity)
                    .path("action/coachjson/user_index.jsp")
                    .action("getMembersByDay")
                    .put("get_day", selectorDate / 1000)
                    .get(new OkHttpManager.Callback() {
                        @Override
                        public void failure(OkHttpManager.Result result) throws Exception {
                            if (ms903 != null) {
                                // On failure the reload view is shown, and the snackbar reports
                                // either a request failure or no network, depending on hasNetwork.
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
                                // Both overlays are cleared before parsing, so parseMembersData
                                // can still show the empty view.
                                ms903.dismissLoading();
                                ms903.dismissReload();
                            }
                            JSONObject response = result.jsonObject(false);
                            if (null != response) {
                                if (response.optBoolean("type", false)) {
                                    parseMembersData(response);
                                } else {
                                    if (ms903 != null) {
                                        ms903.showReload();
                                    }
                                    LogManager.shortSnackbar(coordinator, response.optString("msg", getString(R.string.http_unknown)));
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
            // Without a network, the reload view is shown and no request is sent.
            if (ms903 != null) {
                ms903.showReload();
            }
        }
    }

    private void parseMembersData(JSONObject response) {
        // Both lists are cleared first, so rows from the previously selected day never remain.
        mPlannedList.clear();
        mNotPlannedList.clear();
        boolean hasData = false;
        JSONArray plannedArray = response.optJSONArray("arrange_array");
        if (null != plannedArray && plannedArray.length() > 0) {
            hasData = true;
            mPlannedLayout.setVisibility(View.VISIBLE);
            // The count label comes from the array length. For example, 3 entries gives "3人".
            txtPlannedNum.setText(String.format(Locale.getDefault(), "%d人", plannedArray.length()));
            for (int i = 0; i < plannedArray.length(); i++) {
                HashMap<String, String> map = new HashMap<>();
                map.put("KEY_MEMBER_ID", plannedArray.optJSONObject(i).optString("member_id", ""));
                map.put("KEY_MEM_NAME", plannedArray.optJSONObject(i).optString("mem_name", ""));
                map.put("KEY_MEM_HEADPIC", plannedArray.optJSONObject(i).optString("mem_headpic", ""));
                map.put("KEY_CLASS_ID", plannedArray.optJSONObject(i).optString("class_id", ""));
                map.put("KEY_FITNESS_TARGET", plannedArray.optJSONObject(i).optString("fitness_target", ""));
                map.put("KEY_FITNESS_TIME", plannedArray.optJSONObject(i).optString("fitness_time", ""));
                mPlannedList.add(map);
            }
            mPlannedAdapter.notifyDataSetChanged();
        } else {
            // An empty or missing array hides the whole section and clears its count instead of
            // notifying the adapter.
            mPlannedLayout.setVisibility(View.GONE);
            txtPlannedNum.setText("");
        }
        JSONArray notPlannedArray = response.optJSONArray("not_arrange_array");
        if (null != notPlannedArray && notPlannedArray.length() > 0) {
            hasData = true;
            mNotPlannedLayout.setVisibility(View.VISIBLE);
            txtNotPlannedNum.setText(String.format(Locale.getDefault(), "%d人", notPlannedArray.length()));
            for (int i = 0; i < notPlannedArray.length(); i++) {
                HashMap<String, String> map = new HashMap<>();
                map.put("KEY_MEMBER_ID", notPlannedArray.optJSONObject(i).optString("member_id", ""));
                map.put("KEY_MEM_NAME", notPlannedArray.optJSONObject(i).optString("mem_name", ""));
                map.put("KEY_MEM_HEADPIC", notPlannedArray.optJSONObject(i).optString("mem_headpic", ""));
                mNotPlannedList.add(map);
            }
            mNotPlannedAdapter.notifyDataSetChanged();
        } else {
            mNotPlannedLayout.setVisibility(View.GONE);
            txtNotPlannedNum.setText("");
        }
        // The empty view appears only when both arrays are missing or empty.
        if (hasData) {
            if (ms903 != null) {
                ms903.dismissEmpty();
            }
        } else {
            if (ms903 != null) {
                ms903.showEmpty(mActivity.getResources().getDrawable(R.mipmap.ic_no_data), "暂无任何数据记录");
            }
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads both parts. The spinner is stopped from the month request's
        // callbacks and from its no-network branch.
        initGalleryData();
        getMembersByDay();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventManager.get().unregister(this);
    }

    @Subscribe
    public void eventUpdate(EventManager.Update update) {
        // Updates addressed to other classes are ignored.
        if (update._toClass.equals(getClass())) {
            if (MsgActivity.class.equals(update._fromClass)) {
                //更新当月数据
                getClassNumByMonth();
            } else if (CourseDetailsAddActivity.class.equals(update._fromClass)) {
                // After a member is arranged, the strip is rebuilt and the day's lists are
                // reloaded.
                initGalleryData();
                //更新选中日期的数据
                getMembersByDay();
            }
        }
    }
}
