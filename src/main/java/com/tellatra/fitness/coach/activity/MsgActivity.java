/*
 * Shows the coach's messages page by page, with pull-to-refresh, load-more and a reload view.
 * get() requests the page held in the page field, and parse turns each returned message into a
 * string map in arrayList, which NewsAdapter renders. Page 1 clears the list first; later pages
 * append to it. onRefresh and the reload button reset page to 1, onLoadMore increments it, and
 * tapping a message calls readLog, which refreshes from page 1 on success.
 */
package com.tellatra.fitness.coach.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.elvitec.recycleradapter.MoreManager;
import com.github.elvitec.recycleritemclick.OnRecyclerItemClickListener;
import com.github.elvitec.widget.MS903;
import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.adapter.NewsAdapter;
import com.tellatra.fitness.coach.fragment.FragmentTab_0;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import x.y.z.base.BaseActivity;
import x.y.z.manager.EventManager;
import x.y.z.manager.LogManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

public class MsgActivity extends BaseActivity implements MoreManager.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {

	public static final String ARG_TYPE_NEWS = "ARG_TYPE_NEWS";
	/**
	 * ARG_IS_INTO, ARG_BOOK_ID and the coach keys below are used in this class as extra keys in
	 * each message map filled by parse.
	 */
	public static final String ARG_IS_INTO = "ARG_IS_INTO";
	public static final String ARG_BOOK_ID = "ARG_BOOK_ID";
	public static final String ARG_COACH_ID = "COACH_ID";
	public static final String ARG_COACH_AGE = "COACH_AGE";
	public static final String ARG_COACH_HEARDPIC = "COACH_HEARDPIC";
	public static final String ARG_COACH_NAME = "COACH_NAME";
	public static final String ARG_COACH_SEX = "COACH_SEX";

	private CoordinatorLayout coordinator;
	private MoreManager moreManager;
	private MS903 ms903;
	private SwipeRefreshLayout mSwipeRefreshLayout;

	private NewsAdapter adapter;

	private ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();

