package com.fennolor.art.studio.timeformat;

import android.text.format.DateUtils;

import com.fennolor.art.studio.social.model.Config;
import com.fennolor.art.studio.social.model.Post;
import com.fennolor.art.studio.social.model.User;

/** What the running app knows about the social session. */
public class AppSession {
    private static final long NOTIFICATION_MAX_AGE = DateUtils.WEEK_IN_MILLIS;

    /** The signed-in user, or null. */
    public static User currentUser;
    /** The remote config, once read. */
    public static Config config;
    /** A post just created, waiting to be added to the profile grid. */
    public static Post pendingPost;

    /** Notifications older than this (milliseconds) are dropped. */
    public static long getNotificationMaxAge() {
        return NOTIFICATION_MAX_AGE;
    }
}
