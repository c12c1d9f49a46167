package com.fennolor.art.studio.social.model;

/** Something another user did to this user's posts or profile, stored in notificationsList. */
public class Notification {
    public static final int TYPE_LIKE = 0;
    public static final int TYPE_COMMENT = 1;
    public static final int TYPE_FOLLOW = 2;

    public int type;
    /** The user who liked, commented or followed. */
    public String fromUserId;
    /** The post liked or commented on; null for a follow. */
    public String postId;
    public long dateTime;

    public Notification() {
    }

    public Notification(int type, String fromUserId, String postId, long dateTime) {
        this.type = type;
        this.fromUserId = fromUserId;
        this.postId = postId;
        this.dateTime = dateTime;
    }

    public long getDateTime() {
        return dateTime;
    }
}
