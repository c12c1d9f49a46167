package com.fennolor.art.studio.timeformat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.format.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void todayShowsOnlyTheClockOlderAndFutureAddTheDay() {
        // the day is the (shadowed) system clock's
        Calendar evening = Calendar.getInstance();
        evening.setTimeInMillis(System.currentTimeMillis());
        evening.set(Calendar.HOUR_OF_DAY, 21);
        evening.set(Calendar.MINUTE, 5);
        assertEquals("21:05", TimeFormatter.formatTime(evening.getTimeInMillis()));
        assertTrue(TimeFormatter.formatRelativeTime(context, evening.getTimeInMillis()).endsWith("21:05"));

        long day = DateUtils.DAY_IN_MILLIS;
        String threeDaysAgo = TimeFormatter.formatRelativeTime(context, evening.getTimeInMillis() - 3 * day);
        assertTrue(threeDaysAgo, threeDaysAgo.endsWith(" at 21:05") && threeDaysAgo.length() > " at 21:05".length());
        String tomorrow = TimeFormatter.formatRelativeTime(context, evening.getTimeInMillis() + day);
        assertTrue(tomorrow, tomorrow.endsWith(" at 21:05") && tomorrow.length() > " at 21:05".length());

        String zero = TimeFormatter.formatRelativeTime(context, 0);
        assertTrue(zero, zero.endsWith(TimeFormatter.formatTime(0)));
    }
}
