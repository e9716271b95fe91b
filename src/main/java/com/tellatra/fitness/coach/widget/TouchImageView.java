package com.tellatra.fitness.coach.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that zooms with two fingers (1x to 4x) and pans with one while zoomed.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    private final ScaleGestureDetector scaleDetector;
    private float lastX, lastY;
    private int lastPointerCount;

    public TouchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = Math.max(1f, Math.min(MAX_SCALE, getScaleX() * detector.getScaleFactor()));
                setScaleX(scale);
                setScaleY(scale);
                panBy(0, 0);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // A move pans only when the event before it had one finger too, so lifting one finger of a
        // pinch does not make the image jump.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                && lastPointerCount == 1 && !scaleDetector.isInProgress()) {
            panBy(event.getRawX() - lastX, event.getRawY() - lastY);
        }
        lastX = event.getRawX();
        lastY = event.getRawY();
        lastPointerCount = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? 0 : event.getPointerCount();
        return true;
    }

    /**
     * Moves the zoomed image, keeping its edges at or beyond the view's.
     */
    private void panBy(float dx, float dy) {
        float maxX = (getScaleX() - 1) * getWidth() / 2;
        float maxY = (getScaleY() - 1) * getHeight() / 2;
        setTranslationX(Math.max(-maxX, Math.min(maxX, getTranslationX() + dx)));
        setTranslationY(Math.max(-maxY, Math.min(maxY, getTranslationY() + dy)));
    }

    /**
     * True while the zoomed image has more to show in that direction, so a pager pans it first.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        float maxX = (getScaleX() - 1) * getWidth() / 2;
        return direction > 0 ? getTranslationX() > -maxX : getTranslationX() < maxX;
    }
}
