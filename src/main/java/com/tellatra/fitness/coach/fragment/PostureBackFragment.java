/*
 * Shows a member's posture assessments as a table with one column per record, dated in a header
 * strip, and one row per body part, each cell holding that record's option and advice for the
 * part. onCreateView builds the views and calls onRefresh, which sets page to 1 and calls get. A
 * successful response goes to parse, which rebuilds the header strip, the row labels and the flat
 * cell list behind the grid adapter. Tapping a cell that has text opens a dialog. The fragment is
 * registered on EventManager from onCreate to onDestroy, so an update sent from
 * PostureBackAddActivity to this class reloads the table.
 */
package com.tellatra.fitness.coach.fragment;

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
import com.tellatra.fitness.coach.activity.PostureBackAddActivity;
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

public class PostureBackFragment extends BaseFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Bundle key for the member id: newInstance stores it and get sends it as member_id.
     */
    private static final String ARG_ID = "id";

    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout layoutTop;
    private LinearLayout layoutSide;
    private GridView gridView;

    private PostureBackAdapter adapter;

    /**
     * Page sent as "pages"; every load path shown sets it to 1 first, so parse always clears the
     * old cells.
     */
    private int page = 1;
    /**
     * Flat cell list shared with the adapter in row-major order, so the cell for row s and record
     * i sits at index s*topCount+i; each map holds KEY_OPTION and KEY_ADVICE.
     */
    private ArrayList<HashMap<String,String>> arrayList = new ArrayList<>() ;
    /**
     * Column count of the last parsed response, which onItemClick uses as the divisor to find the
     * row of a tap.
     */
    private int topCount = 0 ;
    /**
     * Row labels of the last parse, indexed by row; onItemClick uses them as dialog titles.
     */
    private ArrayList<String> listSide = new ArrayList<>();

    /**
     * get reads the member id from the arguments, so instances need to be made here rather than
     * with the bare constructor.
     */
    public static PostureBackFragment newInstance(int id)
    {
        Bundle args = new Bundle() ;
        args.putInt(ARG_ID,id);
        PostureBackFragment f = new PostureBackFragment() ;
        f.setArguments(args);
        return f ;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so eventUpdate can receive events for the
        // fragment's whole life, including while its view is torn down.
        EventManager.get().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mRootView = inflater.inflate(R.layout.fragment_posture_photo,container,false);

        swipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipeRefreshLayout) ;
        swipeRefreshLayout.setColorSchemeColors(mActivity.getResources().getColor(R.color.colorPrimary));
        swipeRefreshLayout.setOnRefreshListener(this);

        layoutTop = (LinearLayout) mRootView.findViewById(R.id.layout_top) ;
        layoutSide = (LinearLayout) mRootView.findViewById(R.id.layout_side) ;

        gridView = (GridView) mRootView.findViewById(R.id.gridView) ;
        adapter = new PostureBackAdapter(mActivity,arrayList) ;
        gridView.setAdapter(adapter);
        gridView.setFocusable(false);
        gridView.setOnItemClickListener(this);
        // The first load starts only after the grid and adapter exist, because parse writes to
        // both.
        onRefresh();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onRefresh()
    {
        page = 1 ;
        get();
    }

    private void get()
    {
        // Requests getMemberTitaiList for this member, 30 per page, and keeps the call in mCall.
        // Both callbacks stop the refresh spinner first. A failure toasts either a request error
        // or a no-network message. A success parses only a body whose "type" is true, toasts its
        // "msg" otherwise, and ignores a body that gives no JSON.
        mCall = UrlManager.okHttp(mActivity)
                .path("action/coachjson/member.jsp")
                .action("getMemberTitaiList")
                .put("pages",page)
                .put("member_id",getArguments().getInt(ARG_ID))
                .put("pn","30")
                .get(new OkHttpManager.Callback()
                {
                    @Override
                    public void failure(OkHttpManager.Result result)
                    {
                        if (swipeRefreshLayout!=null) swipeRefreshLayout.setRefreshing(false);
                        if (result.hasNetwork())
                            LogManager.tS(mActivity,R.string.http_request_failure);
                        else
                            LogManager.tS(mActivity,R.string.http_not_network);
                    }
                    @Override
                    public void success(OkHttpManager.Result result) throws Exception
                    {
                        if (swipeRefreshLayout!=null) swipeRefreshLayout.setRefreshing(false);
                        JSONObject resultJson = result.jsonObject(false);
                        if (resultJson!=null)
                        {
                            if (resultJson.optBoolean("type",false))
                                parse(resultJson);
                            else
                                LogManager.tS(mActivity,resultJson.optString("msg"));
                        }
                    }
                });
    }

    private void parse(JSONObject resultJson)
    {
        if (page==1) arrayList.clear();
        JSONArray dataArray = resultJson.optJSONArray("dataArray");
        // One grid column per record, so with 3 records the cells at positions 0 to 2 form the
        // first row and 3 to 5 the second.
        gridView.setNumColumns(dataArray.length());
        topCount = dataArray.length() ;
        if (dataArray.length() >0)
        {
            ArrayList<Long> listTop = new ArrayList<>() ;
            for (int i=0; i<dataArray.length(); i++)
            {
                JSONObject json = dataArray.optJSONObject(i) ;
                if (json!=null)
                {
                    // Each record's tice_time, or 0 when it is missing, becomes one column header.
                    listTop.add(json.optLong("tice_time",0L));
                }
            }
            addTopView(listTop);

            // The ten labels are fixed and cleared first so that a refresh does not append a
            // second set; row s shows entry s of each record's tice_back.
            listSide.clear();
            listSide.add("头部") ;
            listSide.add("颈侧肌肉是否过紧");
            listSide.add("肩部") ;
            listSide.add("肩胛骨周围的肌肉是否过紧");
            listSide.add("肩胛骨") ;
            listSide.add("胸腰椎") ;
            listSide.add("骨盆") ;
            listSide.add("髋关节");
            listSide.add("膝关节");
            listSide.add("足部");
            int sideCount = listSide.size();
            addSideView(listSide);

            // Grid cells are filled row by row: one row per body part, one column per record
            for (int s=0; s<sideCount; s++)
            {
                for (int i=0; i<dataArray.length(); i++)
                {
                    JSONArray backArray = dataArray.optJSONObject(i).optJSONArray("tice_back")  ;
                    HashMap<String,String> map = new HashMap<>() ;
                    // A record's tice_back is used only if it has at least sideCount (10) entries.
                    // A shorter or missing array gives empty text in all ten of that record's
                    // cells, so each row keeps one cell per record; with 3 records, 30 maps are
                    // added.
                    if (backArray!=null && backArray.length()>sideCount-1)
                    {
                        map.put("KEY_OPTION",backArray.optJSONObject(s).optString("option",""));
                        map.put("KEY_ADVICE",backArray.optJSONObject(s).optString("advice",""));
                    }
                    else
                    {
                        map.put("KEY_OPTION","");
                        map.put("KEY_ADVICE","");
                    }
                    arrayList.add(map);
                }
            }

            ViewGroup.LayoutParams lp = gridView.getLayoutParams() ;
            // Each row is 101 dp, plus 2 dp: for 10 rows that is 1012 dp, converted to pixels.
            lp.height = (int) DimenManager.dp2px(mActivity,sideCount*101+2) ;
            gridView.setLayoutParams(lp);
        }
        // Also after an empty refresh, so that no cell of the old list stays to be tapped.
        adapter.notifyDataSetChanged();
    }

    private void addTopView(ArrayList<Long> list)
    {
        // Old headers are removed so that a refresh does not add a second strip.
        layoutTop.removeAllViewsInLayout();
        WindowManager wm = (WindowManager) mActivity.getSystemService(mActivity.WINDOW_SERVICE);
        int screenWidth = wm.getDefaultDisplay().getWidth();
        for (int i=0; i<list.size(); i++)
        {
            final View view = mActivity.getLayoutInflater().inflate(R.layout.layout_top,null) ;
            TextView textView = (TextView) view.findViewById(R.id.textView);
            // Integer width of half the screen minus 55 dp, for example (1080 - 165) / 2 = 457 px
            // on a 1080 px screen at 3 px per dp.
            textView.setWidth((int) (screenWidth-DimenManager.dp2px(mActivity,55.0F))/2);
            // tice_time is in seconds and is multiplied by 1000 to give the milliseconds that are
            // formatted.
            textView.setText(DateManager.string(list.get(i)*1000L,"yyyy-MM-dd"));
            layoutTop.addView(view);
        }
    }

    private void addSideView(ArrayList<String> list)
    {
        // Old labels are removed before the new ones are added, as with the header strip.
        layoutSide.removeAllViewsInLayout();
        for (int i=0; i<list.size(); i++)
        {
            final View view = mActivity.getLayoutInflater().inflate(R.layout.layout_side,null) ;
            TextView textView = (TextView) view.findViewById(R.id.textView);
            textView.setText(list.get(i));
            layoutSide.addView(view);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // topCount, the number of columns, is the divisor below, so zero ignores the click.
        if (topCount <= 0) return;
        // With 3 columns, position 7 gives row 2, which is the third label.
        int row = position / topCount ;
        if (listSide!=null && listSide.size() >0 && listSide.size()>row)
        {
            String option = arrayList.get(position).get("KEY_OPTION");
            String advice = arrayList.get(position).get("KEY_ADVICE");
            // A cell with both texts empty opens nothing; when an option is present it forms the
            // first line, with the advice below it.
            if (!TextUtils.isEmpty(option) || !TextUtils.isEmpty(advice))
            {
                String msg = advice ;
                if (!TextUtils.isEmpty(option)) msg = option + "\n" + advice ;
                new AlertDialog.Builder(mActivity).setTitle(listSide.get(row)).setMessage(msg).setPositiveButton("OK",null).create().show();
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        EventManager.get().unregister(this);
    }

    @Subscribe
    public void eventUpdate(EventManager.Update e)
    {
        // Only updates from PostureBackAddActivity addressed to this class reload the table; other
        // events are ignored.
        if (e._fromClass.equals(PostureBackAddActivity.class) && e._toClass.equals(getClass()))
        {
            page = 1 ;
            get();
        }
    }
}
