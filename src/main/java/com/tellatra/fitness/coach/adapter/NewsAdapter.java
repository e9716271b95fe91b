/*
 * Shows system messages as rows of title, time and content taken from string maps keyed by the
 * KEY_ constants. A dot view marks unread rows. The time is shown exactly as the map holds it,
 * without formatting. Item ids are simply row positions.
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

/**
 * 系统消息
 */
public class NewsAdapter extends RecyclerAdapter {
    /**
     * Row maps read at bind time; a null list shows no rows.
     */
    private ArrayList<HashMap<String, String>> arrayList;

    public static final String KEY_ID = "KEY_ID";
    public static final String KEY_TIME = "KEY_TIME";
    public static final String KEY_CONTENT = "KEY_CONTENT";
    public static final String KEY_TITLE = "KEY_TITLE";
    /**
     * Integer text: 0 means unread and shows the dot, and any other number hides it.
     */
    public static final String KEY_LOOK = "KEY_LOOK";
    public static final String KEY_TYPE = "KEY_TYPE";
    public static final String KEY_PIC = "KEY_PIC";

    public NewsAdapter(ArrayList<HashMap<String, String>> arrayList) {
        this.arrayList = arrayList;
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so it follows the slot rather than the message: after an
        // insert or a removal, the same message gets a different id.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolderCompat(ViewGroup parent, int viewType) {
        VHolder vh = null;
        if (viewType == 0) {
            // Only view type 0 gets a holder; any other type returns null.
            vh = new VHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_msg, parent, false));
        }
        return vh;
    }

    @Override
    public void onBindViewHolderCompat(final RecyclerView.ViewHolder holder, int position) {
        VHolder vHolder = (VHolder) holder;
        HashMap<String, String> map = arrayList.get(position);
        vHolder.txtTitle.setText(map.get(KEY_TITLE));
        vHolder.txtTime.setText(map.get(KEY_TIME));
        vHolder.txtContent.setText(map.get(KEY_CONTENT));
        // The map must hold this key, and its value must parse as an integer.
        int isLook = Integer.parseInt(map.get(KEY_LOOK));
        // Both branches set visibility because holders are reused, so a read row never keeps an
        // unread dot from an earlier row.
        if (isLook == 0) {
            vHolder.txtDot.setVisibility(View.VISIBLE);
        } else {
            vHolder.txtDot.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCountCompat() {
        return arrayList != null ? arrayList.size() : 0;
    }

    class VHolder extends RecyclerView.ViewHolder {
        TextView txtTitle;
        TextView txtTime;
        TextView txtContent;
        TextView txtDot;

        public VHolder(View itemView) {
            super(itemView);
            txtTitle = (TextView) itemView.findViewById(R.id.txt_title);
            txtTime = (TextView) itemView.findViewById(R.id.txt_time);
            txtContent = (TextView) itemView.findViewById(R.id.txt_content);
            txtDot = (TextView) itemView.findViewById(R.id.txt_dot);
        }
    }
}
