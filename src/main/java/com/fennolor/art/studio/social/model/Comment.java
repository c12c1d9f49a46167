package com.fennolor.art.studio.social.model;

import com.google.firebase.database.Exclude;

/** A comment on a post, stored in the post's commentList. */
public class Comment {
    public String commentId;
    public String userId;
    public String content;
    public long dateTime;
    /** The commenter's current profile, filled in when comments are loaded; not stored. */
    @Exclude
    public User user;
    private boolean highlight;

    public Comment() {
    }

    public boolean isHighlight() {
        return highlight;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }
}
