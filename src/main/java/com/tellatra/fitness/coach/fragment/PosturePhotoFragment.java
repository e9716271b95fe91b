/*
 * Shows a member's posture photos as a table with one column per record, dated in a header strip,
 * and one row per distinct photo title. onCreateView builds the views and calls onRefresh, which
 * sets page to 1 and calls get. A successful response goes to parse, which rebuilds the headers,
 * the row labels and the flat list of picture URLs behind PosturePhotoAdapter. Tapping a non-empty
 * cell gathers that row's URLs and opens ImageShowerActivity at the tapped picture.
 */
package com.tellatra.fitness.coach.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.activity.ImageShowerActivity;
import com.tellatra.fitness.coach.adapter.PosturePhotoAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import x.y.z.base.BaseFragment;
import x.y.z.manager.DateManager;
import x.y.z.manager.DimenManager;
import x.y.z.manager.LogManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

public class PosturePhotoFragment extends BaseFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Bundle key for the member id, written by newInstance and sent by get as member_id.
     */
    private static final String ARG_ID = "id";

    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout layoutTop;
    private LinearLayout layoutSide;
    private GridView gridView;

    private PosturePhotoAdapter adapter;

    private int page = 1;
    /**
     * Flat list of picture URLs in row-major order, at index s*topCount+i; an empty string marks a
     * record that has no picture for that row.
     */
    private ArrayList<String> arrayList = new ArrayList<>() ;
    /**
     * Column count of the last parsed response, which onItemClick uses as the divisor for rows.
     */
    private int topCount = 0 ;

    public static PosturePhotoFragment newInstance(int id)
    {
        Bundle args = new Bundle() ;
        args.putInt(ARG_ID,id);
        PosturePhotoFragment f = new PosturePhotoFragment() ;
        f.setArguments(args);
        return f ;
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
        adapter = new PosturePhotoAdapter(mActivity,arrayList) ;
        gridView.setAdapter(adapter);
        gridView.setFocusable(false);
        gridView.setOnItemClickListener(this);
        // Loads the data once the grid and adapter exist, because parse writes to both.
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
        // Requests getMemberTitaiList for this member, 30 per page. Each callback stops the
        // spinner; only a body whose "type" is true is parsed, and otherwise its "msg" is toasted.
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
                        JSONObject json = result.jsonObject(false);
                        if (json!=null)
                        {
                            if (json.optBoolean("type",false))
                                parse(json);
                            else
                                LogManager.tS(mActivity,json.optString("msg"));
                        }
                    }
                });
    }

    private void parse(JSONObject json)
    {
        if (page==1) arrayList.clear();
        JSONArray dataArray = json.optJSONArray("dataArray");
        // One grid column per record, so the list fills row by row, with topCount cells in each
        // row.
        gridView.setNumColumns(dataArray.length());
        topCount = dataArray.length() ;
        if (dataArray.length() >0)
        {
            ArrayList<Long> listTop = new ArrayList<>() ;
            for (int i=0; i<dataArray.length(); i++)
            {
                JSONObject object = dataArray.optJSONObject(i) ;
                if (object!=null)
                {
                    listTop.add(object.optLong("tice_time",0L));
                }
            }
            addTopView(listTop);

            // Collect the distinct photo titles of all records as row headers
            ArrayList<String> listSide = new ArrayList<>() ;
            for (int i=0; i<dataArray.length(); i++)
            {
                JSONObject object = dataArray.optJSONObject(i)  ;
                if (object!=null && object.optJSONArray("tice_pic")!=null)
                {
                    JSONArray array = object.optJSONArray("tice_pic") ;
                    for (int j=0; j<array.length(); j++)
                    {
                        // Titles are kept in first-seen order across records, each once, and a
                        // missing title counts as "": records [front, side] and [front, back] give
                        // the rows front, side and back.
                        if (!listSide.contains(array.optJSONObject(j).optString("title","")))
                        {
                            listSide.add(array.optJSONObject(j).optString("title",""));
                        }
                    }
                }
            }
            int sideCount = listSide.size();
            addSideView(listSide);

            // Row s takes picture number s of each record by position, not by title.
            for (int s=0; s<sideCount; s++)
            {
                for (int i=0; i<dataArray.length(); i++)
                {
                    JSONArray picArray = dataArray.optJSONObject(i).optJSONArray("tice_pic")  ;
                    // A record with an s-th picture adds it; any other adds an empty cell, so
                    // every row holds one cell per record.
                    if (picArray!=null && picArray.length()>s)
                    {
                        // Of picArray only the entry at k == s is added, giving its picurl or ""
                        // when that is missing.
                        for (int k=0; k<picArray.length(); k++)
                        {
                            if (k==s)
                            {
                                arrayList.add(picArray.optJSONObject(k).optString("picurl",""));
                            }
                        }
                    }
                    else
                    {
                        arrayList.add("")  ;
                    }
                }
            }

            ViewGroup.LayoutParams lp = gridView.getLayoutParams() ;
            // Each row is 101 dp, plus 2 dp, so for 3 rows that is 305 dp, converted to pixels.
            lp.height = (int) DimenManager.dp2px(mActivity,sideCount*101+2) ;
            gridView.setLayoutParams(lp);
        }
        // Also after an empty refresh, so that no cell of the old list stays to be tapped.
        adapter.notifyDataSetChanged();
    }

    private void addTopView(ArrayList<Long> list)
    {
        // Old headers are cleared so that a refresh does not stack a second strip.
        layoutTop.removeAllViewsInLayout();
        WindowManager wm = (WindowManager) mActivity.getSystemService(mActivity.WINDOW_SERVICE);
        int screenWidth = wm.getDefaultDisplay().getWidth();
        for (int i=0; i<list.size(); i++)
        {
            final View view = mActivity.getLayoutInflater().inflate(R.layout.layout_top,null) ;
            TextView textView = (TextView) view.findViewById(R.id.textView);
            // Integer width: half of the screen width minus 55 dp.
            textView.setWidth((int) (screenWidth-DimenManager.dp2px(mActivity,55.0F))/2);
            // tice_time is in seconds and is multiplied by 1000 to give the milliseconds that are
            // formatted.
            textView.setText(DateManager.string(list.get(i)*1000L,"yyyy-MM-dd"));
            layoutTop.addView(view);
        }
    }

    private void addSideView(ArrayList<String> list)
    {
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
        // Empty cells open nothing, and topCount > 0 keeps the row division from dividing by zero.
        if (topCount > 0 && !arrayList.get(position).equals(""))
        {
            ArrayList<String> array = new ArrayList<>() ;
            int row = position / topCount ;
            int pos = 0 ;
            // Collects the row's non-empty URLs from left to right, checking each index against
            // the list size.
            for (int i=0; i<topCount; i++)
            {
                if (topCount*row + i < arrayList.size() && !arrayList.get(topCount * row + i).equals(""))
                {
                    array.add(arrayList.get(topCount * row + i));
                }
            }
            // pos becomes the index of the tapped URL within that row list; if the same URL
            // appears twice, the last match wins.
            for (int i=0; i<array.size(); i++)
            {
                if (array.get(i).equals(arrayList.get(position)))
                {
                    pos = i ;
                }
            }
            System.out.println("PosturePhotoFragment.onItemClick array = " + array.toString() + ",position = "+position+",pos = "+pos+",row = "+row);
            Intent intent = new Intent(mActivity, ImageShowerActivity.class);
            // The viewer receives the row's URLs and starts at pos.
            intent.putExtra("extra_images", array);
            intent.putExtra("extra_pos", pos);
            startActivity(intent);
        }
    }

}
