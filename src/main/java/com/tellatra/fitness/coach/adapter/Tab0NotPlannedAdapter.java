/*
 * Shows each not-yet-planned member as a row with a name and a round avatar read from a map of
 * string keys. When the picture URL is empty the default user icon is set directly, so a recycled
 * row never keeps another member's photo. getItemCountCompat treats a null list as empty.
 */
package com.tellatra.fitness.coach.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.elvitec.recycleradapter.RecyclerAdapter;
import com.tellatra.fitness.coach.R;

import java.util.ArrayList;
import java.util.HashMap;

import x.y.z.manager.OkHttpManager;

public class Tab0NotPlannedAdapter extends RecyclerAdapter
{
    /**
     * Map keys the caller fills for each row; only the name and picture keys are read here.
     */
    public static final String KEY_MEM_HEADPIC = "KEY_MEM_HEADPIC";
    public static final String KEY_MEM_NAME = "KEY_MEM_NAME";
    public static final String KEY_MEMBER_ID = "KEY_MEMBER_ID";

    private ArrayList<HashMap<String,String>> mArrayList;

    public Tab0NotPlannedAdapter(ArrayList<HashMap<String, String>> arrayList)
    {
        this.mArrayList = arrayList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolderCompat(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Only view type 0 is inflated, and binding casts every holder to VHolder.
        if(viewType == 0)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_tab_0_not_planned, parent, false);
            holder =  new VHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolderCompat(RecyclerView.ViewHolder holder, int position) {
        VHolder vh = (VHolder)holder;
        HashMap<String,String> map = mArrayList.get(position);
        vh.txtName.setText(map.get(KEY_MEM_NAME));
        // A URL is loaded through roundBitmap with the same icon passed in as its fallback, while
        // an empty or missing one sets that icon at once.
        if(!TextUtils.isEmpty(map.get(KEY_MEM_HEADPIC)))
        {
            OkHttpManager.roundBitmap(map.get(KEY_MEM_HEADPIC), vh.ivHeader, R.mipmap.ic_user_gray_88x88);
        }
        else
        {
            vh.ivHeader.setImageResource(R.mipmap.ic_user_gray_88x88);
        }
    }

    @Override
    public int getItemCountCompat() {
        return mArrayList == null ? 0 : mArrayList.size();
    }

    class VHolder extends RecyclerView.ViewHolder
    {
        TextView txtName;
        ImageView ivHeader;
        public VHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txt_name);
            ivHeader = itemView.findViewById(R.id.iv_headpic);
        }
    }
}
