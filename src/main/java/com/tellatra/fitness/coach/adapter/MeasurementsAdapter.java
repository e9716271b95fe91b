package com.tellatra.fitness.coach.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tellatra.fitness.coach.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One text cell per map of a row-major grid: one row per item, one column per record. Each cell
 * shows its "KEY_VALUE".
 */
public class MeasurementsAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<HashMap<String, String>> mArrayList;
    private int mLayout;
    private String mKey;

    public MeasurementsAdapter(Context context, ArrayList<HashMap<String, String>> arrayList) {
        this(context, arrayList, R.layout.griditem_value, "KEY_VALUE");
    }

    /**
     * For grids whose cells show another key in another cell layout (with a TextView txt_value).
     */
    protected MeasurementsAdapter(Context context, ArrayList<HashMap<String, String>> arrayList, int layout, String key) {
        mContext = context;
        mArrayList = arrayList;
        mLayout = layout;
        mKey = key;
    }

    @Override
    public int getCount() {
        return mArrayList == null ? 0 : mArrayList.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return mArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(mLayout, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.txt_value)).setText(getItem(position).get(mKey));
        return convertView;
    }
}
