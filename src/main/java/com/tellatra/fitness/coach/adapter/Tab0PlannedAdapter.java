/*
 * Shows each planned session as a row with the member's name, the session time as HH:mm, a round
 * avatar and one tag per fitness target. Every value comes from a map of strings, and the targets
 * are stored as JSON array text that is parsed on each bind. onCreateViewHolderCompat saves an
 * inflater that binding uses for the tags, so a holder must be created before any bind. Each bind
 * clears the tag layout first, so recycled rows never show another member's tags.
 */
package com.tellatra.fitness.coach.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.elvitec.recycleradapter.RecyclerAdapter;
import com.google.android.flexbox.FlexboxLayout;
import com.tellatra.fitness.coach.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import x.y.z.manager.DateManager;
import x.y.z.manager.OkHttpManager;

public class Tab0PlannedAdapter extends RecyclerAdapter
{
    public static final String KEY_MEM_HEADPIC = "KEY_MEM_HEADPIC";
    public static final String KEY_MEM_NAME = "KEY_MEM_NAME";
    public static final String KEY_MEMBER_ID = "KEY_MEMBER_ID";
    public static final String KEY_FITNESS_TIME = "KEY_FITNESS_TIME";
    public static final String KEY_FITNESS_TARGET = "KEY_FITNESS_TARGET";
    public static final String KEY_CLASS_ID = "KEY_CLASS_ID";

    private Context mContext;
    private ArrayList<HashMap<String,String>> mArrayList;

    /**
     * Stored on each holder creation and used by binding to inflate tag views; null before the
     * first creation.
     */
    private LayoutInflater inflater;

    public Tab0PlannedAdapter(Context context, ArrayList<HashMap<String,String>> arrayList)
    {
        this.mContext = context;
        this.mArrayList = arrayList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolderCompat(ViewGroup parent, int viewType) {
        inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder = null;
        if(viewType == 0)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_tab_0_planned, parent, false);
            holder =  new VHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolderCompat(RecyclerView.ViewHolder holder, int position) {
        VHolder vh = (VHolder)holder;
        HashMap<String,String> map = mArrayList.get(position);
        vh.txtName.setText(map.get(KEY_MEM_NAME));
        if(!TextUtils.isEmpty(map.get(KEY_FITNESS_TIME)))
        {
            // The stored time is in seconds and is scaled to milliseconds before formatting, so
            // "3600" becomes 3600000 ms and then shows as an hour and minute; a non-numeric value
            // throws NumberFormatException.
            vh.txtTime.setText(DateManager.string(Long.parseLong(map.get(KEY_FITNESS_TIME))*1000, "HH:mm"));
        }
        else
        {
            vh.txtTime.setText("");
        }

        if(!TextUtils.isEmpty(map.get(KEY_MEM_HEADPIC)))
        {
            OkHttpManager.roundBitmap(map.get(KEY_MEM_HEADPIC), vh.ivHeader, R.mipmap.ic_user_gray_88x88);
        }
        else
        {
            // The default icon is set explicitly so a recycled row drops the previous member's
            // photo.
            vh.ivHeader.setImageResource(R.mipmap.ic_user_gray_88x88);
        }

        // Cleared before any parsing, so an empty or malformed target leaves the row with no tags
        // rather than stale ones.
        vh.flexboxLayout.removeAllViews();

        if(!TextUtils.isEmpty(map.get(KEY_FITNESS_TARGET)))
        {
            try
            {
                // Expects array text such as ["a","b"], and optString turns each element into one
                // tag; malformed text throws in the constructor before any tag is added, so the
                // catch leaves the layout empty.
                JSONArray array = new JSONArray(map.get(KEY_FITNESS_TARGET));
                if(array.length() > 0)
                {
                    for (int i = 0; i < array.length(); i++)
                    {
                        TextView tv = (TextView) inflater.inflate(R.layout.text_tag, vh.flexboxLayout, false);
                        tv.setText(array.optString(i));
                        vh.flexboxLayout.addView(tv);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCountCompat() {
        return mArrayList == null ? 0 : mArrayList.size();
    }

    class VHolder extends RecyclerView.ViewHolder
    {
        TextView txtName;
        TextView txtTime;
        ImageView ivHeader;
        FlexboxLayout flexboxLayout;
        public VHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txt_name);
            txtTime = itemView.findViewById(R.id.txt_time);
            ivHeader = itemView.findViewById(R.id.iv_headpic);
            flexboxLayout = itemView.findViewById(R.id.fb_layout);
        }
    }
}
