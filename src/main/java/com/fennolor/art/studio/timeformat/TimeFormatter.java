/*
 * Formats timestamps for display, either as a 24-hour clock time or as a relative day label
 * followed by the localized "at" word and that clock time.
 */
package com.fennolor.art.studio.timeformat;

import android.content.Context;
import android.text.format.DateUtils;

import cas.flower.photo.frames.photo.editor.R;

import java.util.Calendar;

public class TimeFormatter {
    public static String formatTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Uses the default time zone and zero padding, so 9:05 pm gives 21:05.
        return String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }
    public static String formatRelativeTime(Context context, long time) {
        long now = System.currentTimeMillis();
        // Times from today show only the clock. Other days get a day-level span string with an
        // abbreviated month and no year.
        if(DateUtils.isToday(time)){
            return formatTime(time);
        } else {
            return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR).toString() + " " + context.getString(R.string.at) + " " + formatTime(time);
        }
    }
}
