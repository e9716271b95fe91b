/*
 * Feeds a grid of posture photos from a list of URL strings, one cell per string. getView reuses
 * the given cell view when there is one, and either loads the URL into its image through
 * OkHttpManager with a loading placeholder or clears the image when the string is empty.
 */
package com.tellatra.fitness.coach.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.tellatra.fitness.coach.R;

import java.util.ArrayList;

import x.y.z.manager.OkHttpManager;

/**
 * Posture photo grid: one picture URL per cell; "" leaves the cell empty.
 */
public class PosturePhotoAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<String> mArrayList;

    public PosturePhotoAdapter(Context context, ArrayList<String> arrayList) {
        mContext = context;
        mArrayList = arrayList;
    }

    @Override
    public int getCount() {
        // A null list counts as an empty grid.
        return mArrayList == null ? 0 : mArrayList.size();
    }

    @Override
    public String getItem(int position) {
        return mArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.griditem_posture_image, parent, false);
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_image);
        // Clearing is needed because a reused cell may still show an earlier picture; a null item
        // would throw here, so the list must hold "" rather than null.
        if (getItem(position).equals("")) {
            imageView.setImageDrawable(null);
        } else {
            OkHttpManager.bitmap(getItem(position), imageView, R.mipmap.loading_default_rect);
        }
        return convertView;
    }
}
