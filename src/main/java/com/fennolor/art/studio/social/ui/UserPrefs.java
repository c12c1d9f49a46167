package com.fennolor.art.studio.social.ui;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored user preferences.
 */
public class UserPrefs {

    public static final String PREFS_NAME = "user_prefs";
    public static final String KEY_PREMIUM = "is_premium";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The one stored premium flag; false unless bought (there is no purchase flow).
     */
    public static boolean isPremium(Context context) {
        return prefs(context).getBoolean(KEY_PREMIUM, false);
    }
}