	/**
	 * One-based page number, sent as the pages parameter. parse compares it with page_size to
	 * decide whether more pages exist.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_toolbar_ms903_recycler_view);
		initToolbar();

		coordinator = (CoordinatorLayout) findViewById(R.id.coordinator);

		RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		adapter = new NewsAdapter(arrayList);
		if (mRecyclerView != null) {
			moreManager = new MoreManager(mRecyclerView);
			mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
				@Override
				public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
					// Every row except the first gets a 1 dp top offset, leaving a thin gap
					// between rows.
					if (parent.getChildAdapterPosition(view) != 0) {
						outRect.top = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 1,
								getResources().getDisplayMetrics());
					}
				}
			});
			mRecyclerView.addOnItemTouchListener(new OnRecyclerItemClickListener(mRecyclerView) {
				@Override
				public void onItemClick(RecyclerView.ViewHolder viewHolder, MotionEvent event) {
					// Adapter positions index arrayList directly, because NewsAdapter was built on
					// this same list.
					HashMap<String, String> map = arrayList.get(viewHolder.getAdapterPosition());
					// Marks the message as read. When that succeeds, FragmentTab_0 is notified and
					// the list is fetched again from the first page.
					readLog(map.get(NewsAdapter.KEY_ID));
					// The type code decides whether the screen closes after the tap. For some
					// codes, such as 1101 and 1201, the branch is empty and only the read request
					// is sent.
					String type = map.get(NewsAdapter.KEY_TYPE);
					if (type.equals("1101") || type.equals("1102")) {

					} else if (type.equals("1103")) {
						mActivity.finish();
					} else if (type.equals("1104")) {
						mActivity.finish();
					} else if (type.equals("1105")) {
						mActivity.finish();
					} else if (type.equals("1106")) {
						mActivity.finish();
					} else if (type.equals("1201")) {

					} else if (type.equals("1202")) {
						mActivity.finish();
					} else if (type.equals("1203") || type.equals("1204") || type.equals("1205") || type.equals("1206")) {

					} else if (type.equals("1207")) {
						if (map.get(ARG_IS_INTO).equals("0")) {
						}
					} else if (type.equals("1208")) {
						mActivity.finish();
					}
				}
			});
			mRecyclerView.setAdapter(adapter);
		}
		// Scrolling to the end of the list then calls onLoadMore.
		moreManager.setOnLoadMoreListener(this);

		ms903 = (MS903) findViewById(R.id.ms903);
		if (ms903 != null) {
			ms903.setOnReLoadListener(new MS903.OnReLoadListener() {
				@Override
				public void onReload(View v) {
					page = 1;
					get();
				}
			});
			// The loading state stays up until the first response dismisses it.
			ms903.showLoading();
		}
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setColorSchemeColors(mActivity.getResources().getColor(R.color.colorPrimary));
			mSwipeRefreshLayout.setOnRefreshListener(this);
			mSwipeRefreshLayout.setEnabled(true);
		}
		get();
	}

	@Override
	public void onLoadMore() {
		// Incremented before the request, so parse sees the number of the page that was just
		// fetched.
		page++;
		get();
	}

	private void get() {
		// With no network, no request is sent and only the reload view is shown.
		if (UrlManager.netCheck(mActivity, coordinator)) {
			mCall = UrlManager.okHttp(mActivity).path("action/coachjson/user_index.jsp").action("getCoachMessage").put("pages", page).get(new OkHttpManager.Callback() {
				@Override
				public void failure(OkHttpManager.Result result) {
					if (mSwipeRefreshLayout != null) {
						mSwipeRefreshLayout.setRefreshing(false);
					}
					if (ms903 != null) {
						ms903.showReload();
					}
					// The failure message depends on whether a network was available.
					if (result.hasNetwork()) {
						LogManager.shortSnackbar(coordinator, R.string.http_request_failure);
					} else {
						LogManager.shortSnackbar(coordinator, R.string.http_not_network);
					}
				}

				@Override
				public void success(OkHttpManager.Result result) throws Exception {
					if (mSwipeRefreshLayout != null) {
						mSwipeRefreshLayout.setRefreshing(false);
					}
					if (ms903 != null) {
						// Both states are cleared before the response is examined; the error
						// branches below show the reload view again.
						ms903.dismissLoading();
						ms903.dismissReload();
					}
					JSONObject jsonObject = result.jsonObject(false);
					if (jsonObject != null) {
						if (jsonObject.optBoolean("type", false)) {
							parse(jsonObject);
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

	private void parse(JSONObject jsonObject) {
		if (page == 1) {
			arrayList.clear();
			adapter.notifyDataSetChanged();
		}
		// page_size acts as the page count. With page_size 3, pages 1 and 2 allow loading more and
		// page 3 stops it. A missing value gives 0, which also stops loading more.
		if (page < jsonObject.optInt("page_size", 0)) {
			moreManager.setHasMore(true);
		} else {
			moreManager.setHasMore(false);
		}
		JSONArray pageJsonArray = jsonObject.optJSONArray("dataArray");
		if (pageJsonArray != null) {
			if (pageJsonArray.length() > 0) {
				for (int i = 0; i < pageJsonArray.length(); i++) {
					JSONObject object = pageJsonArray.optJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					// Each field is stored as text, with a fallback where one is given, so the
					// adapter always receives strings.
					map.put(NewsAdapter.KEY_ID, object.optString("mid", "0"));//消息id
					map.put(NewsAdapter.KEY_TITLE, object.optString("title", ""));//标题
					map.put(NewsAdapter.KEY_TIME, object.optString("pushtime"));//推送时间
					map.put(NewsAdapter.KEY_CONTENT, object.optString("content"));//内容
					map.put(NewsAdapter.KEY_PIC, object.optString("pic", "0"));//图片
					map.put(NewsAdapter.KEY_LOOK, object.optString("is_look"));//是否查看
					// is_into is read as an int, defaulting to 0, and stored as text; the click
					// handler compares it with "0".
					map.put(ARG_IS_INTO, String.valueOf(object.optInt("is_into", 0)));
					String type = object.optString("type", "0");
					map.put(NewsAdapter.KEY_TYPE, type);
					// Only type 1207 carries coach details (from coach_json), and only type 1201
					// carries a booking id (from extras). Other types store neither.
					if (type.equals("1207")) {
						JSONObject extrasJSONObject = object.optJSONObject("coach_json");
						if (extrasJSONObject != null) {
							map.put(ARG_COACH_ID, extrasJSONObject.optString("coach_id"));
							map.put(ARG_COACH_AGE, extrasJSONObject.optString("coach_age"));
							map.put(ARG_COACH_NAME, extrasJSONObject.optString("coach_name"));
							map.put(ARG_COACH_HEARDPIC, extrasJSONObject.optString("coach_heardpic"));
							map.put(ARG_COACH_SEX, extrasJSONObject.optString("coach_sex", "0"));
						}
					} else if (type.equals("1201")) {
						JSONObject extrasJSONObject = object.optJSONObject("extras");
						if (extrasJSONObject != null) {
							map.put(ARG_BOOK_ID, extrasJSONObject.optString("book_id"));
						}
					}
					arrayList.add(map);
				}
				adapter.notifyDataSetChanged();
			} else {
				// An empty array shows the empty-state view only when no message is listed.
				if (ms903 != null && arrayList.isEmpty()) {
					ms903.showEmpty(mActivity.getResources().getDrawable(R.mipmap.ic_message_gray_160x160), "您还未收到任何消息~");
				}
			}
		} else {
			if (ms903 != null) {
				ms903.showReload();
			}
		}
	}

	/**
	 * Marks a message read through updateMessage. A failure is ignored, so no refresh follows it.
	 */
	private void readLog(String id) {
		mCall = UrlManager.okHttp(mActivity).path("action/coachjson/user_index.jsp").action("updateMessage").put("mid", id).get(new OkHttpManager.Callback() {
			@Override
			public void failure(OkHttpManager.Result result) {

			}

			@Override
			public void success(OkHttpManager.Result result) throws Exception {
				EventManager.get().post(EventManager.newUpdate(MsgActivity.class, FragmentTab_0.class));
				onRefresh();
			}
		});
	}

	@Override
	public void onRefresh() {
		// Resetting to page 1 makes parse clear the list before adding the fresh results.
		page = 1;
		get();
	}
}
