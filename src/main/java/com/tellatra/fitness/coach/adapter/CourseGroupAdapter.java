/*
 * Lists a set of Group entries, one row per group, each showing the text returned by getGroup. The
 * adapter reads the list it was given only at bind time, so edits to it appear once the list view
 * rebinds.
 */
package com.tellatra.fitness.coach.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.elvitec.recycleradapter.RecyclerAdapter;
import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.entry.Group;

import java.util.ArrayList;

/**
 * 差量制定- 组数，次数，重量详情
 */
public class CourseGroupAdapter extends RecyclerAdapter {
    /**
     * Held by reference, so the caller's edits show on the next bind; a null list means zero rows.
     */
    private ArrayList<Group> mList;

    public CourseGroupAdapter(ArrayList<Group> list) {
        this.mList = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolderCompat(ViewGroup parent, int viewType) {
        VHolder vh = null;
        // Only view type 0 gets a holder; any other type returns null.
        if (viewType == 0) {
            vh = new VHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_group, parent, false));
        }
        return vh;
    }

    @Override
    public void onBindViewHolderCompat(RecyclerView.ViewHolder holder, int position) {
        VHolder vHolder = (VHolder) holder;
        final Group group = mList.get(position);
        // The row text is getGroup's value as given, with no formatting.
        vHolder.txtName.setText(group.getGroup());
    }

    @Override
    public int getItemCountCompat() {
        return mList == null ? 0 : mList.size();
    }

    class VHolder extends RecyclerView.ViewHolder {
        TextView txtName;
        ImageView ivDelete;

        public VHolder(View itemView) {
            super(itemView);
            txtName = (TextView) itemView.findViewById(R.id.txt_name);
            ivDelete = (ImageView) itemView.findViewById(R.id.iv_delete);
        }
    }
}
