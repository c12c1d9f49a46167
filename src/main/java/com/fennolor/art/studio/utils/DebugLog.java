package com.fennolor.art.studio.utils;

import android.util.Log;

/** Debug messages of the sign-in and startup steps, written to the log. */
public class DebugLog {
    private static final String TAG = "DebugLog";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
