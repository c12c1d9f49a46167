package com.fennolor.art.studio.social.model;

import com.fennolor.art.studio.timeformat.AppSession;
import com.google.firebase.database.Exclude;

import java.util.ArrayList;
import java.util.List;

/**
 * A post, stored under posts/{postId}. dateTime holds the negated creation time, so that
 * ordering by it puts the newest post first.
 */
public class Post {
    public String postId;
    public String authorId;
    /** The author's current profile, filled in when posts are loaded; not stored. */
    @Exclude
    public User author;
    public String imagePath;
    /** 0 = still image, 1 = GIF. */
    public int imageType;
    public String caption;
    public List<String> hashTags = new ArrayList<>();
    public long dateTime;
    /** Ids of the users who liked the post. */
    public List<String> likedList = new ArrayList<>();
    /** Ids of the users who marked the post "not funny". */
    public List<String> notFunnyList = new ArrayList<>();
    public List<Comment> commentList = new ArrayList<>();
    private boolean isLoadedGif;

    public Post() {
    }

    public boolean isLiked() {
        return AppSession.currentUser != null && likedList.contains(AppSession.currentUser.userId);
    }

    public boolean isNotFunnyBy(String userId) {
        return notFunnyList.contains(userId);
    }

    public int getNotFunnyCount() {
        return notFunnyList.size();
    }

    public boolean isIsLoadedGif() {
        return isLoadedGif;
    }

    public void setIsLoadedGif(boolean isLoadedGif) {
        this.isLoadedGif = isLoadedGif;
    }
}
