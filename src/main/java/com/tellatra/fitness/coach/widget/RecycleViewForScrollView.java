package com.tellatra.fitness.coach.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A list inside a scrolling parent: the parent measures it as tall as all its items and does the
 * scrolling. A list given no layout manager gets a vertical LinearLayoutManager.
 */
public class RecycleViewForScrollView extends RecyclerView {

    public RecycleViewForScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getLayoutManager() == null) {
            setLayoutManager(new LinearLayoutManager(context));
        }
        setNestedScrollingEnabled(false);
    }
}
