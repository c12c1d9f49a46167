package com.fennolor.art.studio.social.ui;

import com.fennolor.art.studio.social.model.User;

import java.util.HashMap;
import java.util.Map;

/** The users read in this run, by id. */
public class UserCache {
    private static final Map<String, User> users = new HashMap<>();

    /** Keeps the user; null (no stored user) is ignored. */
    public static void save(User user) {
        if (user != null && user.userId != null) users.put(user.userId, user);
    }

    public static User get(String userId) {
        return users.get(userId);
    }
}
