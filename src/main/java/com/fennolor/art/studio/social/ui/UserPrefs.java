package com.fennolor.art.studio.social.ui;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings: launch and edit counts, tutorial flags, the last update version the
 * user was asked about, and the premium flag every premium / ad-free check reads. Nothing in the
 * app sets premium (there is no purchase flow); it is false by default.
 */
public class UserPrefs {
    private static final String PREFS = "user_prefs";
    private static final String KEY_PREMIUM = "premium";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_EDIT_COUNT = "edit_count";
    private static final String KEY_CAMERA_TUTORIAL = "camera_tutorial_shown";
    private static final String KEY_MAIN_TUTORIAL = "main_tutorial_shown";
    private static final String KEY_EDITOR_TUTORIAL = "editor_tutorial_shown";
    private static final String KEY_STICKER_TUTORIAL = "sticker_tutorial_shown";
    private static final String KEY_STICKER_TAB_TUTORIAL = "sticker_tab_tutorial_shown";
    private static final String KEY_FOOTER_HINT = "footer_hint_enabled";
    private static final String KEY_LAST_PROMPTED_VERSION = "last_prompted_version";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void put(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean isPremium(Context context) {
        return prefs(context).getBoolean(KEY_PREMIUM, false);
    }

    /** Only tests call this: the app has no purchase flow. */
    public static void setPremium(Context context, boolean premium) {
        put(context, KEY_PREMIUM, premium);
    }

    public static int getLaunchCount(Context context) {
        return prefs(context).getInt(KEY_LAUNCH_COUNT, 0);
    }

    public static void setLaunchCount(Context context, int count) {
        prefs(context).edit().putInt(KEY_LAUNCH_COUNT, count).apply();
    }

    public static int getEditCount(Context context) {
        return prefs(context).getInt(KEY_EDIT_COUNT, 0);
    }

    public static void setEditCount(Context context, int count) {
        prefs(context).edit().putInt(KEY_EDIT_COUNT, count).apply();
    }

    /** The first-run tutorial is done once the camera tutorial was shown. */
    public static boolean isTutorialDone(Context context) {
        return prefs(context).getBoolean(KEY_CAMERA_TUTORIAL, false);
    }

    public static void setCameraTutorialShown(Context context, boolean shown) {
        put(context, KEY_CAMERA_TUTORIAL, shown);
    }

    public static void setMainTutorialShown(Context context, boolean shown) {
        put(context, KEY_MAIN_TUTORIAL, shown);
    }

    public static void setEditorTutorialShown(Context context, boolean shown) {
        put(context, KEY_EDITOR_TUTORIAL, shown);
    }

    public static boolean isStickerTutorialShown(Context context) {
        return prefs(context).getBoolean(KEY_STICKER_TUTORIAL, false);
    }

    public static void setStickerTutorialShown(Context context, boolean shown) {
        put(context, KEY_STICKER_TUTORIAL, shown);
    }

    public static boolean isStickerTabTutorialShown(Context context) {
        return prefs(context).getBoolean(KEY_STICKER_TAB_TUTORIAL, false);
    }

    public static void setStickerTabTutorialShown(Context context, boolean shown) {
        put(context, KEY_STICKER_TAB_TUTORIAL, shown);
    }

    public static boolean isFooterHintEnabled(Context context) {
        return prefs(context).getBoolean(KEY_FOOTER_HINT, true);
    }

    /** The last forced-update version the user was asked about (0 = none). */
    public static int getLastPromptedVersion(Context context) {
        return prefs(context).getInt(KEY_LAST_PROMPTED_VERSION, 0);
    }

    public static void saveLastPromptedVersion(Context context, int versionCode) {
        prefs(context).edit().putInt(KEY_LAST_PROMPTED_VERSION, versionCode).apply();
    }
}
