/*
 * Lists the coach's students, either the new ones or all of them depending on the type argument,
 * fetched with a POST and shown in a RecyclerView whose adapter is rebuilt from each successful
 * non-empty response. The initial load, pull-to-refresh, the reload action on ms903 and any Update
 * event addressed to this class all reset mPage to 1 and call post. The item listener created in
 * onAttach is handed to each new adapter and either opens the student's page or starts a phone
 * call. The call path goes through a runtime permission request, keeping the number in mobile
 * until onRequestPermissionsResult can retry.
 */
package com.tellatra.fitness.coach.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.elvitec.widget.MS903;
import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.activity.StudentIndexActivity;
import com.tellatra.fitness.coach.adapter.StudentListRecyclerViewAdapter;
import com.squareup.otto.Subscribe;

import org.json.JSONArray;
import org.json.JSONObject;

import x.y.z.base.BaseFragment;
import x.y.z.manager.EventManager;
import x.y.z.manager.LogManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

/**
 * A fragment representing a list of students.
 */
public class StudentListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String ARG_TYPE = "type";
    /**
     * Defaults to all students; onCreate overwrites it from the arguments when there are any.
     */
    private int type = TYPE_ALL;
    /**
     * Sent as "pages"; each caller in this class sets it to 1 before post.
     */
    private int mPage = 1;

    private static final int REQ_CALL = 0;
    /**
     * Holds the number to dial across the permission request, so onRequestPermissionsResult can
     * retry the call once the user grants it.
     */
    private String mobile;

    public static final int TYPE_NEW = 1;//新学员
    public static final int TYPE_ALL = 2;//全部学员

    private OnListFragmentInteractionListener mListener;

    private MS903 ms903;
    private RecyclerView recyclerView;
    private StudentListRecyclerViewAdapter adapter;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public StudentListFragment() {
    }

    public static StudentListFragment newInstance(int type) {
        StudentListFragment fragment = new StudentListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt yields 0 when the key is absent, which matches neither TYPE_NEW nor TYPE_ALL.
            type = getArguments().getInt(ARG_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_item_list, container, false);

        ms903 = (MS903) mRootView.findViewById(R.id.ms903);
        if (null != ms903) {
            // Starts in the loading state; the callbacks of post later switch it to content, empty
            // or reload.
            ms903.showLoading();
            ms903.setOnReLoadListener(new MS903.OnReLoadListener() {
                @Override
                public void onReload(View v) {
                    mPage = 1;
                    post(mPage);
                }
            });
        }

        recyclerView = (RecyclerView) mRootView.findViewById(R.id.list);
        // 设置分隔线
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Gives each item a 1 dp top gap, which appears as a divider line.
                outRect.top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
            }
        });

        // Refresh is wired only when the layout root itself is a SwipeRefreshLayout; otherwise
        // swipeRefreshLayout stays null and each use of it is guarded.
        if (mRootView instanceof SwipeRefreshLayout) {
            swipeRefreshLayout = (SwipeRefreshLayout) mRootView;
            swipeRefreshLayout.setColorSchemeColors(mActivity.getResources().getColor(R.color.colorPrimary));
            swipeRefreshLayout.setOnRefreshListener(this);
        }

        mPage = 1;
        post(mPage);
        // Registered here but unregistered in onDetach, so events reach this fragment from view
        // creation until detach.
        EventManager.get().register(this);

        return mRootView;
    }

    /**
     * 获取数据
     */
    private void post(int page) {
        // Without a network no request is sent; the reload state is shown and the spinner is
        // stopped at once.
        if (!UrlManager.netCheck(mActivity)) {
            if (null != ms903) {
                ms903.showReload();
            }
            if (swipeRefreshLayout != null)
                swipeRefreshLayout.setRefreshing(false);
            return;
        }
        // The same type filter goes with every request, so a refresh keeps showing the same group
        // of students.
        mCall = UrlManager.okHttp(mActivity)
                .path("action/coachjson/member.jsp")
                .action("getMyMemberList")
                .put("type", type)
                .put("pages", page)
                .post(new OkHttpManager.Callback() {
                    @Override
                    public void failure(OkHttpManager.Result result) throws Exception {
                        if (null != ms903) {
                            ms903.showReload();
                        }
                        if (swipeRefreshLayout != null)
                            swipeRefreshLayout.setRefreshing(false);
                        if (result.hasNetwork())
                            LogManager.tS(mActivity, R.string.http_request_failure);
                        else
                            LogManager.tS(mActivity, R.string.http_not_network);
                    }

                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        if (null != ms903) {
                            ms903.dismissLoading();
                            ms903.dismissReload();
                        }
                        if (swipeRefreshLayout != null)
                            swipeRefreshLayout.setRefreshing(false);
                        JSONObject jsonObject = result.jsonObject(false);
                        if (null != jsonObject) {
                            if (jsonObject.optBoolean("type", false)) {
                                JSONArray dataArray = jsonObject.optJSONArray("dataArray");
                                // A non-empty result replaces the adapter outright; the list is
                                // never appended to, whatever page was asked for.
                                if (dataArray.length() > 0) {
                                    if (null != ms903) {
                                        ms903.dismissEmpty();
                                    }
                                    // mListener is set in onAttach, which runs before
                                    // onCreateView, so the adapter receives the listener built
                                    // there.
                                    adapter = new StudentListRecyclerViewAdapter(dataArray, mListener);
                                    recyclerView.setAdapter(adapter);
                                } else {
                                    if (null != ms903) {
                                        // An empty result leaves the previous adapter set and only
                                        // switches ms903 to its empty state with the "暂无学员" text.
                                        ms903.showEmpty(mActivity.getResources().getDrawable(R.mipmap.ic_no_data), "暂无学员");
                                    }
                                }
                            } else {
                                if (null != ms903) {
                                    ms903.showReload();
                                }
                                // The server's msg is shown when present, otherwise the generic
                                // unknown-error text.
                                LogManager.tS(mActivity, jsonObject.optString("msg", getString(R.string.http_unknown)));
                            }
                        } else {
                            // An unreadable body is handled like a refused request: reload state
                            // plus the unknown-error text.
                            if (null != ms903) {
                                ms903.showReload();
                            }
                            LogManager.tS(mActivity, R.string.http_unknown);
                        }
                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Decides by the clicked view's id: the call button dials mem_mobile, and any other view
        // opens the student by member_id.
        mListener = new OnListFragmentInteractionListener() {
            @Override
            public void onListFragmentInteraction(JSONObject item, View v) {
                if (v.getId() == R.id.item_ib_call) {
                    mobile = item.optString("mem_mobile");
                    startPhoneCall(mobile);
                } else {
                    StudentIndexActivity.start(mActivity, item.optInt("member_id"));
                }
            }
        };
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; the next onAttach creates a fresh listener.
        mListener = null;
        EventManager.get().unregister(this);
    }

    @Override
    public void onRefresh() {
        mPage = 1;
        post(mPage);
    }

    @Subscribe
    public void eventUpdate(EventManager.Update e) {
        // Any Update addressed to this class reloads, whichever class sent it.
        if (e._toClass.equals(getClass())) {
            mPage = 1;
            post(mPage);
        }
    }

    /**
     * Handles clicks on list items: the call button or the item itself.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(JSONObject item, View v);
    }

    private void startPhoneCall(String number) {
        if (mayRequestPhoneCall()) {
            // ACTION_CALL places the call directly instead of opening the dialer, which is why
            // mayRequestPhoneCall must pass first.
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+number)));
        }
    }

    /**
     * 拨打电话权限请求
     */
    private boolean mayRequestPhoneCall() {
        // Below Android 6.0 permissions are granted at install time, so the call goes ahead
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mActivity.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }

            // If the user has declined before, a Snackbar explains the need and only its OK action
            // asks again; otherwise the system prompt opens at once.
            if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                Snackbar.make(mRootView, R.string.permission_rationale, Snackbar.LENGTH_INDEFINITE)
                        .setAction(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            @TargetApi(Build.VERSION_CODES.M)
                            public void onClick(View v) {
                                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, REQ_CALL);
                            }
                        })
                        .show();
            } else {
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, REQ_CALL);
            }
            // False means the request is pending; the call is made later from
            // onRequestPermissionsResult, if at all.
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQ_CALL) {
            // Retries through startPhoneCall, which now passes the permission check; a denial or
            // an empty result does nothing.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startPhoneCall(mobile);
            }
        }
    }

}
