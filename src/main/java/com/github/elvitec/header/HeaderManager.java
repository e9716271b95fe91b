package com.github.elvitec.header;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A title bar laid over the top of an activity's content: a back button on the left that
 * finishes the activity, the title in the middle and a text on the right. Its parts are named by
 * which codes: 1 the whole bar, 100 the left button, 150 the title, 200 the right text.
 */
public class HeaderManager {

    private static final int LEFT = 100;
    private static final int TITLE = 150;
    private static final int RIGHT = 200;

    private FrameLayout mHeader;
    private TextView mLeft;
    private TextView mTitle;
    private TextView mRight;

    public HeaderManager init(final Activity activity) {
        mHeader = new FrameLayout(activity);
        mHeader.setBackgroundColor(Color.DKGRAY);
        mLeft = addText(activity, Gravity.START);
        mLeft.setText("返回");
        mLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        mTitle = addText(activity, Gravity.CENTER);
        mRight = addText(activity, Gravity.END);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, activity.getResources().getDisplayMetrics());
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(mHeader,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
        return this;
    }

    private TextView addText(Activity activity, int gravity) {
        TextView textView = new TextView(activity);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, activity.getResources().getDisplayMetrics());
        textView.setPadding(padding, 0, padding, 0);
        mHeader.addView(textView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, gravity));
        return textView;
    }

    public HeaderManager title(String title) {
        return text(TITLE, title);
    }

    public HeaderManager text(int which, String text) {
        ((TextView) view(which)).setText(text);
        return this;
    }

    public HeaderManager background(int which, int resId) {
        view(which).setBackgroundResource(resId);
        return this;
    }

    private View view(int which) {
        switch (which) {
            case LEFT:
                return mLeft;
            case TITLE:
                return mTitle;
            case RIGHT:
                return mRight;
            default:
                return mHeader;
        }
    }
}
