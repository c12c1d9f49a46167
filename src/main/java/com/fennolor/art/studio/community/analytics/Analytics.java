/*
 * Writes usage events to the Android log at info level under the tag Analytics. Each method only
 * formats its arguments into one line: logEvent with "Share" and "Post" logs "Share: Post", and
 * logSave logs its flags as true or false.
 */
package com.fennolor.art.studio.community.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Records the app's usage events in the log.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    public static void logEvent(Context context, String event) {
        Log.i(TAG, event);
    }

    public static void logEvent(Context context, String category, String label) {
        Log.i(TAG, category + ": " + label);
    }

    /**
     * Uses " - " as the separator where logEvent uses ": ".
     */
    public static void logEventDetail(Context context, String category, String detail) {
        Log.i(TAG, category + " - " + detail);
    }

    public static void logSave(Context context, boolean collage, boolean meme, boolean post) {
        Log.i(TAG, "Save collage=" + collage + " meme=" + meme + " post=" + post);
    }

    public static void logFeatureUsage(Context context, boolean collage, boolean meme, boolean post) {
        Log.i(TAG, "Feature collage=" + collage + " meme=" + meme + " post=" + post);
    }
}
