/*
 * Shows a grid of video entries for one member: one column per entry date and one row per distinct
 * title, where tapping a cell opens its video. onCreateView builds the views and calls onRefresh,
 * which resets page to 1 and requests the list for the member id from the arguments. parse() turns
 * the reply into a top row of dates, a side column of titles and a flat row-major cell list shared
 * with the adapter, then sets the grid height to fit the rows.
 */
package com.tellatra.fitness.coach.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.tellatra.fitness.coach.adapter.PostureActionAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import x.y.z.base.BaseFragment;
import x.y.z.manager.DateManager;
import x.y.z.manager.DimenManager;
import x.y.z.manager.LogManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

/**
 * 体态动作fragment
 */

public class PostureActionFragment extends BaseFragment implements AdapterView.OnItemClickListener , SwipeRefreshLayout.OnRefreshListener{
    private static final String ARG_ID = "id";

    /**
     * Page number sent with each request; only onRefresh sets it, always to 1, and parse clears
     * the list only when it is 1.
     */
    private int page = 1;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout layoutTop;
    private LinearLayout layoutSide;
    private GridView gridView;

    /**
     * Backing list handed to the adapter by reference, so parse changes it in place and then
     * notifies the adapter.
     */
    private ArrayList<HashMap<String,String>> arrayList = new ArrayList<>();
    private PostureActionAdapter adapter;

    /**
     * topCount keeps the counts field of the last reply; sideCount is the number of distinct
     * titles, which is the number of grid rows.
     */
    private int topCount = 0;
    private int sideCount = 0;

    public static PostureActionFragment newInstance(int id){
        Bundle args = new Bundle();
        args.putInt(ARG_ID,id);
        PostureActionFragment fragment = new PostureActionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_posture_photo,container,false);

        swipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(mActivity.getResources().getColor(R.color.colorPrimary));
        swipeRefreshLayout.setOnRefreshListener(this);
        layoutTop = (LinearLayout) mRootView.findViewById(R.id.layout_top);
        layoutSide = (LinearLayout) mRootView.findViewById(R.id.layout_side);
        gridView = (GridView) mRootView.findViewById(R.id.gridView);
        adapter = new PostureActionAdapter(mActivity,arrayList);
        gridView.setAdapter(adapter);
        gridView.setFocusable(false);
        gridView.setOnItemClickListener(this);

        // The first load starts as soon as the view exists, without turning on the refresh
        // spinner.
        onRefresh();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onRefresh() {
        page = 1;
        get();
    }

