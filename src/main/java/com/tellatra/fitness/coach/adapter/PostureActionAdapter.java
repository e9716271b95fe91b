package com.tellatra.fitness.coach.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tellatra.fitness.coach.R;

import java.util.ArrayList;
import java.util.HashMap;

import x.y.z.manager.OkHttpManager;

/**
 * Posture video grid: each cell shows the video's thumbnail ("KEY_PIC_URL"), or the video mark
 * when it has a video ("KEY_VEDIO_URL") but no thumbnail. The fragment plays it on a tap.
 */
public class PostureActionAdapter extends MeasurementsAdapter {

    public PostureActionAdapter(Context context, ArrayList<HashMap<String, String>> arrayList) {
        super(context, arrayList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.griditem_posture_image, parent, false);
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_image);
        HashMap<String, String> map = getItem(position);
        if (!TextUtils.isEmpty(map.get("KEY_PIC_URL"))) {
            OkHttpManager.bitmap(map.get("KEY_PIC_URL"), imageView, R.mipmap.ic_shipin_gray_194x194);
        } else if (!TextUtils.isEmpty(map.get("KEY_VEDIO_URL"))) {
            imageView.setImageResource(R.mipmap.ic_shipin_gray_194x194);
        } else {
            imageView.setImageDrawable(null);
        }
        return convertView;
    }
}
