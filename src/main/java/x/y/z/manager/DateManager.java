/*
 * Each call builds its own formatter or Calendar, so no date state is shared between calls or
 * threads. All calls use the default locale and time zone.
 */
package x.y.z.manager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 毫秒时间戳与本地时间的转换; string 与 timestamp 用同一格式互逆
 */
public class DateManager {
    private static final String[] WEEK = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    public static String string(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * 无法解析时返回 0
     */
    public static long timestamp(String date, String pattern) {
        try {
            // parse reads from the start of the text and can stop before its end, so trailing
            // characters may be ignored.
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    private static int field(long millis, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(field);
    }

    public static int year(long millis) {
        return field(millis, Calendar.YEAR);
    }

    /**
     * 1-12
     */
    public static int month(long millis) {
        // Calendar.MONTH counts from 0, so January gives 0 + 1 = 1.
        return field(millis, Calendar.MONTH) + 1;
    }

    public static int day(long millis) {
        return field(millis, Calendar.DAY_OF_MONTH);
    }

    public static int hour(long millis) {
        return field(millis, Calendar.HOUR_OF_DAY);
    }

    public static String dayOfWeek(long millis) {
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes WEEK
        // starting at Sunday.
        return WEEK[field(millis, Calendar.DAY_OF_WEEK) - 1];
    }
}
