package com.fennolor.art.studio.social.ui;

import android.content.Context;

/**
 * The app's stored settings. The premium flag is false until something stores true; nothing in
 * the app does (there is no purchase flow).
 */
public class UserPrefs {

    public static final String PREFS_NAME = "user_prefs";
    public static final String KEY_PREMIUM = "premium";

    public static boolean isPremium(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_PREMIUM, false);
    }
}