    private void get(){
        mCall = UrlManager.okHttp(mActivity).path("action/coachjson/member.jsp").action("getMemberTitaiList")
                .put("pages",page)
                .put("member_id",getArguments().getInt(ARG_ID))
                .put("pn","30")
                .get(new OkHttpManager.Callback() {
                    @Override
                    public void failure(OkHttpManager.Result result) {
                        // The spinner is stopped on both outcomes, before any result is handled.
                        if(swipeRefreshLayout != null){
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        // The message depends on whether the network was reachable.
                        if(result.hasNetwork()){
                            LogManager.tS(mActivity,R.string.http_request_failure);
                        }else {
                            LogManager.tS(mActivity,R.string.http_not_network);
                        }
                    }
                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        if(swipeRefreshLayout != null){
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        JSONObject object = result.jsonObject(false);

                        // A reply that is not JSON is dropped with no message; type false passes
                        // the server's msg instead of parsing.
                        if(object != null){
                            if(object.optBoolean("type",false)){
                                parse(object);
                            }else {
                                LogManager.tS(mActivity,object.optString("msg"));
                            }
                        }
                    }
                });
    }

    private void parse(JSONObject object){

        if(page == 1){
            arrayList.clear();
        }

        JSONArray dataArray = object.optJSONArray("dataArray");

        // There is one column per entry in dataArray, each column being one date.
        gridView.setNumColumns(dataArray.length());

        topCount = object.optInt("counts",0);

        if(dataArray.length() > 0){
            //顶部时间数据列表
            ArrayList<Long> listTop = new ArrayList<>();
            int i;
            for(i = 0 ; i < dataArray.length() ; i++){
                JSONObject json = dataArray.optJSONObject(i);
                if(json != null){
                    listTop.add(json.optLong("tice_time",0));
                }
            }
            addTopView(listTop);

            //左边部位数据列表
            ArrayList<String> listSide = new ArrayList<>();
            int j = 0;
            // Titles are collected across all entries in first-seen order, skipping repeats;
            // entries holding [A,B] and [B,C] give rows A, B, C.
            for (i = 0 ; i < dataArray.length() ; i++ ){
                JSONObject itemJson = dataArray.optJSONObject(i);
                if(itemJson != null){
                    if(itemJson.optJSONArray("tice_tv") != null){
                        JSONArray itemArray = itemJson.optJSONArray("tice_tv");
                        for(j = 0 ; j < itemArray.length() ; j++){
                            if(!listSide.contains(itemArray.optJSONObject(j).optString("title",""))){
                                listSide.add(itemArray.optJSONObject(j).optString("title",""));
                            }
                        }
                    }
                }
            }
            sideCount = listSide.size();
            addSideView(listSide);
            //每一行有多少照片
            for(j = 0 ; j < sideCount ; j++ ){
                for(i = 0 ; i < dataArray.length() ; i++){
                    JSONArray videoArray = dataArray.optJSONObject(i).optJSONArray("tice_tv");
                    HashMap<String,String> map = new HashMap<>();

                    // An entry with fewer than j+1 videos leaves an empty map in that row, and an
                    // entry with no videos gets empty strings; onItemClick treats both as having
                    // no video.
                    if(videoArray != null && videoArray.length()>0 ) {
                        for(int k = 0 ; k < videoArray.length() ; k++ ){
                            if(k == j){
                                map.put("KEY_PIC_URL",videoArray.optJSONObject(k).optString("little_url",""));
                                map.put("KEY_VEDIO_URL",videoArray.optJSONObject(k).optString("tvurl",""));
                            }
                        }
                    }else {
                        map.put("KEY_PIC_URL","");
                        map.put("KEY_VEDIO_URL","");
                    }

                    arrayList.add(map);
                }
            }

            ViewGroup.LayoutParams lp = gridView.getLayoutParams();
            // Height is 101 dp per row plus 2 dp, converted to pixels; 3 rows give 305 dp.
            lp.height = (int) DimenManager.dp2px(mActivity,sideCount * 101 + 2);
            gridView.setLayoutParams(lp);
        }
        // Also after an empty refresh, so that no cell of the old list stays to be tapped.
        adapter.notifyDataSetChanged();
    }


    private void addTopView(ArrayList<Long> list){
        // Date headers from the previous load are removed before rebuilding.
        layoutTop.removeAllViewsInLayout();

        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = wm.getDefaultDisplay().getWidth();

        for(int i = 0; i < list.size() ; i++){
            View view = mActivity.getLayoutInflater().inflate(R.layout.layout_top,null);
            TextView textView = (TextView) view.findViewById(R.id.textView);
            // Each header is half of the screen width minus 55 dp; the time is in seconds, so it
            // is multiplied by 1000 before formatting.
            textView.setWidth((int) (screenWidth - DimenManager.dp2px(mActivity,55)) / 2);
            textView.setText(DateManager.string(list.get(i) * 1000L, "yyyy-MM-dd"));

            layoutTop.addView(view);
        }
    }

    private void addSideView(ArrayList<String> list){
        layoutSide.removeAllViewsInLayout();

        for(int i = 0; i < list.size() ; i++){
            View view = mActivity.getLayoutInflater().inflate(R.layout.layout_side,null);
            TextView textView = (TextView) view.findViewById(R.id.textView);
            textView.setText(list.get(i));

            layoutSide.addView(view);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // A cell with no video URL does nothing; otherwise the URL is offered to any app that
        // views video.
        if(!TextUtils.isEmpty(arrayList.get(i).get("KEY_VEDIO_URL"))){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(arrayList.get(i).get("KEY_VEDIO_URL"));
            intent.setDataAndType(uri, "video/*");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                LogManager.tS(mActivity, "没有可以播放视频的应用");
            }
        }
    }
}
