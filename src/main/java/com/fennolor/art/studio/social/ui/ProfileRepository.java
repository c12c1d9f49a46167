/*
 * Reads and writes user records under users/{userId}. Most methods change the caller's User
 * objects and then write only the affected children, so objects and database stay in step without
 * a reread; updateUser writes the whole record. Writes are not awaited, and callbacks are posted
 * to the main thread once they are issued. signIn reads or creates an account's record and makes
 * it AppSession.currentUser and a UserCache entry, and addNotification appends to a user's
 * notification list by reading it and writing it back whole.
 */
package com.fennolor.art.studio.social.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.fennolor.art.studio.social.model.Notification;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.timeformat.AppSession;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The stored user records (users/{userId}): sign-in, profile edits, follows, post ids. */
public class ProfileRepository {
    /**
     * Callbacks posted here run on the main thread after the calling method has returned.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    static DatabaseReference users() {
        return FirebaseDatabase.getInstance().getReference("users");
    }

    /** Reads the user once. */
    public static void fetchUser(String userId, ValueEventListener listener) {
        users().child(userId).addListenerForSingleValueEvent(listener);
    }

    /** Reports the user now and after every change, until the listener is removed. */
    public static void observeUser(String userId, ValueEventListener listener) {
        // The listener fires with the current value and again on each change; stopObservingUser
        // needs the same listener instance to end it.
        users().child(userId).addValueEventListener(listener);
    }

    /** Ends the reports of observeUser. */
    public static void stopObservingUser(String userId, ValueEventListener listener) {
        users().child(userId).removeEventListener(listener);
    }

    /** Stores the whole user, then reports the stored value once. */
    public static void updateUser(User user, ValueEventListener listener) {
        users().child(user.userId).setValue(user);
        // The read is issued after the write; it gives the listener one value but does not confirm
        // the write succeeded.
        fetchUser(user.userId, listener);
    }

    /**
     * Reads the record of a signed-in account, creating it on the first sign-in, and makes it the
     * session user.
     */
    public static void signIn(String packageName, final FirebaseUser firebaseUser, final String uid,
                              final ProfileCallback callback) {
        fetchUser(uid, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                User user = snapshot.getValue(User.class);
                if (user == null) {
                    user = new User();
                    // The default name uses at most the first six characters of the uid:
                    // "abcdefgh" gives "User abcdef", and Math.min keeps a shorter uid like "ab"
                    // from throwing, giving "User ab".
                    user.displayName = "User " + uid.substring(0, Math.min(6, uid.length()));
                    user.userId = uid;
                    users().child(uid).setValue(user);
                }
                // Set for found records too, so the session user carries the uid it was read
                // under.
                user.userId = uid;
                AppSession.currentUser = user;
                UserCache.save(user);
                callback.onSuccess();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callback.onFailure();
            }
        });
    }

    public static void updateProfile(User user) {
        // updateChildren touches only these three children and leaves counts, lists and
        // notifications as stored; a null value removes that child.
        Map<String, Object> update = new HashMap<>();
        update.put("displayName", user.displayName);
        update.put("gender", user.gender);
        update.put("avatarUrl", user.avatarUrl);
        users().child(user.userId).updateChildren(update);
    }

    /** Keeps a copy of the picked avatar in the app's files, then stores the profile with it. */
    public static void updateProfileWithAvatar(Context context, final User user, Uri avatar,
                                               final UpdateCallback callback) {
        File dir = new File(context.getFilesDir(), "avatars");
        // Each update writes a new file named by user id and current time, so an earlier avatar
        // file is not overwritten.
        File file = new File(dir, user.userId + "-" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(avatar)) {
            // A null stream or a folder that can't be made joins the IOException path, so these
            // failures also end in onFailure.
            if (in == null || (!dir.isDirectory() && !dir.mkdirs())) throw new IOException("no avatar");
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the copy.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
        } catch (IOException | SecurityException e) {
            // On failure nothing is written and user.avatarUrl keeps its old value.
            mainHandler.post(callback::onFailure);
            return;
        }
        // The stored avatar is a local file URI pointing into this device's app files.
        user.avatarUrl = Uri.fromFile(file).toString();
        updateProfile(user);
        mainHandler.post(callback::onSuccess);
    }

    public static void updatePostCount(String userId, int postCount) {
        users().child(userId).child("postCount").setValue(postCount);
    }

    public static void updatePostIds(String userId, Map<String, Object> postIds) {
        // Merges the given ids into postIdList: ids not in the map stay, and a null value removes
        // that id.
        users().child(userId).child("postIdList").updateChildren(postIds);
    }

    /** The lists change at once on both users; the stored lists follow. */
    public static void followUser(User target, User current, FollowRepository.FollowCallback callback) {
        // The contains checks keep a repeated follow from adding a second entry to either list.
        if (!target.followerList.contains(current.userId)) target.followerList.add(current.userId);
        if (!current.followingList.contains(target.userId)) current.followingList.add(target.userId);
        saveFollows(target, current);
        // The notification is sent on every call; addNotification drops it when both ids are the
        // same.
        addNotification(target.userId, new Notification(Notification.TYPE_FOLLOW, current.userId, null,
                System.currentTimeMillis()));
        // Reports true without waiting for the writes.
        mainHandler.post(() -> callback.onFollowResult(true));
    }

    public static void unfollowUser(User target, User current, FollowRepository.FollowCallback callback) {
        // remove takes out one entry; an unfollow sends no notification.
        target.followerList.remove(current.userId);
        current.followingList.remove(target.userId);
        saveFollows(target, current);
        mainHandler.post(() -> callback.onFollowResult(true));
    }

    private static void saveFollows(User target, User current) {
        // Each list is written whole, replacing the stored list.
        users().child(target.userId).child("followerList").setValue(target.followerList);
        users().child(current.userId).child("followingList").setValue(current.followingList);
    }

    /** Adds a notification to the stored user's list (nothing for a notification to oneself). */
    static void addNotification(final String userId, final Notification notification) {
        // A null recipient, or a notification whose fromUserId is the recipient, ends here with
        // nothing read or written.
        if (userId == null || userId.equals(notification.fromUserId)) return;
        users().child(userId).child("notificationsList").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                List<Notification> list = new ArrayList<>();
                // The stored list is read in full, the new entry appended and the whole list
                // written back.
                for (DataSnapshot child : snapshot.getChildren()) list.add(child.getValue(Notification.class));
                list.add(notification);
                users().child(userId).child("notificationsList").setValue(list);
            }

            // A failed read writes nothing and reports nothing.
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    public interface ProfileCallback {
        void onFailure();

        void onSuccess();
    }

    public interface UpdateCallback {
        void onFailure();

        void onSuccess();
    }
}
