/*
 * Shows memo entries as rows of content and creation date. Each row comes from a map whose values
 * are stored as Object and cast to String on bind. The creation time is read as whole seconds and
 * formatted by DateManager with the pattern yyyy-MM-dd.
 */
package com.tellatra.fitness.coach.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.elvitec.recycleradapter.RecyclerAdapter;
import com.tellatra.fitness.coach.R;

import java.util.HashMap;
import java.util.List;

import x.y.z.manager.DateManager;

public class MemoListAdapter extends RecyclerAdapter {
    private Context mContext;
    /**
     * Each map must hold String values under "content" and "create_time"; a value of another type
     * fails the cast during binding.
     */
    private List<HashMap<String, Object>> mArrayList;

    public MemoListAdapter(Context mActivityContext, List<HashMap<String, Object>> arrayList) {
        this.mContext = mActivityContext;
        this.mArrayList = arrayList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolderCompat(ViewGroup parent, int viewType) {
        VHolder vh = null;
        if (viewType == 0) {
            // Only view type 0 gets a holder; any other type returns null.
            vh = new VHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_memo, parent, false));
        }
        return vh;
    }

    @Override
    public void onBindViewHolderCompat(RecyclerView.ViewHolder holder, int position) {
        HashMap<String, Object> map = mArrayList.get(position);
        VHolder vHolder = (VHolder) holder;
        vHolder.tvTitle.setText((String) map.get("content"));
        // Seconds become milliseconds through the long 1000L, so "1500000000" becomes
        // 1500000000000 without int overflow. The text itself must fit in an int to parse.
        vHolder.tvTime.setText(DateManager.string(Integer.parseInt((String) map.get("create_time")) * 1000L, "yyyy-MM-dd"));

    }

    @Override
    public int getItemCountCompat() {
        return mArrayList != null ? mArrayList.size() : 0;
    }

    class VHolder extends RecyclerView.ViewHolder {
        View view;
        TextView tvTitle;
        TextView tvTime;

        public VHolder(View itemView) {
            super(itemView);
            view = itemView;
            tvTitle = (TextView) view.findViewById(R.id.memo_tv_title);
            tvTime = (TextView) view.findViewById(R.id.memo_tv_time);
        }
    }
}
