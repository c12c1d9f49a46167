package com.fennolor.art.studio.social.ui;

import com.fennolor.art.studio.social.model.Notification;
import com.fennolor.art.studio.social.model.Post;
import com.fennolor.art.studio.social.model.User;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The feed's reads and writes: posts newest first, likes, edits, deletes, user lists. */
public class FeedRepository {

    /** All posts, newest first (dateTime holds the negated creation time). */
    public static void loadFeed(PostQueryService.PostsCallback callback) {
        PostQueryService.loadPosts(PostQueryService.posts().orderByChild("dateTime"), null, callback);
    }

    /** The posts carrying the tag (given without '#'), newest first. */
    public static void loadByHashTag(final String hashTag, PostQueryService.PostsCallback callback) {
        PostQueryService.loadPosts(PostQueryService.posts().orderByChild("dateTime"),
                new PostQueryService.PostFilter() {
                    @Override
                    public boolean accept(Post post) {
                        return post.hashTags.contains(hashTag)
                                || (post.caption != null && post.caption.contains("#" + hashTag));
                    }
                }, callback);
    }

    /** Likes the post for the user, or takes the like back; a new like notifies the author. */
    public static void toggleLike(Post post, User user) {
        if (post.likedList.contains(user.userId)) {
            post.likedList.remove(user.userId);
        } else {
            post.likedList.add(user.userId);
            ProfileRepository.addNotification(post.authorId, new Notification(Notification.TYPE_LIKE,
                    user.userId, post.postId, System.currentTimeMillis()));
        }
        PostQueryService.posts().child(post.postId).child("likedList").setValue(post.likedList);
    }

    /** Stores a new caption and its hash tags. */
    public static void updateCaption(Post post, String caption, List<String> hashTags) {
        post.caption = caption;
        post.hashTags = new ArrayList<>(hashTags);
        PostQueryService.posts().child(post.postId).child("caption").setValue(caption);
        PostQueryService.posts().child(post.postId).child("hashTags").setValue(post.hashTags);
    }

    /** Removes the post and takes it off its author's posts. */
    public static void deletePost(Post post, User author) {
        PostQueryService.posts().child(post.postId).removeValue();
        if (author.postIdList.remove(post.postId) != null) author.postCount--;
        ProfileRepository.users().child(author.userId).child("postIdList").child(post.postId).removeValue();
        ProfileRepository.updatePostCount(author.userId, author.postCount);
    }

    /** The stored users with these ids, in the order of the ids; unknown ids are skipped. */
    public static void loadUsers(final List<String> userIds, final UsersCallback callback) {
        ProfileRepository.users().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                List<User> users = new ArrayList<>();
                for (String id : userIds) {
                    User user = snapshot.child(id).getValue(User.class);
                    if (user != null) users.add(user);
                }
                callback.onUsersLoaded(users);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callback.onUsersLoaded(null);
            }
        });
    }

    /** All stored users, most followers first; equal counts by post count. */
    public static void loadLeaderBoard(final UsersCallback callback) {
        ProfileRepository.users().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                List<User> users = new ArrayList<>();
                for (DataSnapshot child : snapshot.getChildren()) {
                    User user = child.getValue(User.class);
                    if (user != null) users.add(user);
                }
                Collections.sort(users, (a, b) -> a.followerList.size() != b.followerList.size()
                        ? b.followerList.size() - a.followerList.size() : b.postCount - a.postCount);
                callback.onUsersLoaded(users);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callback.onUsersLoaded(null);
            }
        });
    }

    public interface UsersCallback {
        /** users is null when the read failed. */
        void onUsersLoaded(List<User> users);
    }
}
