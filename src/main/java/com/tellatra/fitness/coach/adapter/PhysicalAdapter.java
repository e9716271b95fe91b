package com.tellatra.fitness.coach.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The physical-test grid: the same "KEY_VALUE" text cells as the measurement grid.
 */
public class PhysicalAdapter extends MeasurementsAdapter {

    public PhysicalAdapter(Context context, ArrayList<HashMap<String, String>> arrayList) {
        super(context, arrayList);
    }
}
