package com.github.elvitec.recycleritemclick;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemTouchCompat {

    /**
     * @param child a view inside one of the rows, or null
     * @param e     a touch event in the RecyclerView's coordinates, as the item listeners get it
     * @return true when the touch falls inside child
     */
    public static boolean isTouchChild(RecyclerView rv, View child, MotionEvent e) {
        if (child == null) {
            return false;
        }
        Rect rect = new Rect();
        child.getDrawingRect(rect);
        rv.offsetDescendantRectToMyCoords(child, rect);
        return rect.contains((int) e.getX(), (int) e.getY());
    }
}
