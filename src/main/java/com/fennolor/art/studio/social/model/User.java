package com.fennolor.art.studio.social.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A member of the social network, stored under users/{userId}. Filled by the database from its
 * public fields.
 */
public class User {
    public String userId;
    public String displayName;
    public String avatarUrl;
    /** 1 = male, 2 = female, anything else = not given. */
    public int gender;
    /** 1 = blocked: sign-in is refused. */
    public int reportStatus;
    public int postCount;
    /** Ids of this user's posts, each mapped to TRUE. */
    public Map<String, Boolean> postIdList = new HashMap<>();
    /** Ids of the users who follow this user. */
    public List<String> followerList = new ArrayList<>();
    /** Ids of the users this user follows. */
    public List<String> followingList = new ArrayList<>();
    public List<Notification> notificationsList = new ArrayList<>();

    public User() {
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isFollowedByUser(String userId) {
        return userId != null && followerList.contains(userId);
    }
}
