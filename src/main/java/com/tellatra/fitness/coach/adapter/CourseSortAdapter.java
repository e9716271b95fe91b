/*
 * Shows course categories as single-line rows. Each row's text comes from the KEY_TYPE_NAME entry
 * of its string map. KEY_ID is another key defined for the same maps; binding reads only the name.
 */
package com.tellatra.fitness.coach.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.elvitec.recycleradapter.RecyclerAdapter;
import com.tellatra.fitness.coach.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CourseSortAdapter extends RecyclerAdapter {
    /**
     * Row maps read at bind time; a null list shows no rows.
     */
    private ArrayList<HashMap<String, String>> mArrayList;

    public static final String KEY_ID = "KEY_ID";
    public static final String KEY_TYPE_NAME = "KEY_TYPE_NAME";

    public CourseSortAdapter(ArrayList<HashMap<String, String>> arrayList) {
        this.mArrayList = arrayList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolderCompat(ViewGroup parent, int viewType) {
        VHolder vh = null;
        // Only view type 0 gets a holder; any other type returns null.
        if (viewType == 0) {
            vh = new VHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_course_sort, parent, false));
        }
        return vh;
    }

    @Override
    public void onBindViewHolderCompat(RecyclerView.ViewHolder holder, int position) {
        VHolder vHolder = (VHolder) holder;
        final HashMap<String, String> map = mArrayList.get(position);

        // A missing name leaves the row's text empty, since TextView shows null as an empty
        // string.
        vHolder.txtName.setText(map.get(KEY_TYPE_NAME));
    }

    @Override
    public int getItemCountCompat() {
        return mArrayList == null ? 0 : mArrayList.size();
    }

    class VHolder extends RecyclerView.ViewHolder {
        TextView txtName;

        public VHolder(View itemView) {
            super(itemView);
            txtName = (TextView) itemView.findViewById(R.id.txt_name);

        }
    }
}
