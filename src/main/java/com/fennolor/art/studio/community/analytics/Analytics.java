package com.fennolor.art.studio.community.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Usage events. There is no analytics service here, so each event goes to the log.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    public static void logEvent(Context context, String event) {
        Log.i(TAG, event);
    }

    public static void logSave(Context context, boolean isCollage, boolean isMeme, boolean isShare) {
        Log.i(TAG, "save collage=" + isCollage + " meme=" + isMeme + " share=" + isShare);
    }
}
