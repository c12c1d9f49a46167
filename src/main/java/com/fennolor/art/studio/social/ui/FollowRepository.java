package com.fennolor.art.studio.social.ui;

/** Follow results (the follow and unfollow writes are ProfileRepository.followUser/unfollowUser). */
public class FollowRepository {

    public interface FollowCallback {
        void onFollowResult(boolean isSuccess);
    }
}
