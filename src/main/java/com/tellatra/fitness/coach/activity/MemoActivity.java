/*
 * Lists a member's notes in a RecyclerView and opens the edit screen either for a tapped note or
 * from the add menu. get checks connectivity, requests the member's note list, and moves the ms903
 * view through its loading, reload and empty states according to the outcome. parse then installs
 * a new list and a new adapter. The raw JSONArray from the last parse is kept in array so that a
 * tap can pass the matching JSON object to EditMemoActivity.
 */
package com.tellatra.fitness.coach.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.github.elvitec.recycleritemclick.OnRecyclerItemClickListener;
import com.github.elvitec.widget.MS903;
import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.adapter.MemoListAdapter;
import com.tellatra.fitness.coach.utils.JSONUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import x.y.z.base.BaseActivity;
import x.y.z.manager.EventManager;
import x.y.z.manager.LogManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

public class MemoActivity extends BaseActivity {

    public static final String ARG_ID = "ARG_ID";

    public static void start(Context context, int id) {
        Intent intent = new Intent(context, MemoActivity.class);
        intent.putExtra(ARG_ID, id);
        context.startActivity(intent);
    }

    private CoordinatorLayout coordinator;
    private RecyclerView recyclerView;
    private MS903 ms903;
    /**
     * Rows for the adapter; parse replaces this reference with a new list instead of refilling it.
     */
    private List<HashMap<String, Object>> mList = new ArrayList<>();
    private MemoListAdapter mAdapter;
    /**
     * Page number sent to the server; every call site here sets it to 1 before calling get.
     */
    private int page;
    /**
     * Raw records from the last parse, indexed by the tap handler; it stays null until a reply
     * contains dataArray.
     */
    private JSONArray array;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_toolbar_ms903_recycler_view);
        initToolbar();

        coordinator = (CoordinatorLayout)findViewById(R.id.coordinator);
        recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        ms903 = (MS903)findViewById(R.id.ms903);
        if (ms903 != null) {
            ms903.setOnReLoadListener(new MS903.OnReLoadListener() {
                @Override
                public void onReload(View v) {//重新加载
                    page = 1;
                    get(page);
                }
            });
            // The loading state stays up until a callback or the network check replaces it.
            ms903.showLoading();//显示加载
        }
        mAdapter = new MemoListAdapter(mActivity, mList);
        if (recyclerView != null) {
            recyclerView.setAdapter(mAdapter);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Adds 1dp above every item, converted to pixels with the current display
                    // metrics.
                    outRect.top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                }
            });

            //添加点击事件
            recyclerView.addOnItemTouchListener(new OnRecyclerItemClickListener(recyclerView) {
                @Override
                public void onItemClick(RecyclerView.ViewHolder vh, MotionEvent e) {
                    // Uses the adapter position as an index into array and relies on the list
                    // having been built from that same array. It passes the note's JSON, whereas
                    // the menu passes only the member id.
                    EditMemoActivity.start(mActivity, array.optJSONObject(vh.getAdapterPosition()));
                }
            });

        }

        page = 1;
        get(page);
        //注册
        EventManager.get().register(this);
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
                EditMemoActivity.start(mActivity, getIntent().getIntExtra(ARG_ID, 0));
                isHandle = true;
                break;
        }
        if(!isHandle) {
            return super.onOptionsItemSelected(item);
        }

        return isHandle;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventManager.get().unregister(this);
    }

    @Subscribe
    public void eventUpdate(EventManager.Update update) {
        // Only updates aimed at this class reset to page 1 and fetch again.
        if(update._toClass.equals(getClass())) {//通知本类
            page = 1;
            get(page);
        }

    }
    //网络请求
    private void get(int pageNum) {
        // When netCheck fails no request is made and only the reload state is shown.
        if(UrlManager.netCheck(mActivity, coordinator)) {
            mCall = UrlManager.okHttp(mActivity)
                    .path("action/coachjson/member.jsp")
                    .action("getMemberNoteList")
                    .put("member_id", getIntent().getIntExtra(ARG_ID, 0))
                    .put("pages", pageNum)
                    .get(new OkHttpManager.Callback() {
                        @Override
                        public void failure(OkHttpManager.Result result) throws Exception {
                            if (ms903 != null) {
                                // On failure the reload state comes back, followed by a snackbar
                                // chosen by whether a network was available.
                                ms903.showReload();
                            }

                            if(result.hasNetwork()) {
                                LogManager.shortSnackbar(coordinator, R.string.http_request_failure);
                            } else {
                                LogManager.shortSnackbar(coordinator, R.string.http_not_network);
                            }
                        }

                        @Override
                        public void success(OkHttpManager.Result result) throws Exception {
                            if (ms903 != null) {
                                // All three states are cleared first; parse or the branches below
                                // then show the empty or reload state if one is needed.
                                ms903.dismissLoading();
                                ms903.dismissReload();
                                ms903.dismissEmpty();
                            }

                            JSONObject jsonObject = result.jsonObject(false);
                            if (jsonObject != null) {
                                if (jsonObject.optBoolean("type", false)) {
                                    parse(jsonObject);//解析数据
                                } else {
                                    if (ms903 != null) {
                                        ms903.showReload();
                                    }
                                    LogManager.shortSnackbar(coordinator, jsonObject.optString("msg", ""));
                                }
                            } else {
                                if (ms903 != null) {
                                    ms903.showReload();
                                }

                                // When no JSON object can be read, the reload state appears with
                                // an unknown-error snackbar.
                                LogManager.shortSnackbar(coordinator, R.string.http_unknown);//未知错误
                            }
                        }
                    });

        } else {//网络异常
            if (ms903 != null) {
                ms903.showReload();
            }
        }
    }
    //解析数据
    private void parse(JSONObject jsonObject) {
        // Clearing and notifying first removes the old rows even when the new reply is empty or
        // has no dataArray.
        mList.clear();
        mAdapter.notifyDataSetChanged();
        array = jsonObject.optJSONArray("dataArray");
        if(array != null) {
            if(array.length() > 0) {
                // For a non-empty reply a new list and a new adapter are set on recyclerView, and
                // mList and mAdapter point to them from then on.
                mList = JSONUtils.toMapList(array);
                mAdapter = new MemoListAdapter(mActivity, mList);
                recyclerView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();//通知刷新
            } else {
                // An empty array shows the empty view; a missing array shows the reload view
                // instead.
                if (ms903 != null) {
                    ms903.showEmpty();//显示空视图
                }
            }
        } else {
            if (ms903 != null) {
                ms903.showReload();//显示重新加载视图
            }
        }
    }

}
