/*
 * Shows a time string from the server as relative Chinese text, switching to a plain date once the
 * time is a week or more old. setTime trims the input, parse turns digits or one of three date
 * patterns into a Date, and format buckets the difference from now. Text that cannot be parsed is
 * shown unchanged.
 */
package com.ixvofen.askteacher.libs.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 显示相对时间："刚刚"、"5分钟前"、"3小时前"、"2天前"，一周以前显示日期
 */
public class TimeTextView extends TextView {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    // 服务器的时间格式，依次尝试
    private static final String[] PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

    public TimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * dateadd is the server's time text: "yyyy-MM-dd HH:mm:ss" (or a shorter date), or a Unix
     * time in seconds or milliseconds. Text that is neither is shown as it is.
     */
    public void setTime(String dateadd) {
        // Null, empty and all-space input all clear the text.
        if (dateadd == null || dateadd.trim().length() == 0) {
            setText("");
            return;
        }
        Date date = parse(dateadd.trim());
        setText(date == null ? dateadd : format(date, System.currentTimeMillis()));
    }

    private static Date parse(String text) {
        // A digit-only string is read as a Unix time. For example, "1500000000" is below 10^12, so
        // it is taken as seconds and multiplied by 1000.
        if (text.matches("\\d+")) {
            long value = Long.parseLong(text);
            // 小于 10^12 的是秒
            return new Date(value < 1000000000000L ? value * 1000L : value);
        }
        for (String pattern : PATTERNS) {
            try {
                // The patterns are tried longest first, so a full date-time is not cut short by
                // the date-only pattern.
                return new SimpleDateFormat(pattern, Locale.CHINA).parse(text);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    private static String format(Date date, long now) {
        long diff = now - date.getTime();
        // A negative difference, meaning a time in the future, also falls in this first bucket.
        if (diff < MINUTE) {
            return "刚刚";
        } else if (diff < HOUR) {
            // Integer division rounds down. For example, 150 seconds gives "2分钟前".
            return diff / MINUTE + "分钟前";
        } else if (diff < DAY) {
            return diff / HOUR + "小时前";
        } else if (diff < 7 * DAY) {
            return diff / DAY + "天前";
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }
}
