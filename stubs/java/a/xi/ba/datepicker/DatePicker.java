package a.xi.ba.datepicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.CalendarView;
import android.widget.FrameLayout;

import java.util.Calendar;

/**
 * Stand-in for a drop-down calendar library (not served by any reachable registry). Hidden until
 * show(); hands on to the platform's CalendarView, reports the picked day as its local midnight
 * in milliseconds, and hides again.
 */
public class DatePicker extends FrameLayout {

    public interface OnDateSelectedListener {
        void onDateSelected(long time);
    }

    private OnDateSelectedListener listener;

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        setVisibility(GONE);
        CalendarView calendarView = new CalendarView(context);
        addView(calendarView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                Calendar day = Calendar.getInstance();
                day.clear();
                day.set(year, month, dayOfMonth);
                dismiss();
                if (listener != null) {
                    listener.onDateSelected(day.getTimeInMillis());
                }
            }
        });
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void dismiss() {
        setVisibility(GONE);
    }
}
