package com.tellatra.fitness.coach.adapter;

import android.content.Context;

import com.tellatra.fitness.coach.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Posture finding grid (back and side views): each cell shows its "KEY_OPTION". The fragment shows
 * the option with its advice ("KEY_ADVICE") when the cell is tapped.
 */
public class PostureBackAdapter extends MeasurementsAdapter {

    public PostureBackAdapter(Context context, ArrayList<HashMap<String, String>> arrayList) {
        super(context, arrayList, R.layout.griditem_posture_text, "KEY_OPTION");
    }
}
