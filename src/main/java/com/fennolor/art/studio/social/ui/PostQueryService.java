/*
 * Stores and reads posts under posts/{postId}. Every read goes through loadPosts, which runs a
 * query, keeps what an optional PostFilter accepts, then reads the users node once to attach each
 * author. createPost writes a new post and updates the author's postIdList and postCount both on
 * the User object and in the database, then reports through PostCallback on the main thread.
 */
package com.fennolor.art.studio.social.ui;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.fennolor.art.studio.social.model.Post;
import com.fennolor.art.studio.social.model.User;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The stored posts (posts/{postId}): creating them and loading them with their authors. */
public class PostQueryService {
    /**
     * Used to deliver createPost's result on the main thread; a posted callback runs only after
     * createPost has returned.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    static DatabaseReference posts() {
        return FirebaseDatabase.getInstance().getReference("posts");
    }

    /** Loads the posts whose ids the user's postIdList holds. */
    public void loadPostsByIds(final User user, final PostsCallback callback) {
        loadPosts(posts(), new PostFilter() {
            @Override
            public boolean accept(Post post) {
                // Every post is read and those whose id is not a key of the user's postIdList are
                // dropped on the client.
                return user.postIdList.containsKey(post.postId);
            }
        }, callback);
    }

    /** Loads the posts the user wrote. */
    public void loadPostsByUser(User user, PostsCallback callback) {
        // Here the database does the filtering, matching each post's authorId to the user's id.
        loadPosts(posts().orderByChild("authorId").equalTo(user.userId), null, callback);
    }

    /**
     * Reads the posts of a query (null on error) in the query's order, each with its author's
     * current profile; posts whose author is gone keep a null author.
     */
    static void loadPosts(Query query, final PostFilter filter, final PostsCallback callback) {
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                final List<Post> postList = new ArrayList<>();
                for (DataSnapshot child : snapshot.getChildren()) {
                    Post post = child.getValue(Post.class);
                    // The filter sees each post before its author is attached, so it can only test
                    // the post's own fields.
                    if (filter == null || filter.accept(post)) postList.add(post);
                }
                // The user read starts only after the posts arrive; if it fails, the whole result
                // is null even though the posts were read.
                ProfileRepository.users().addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot users) {
                        for (Post post : postList) {
                            if (post.authorId != null) post.author = users.child(post.authorId).getValue(User.class);
                        }
                        callback.onPostsLoaded(postList);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        callback.onPostsLoaded(null);
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callback.onPostsLoaded(null);
            }
        });
    }

    /**
     * Stores a new post of the image file by the author and adds it to the author's posts. The
     * image must exist and the author must be signed in.
     */
    public static void createPost(File image, User author, String content, List<String> hashTags,
                                  boolean isGif, final PostCallback callback) {
        // Failure is posted too, so the callback never runs inside createPost whichever way it
        // ends.
        if (image == null || !image.isFile() || author == null || author.userId == null) {
            mainHandler.post(callback::onFailure);
            return;
        }
        DatabaseReference ref = posts().push();
        final Post post = new Post();
        post.postId = ref.getKey();
        post.authorId = author.userId;
        post.author = author;
        post.imagePath = Uri.fromFile(image).toString();
        post.imageType = isGif ? 1 : 0;
        post.caption = content;
        if (hashTags != null) post.hashTags = new ArrayList<>(hashTags);
        // Negating the time makes an ascending orderByChild("dateTime") return newest first: a
        // post made at 2000 is stored as -2000 and sorts before one made at 1000, stored as -1000.
        post.dateTime = -System.currentTimeMillis();
        // None of the writes is awaited; success is reported once they are issued.
        ref.setValue(post);

        // The caller's author object is changed the same way as the stored record, so it matches
        // what was written without a reread.
        author.postIdList.put(post.postId, Boolean.TRUE);
        author.postCount++;
        DatabaseReference authorRef = ProfileRepository.users().child(author.userId);
        authorRef.child("postIdList").child(post.postId).setValue(Boolean.TRUE);
        authorRef.child("postCount").setValue(author.postCount);
        mainHandler.post(() -> callback.onSuccess(post));
    }

    interface PostFilter {
        boolean accept(Post post);
    }

    public interface PostsCallback {
        void onPostsLoaded(List<Post> postList);
    }

    public interface PostCallback {
        void onSuccess(Post post);

        void onFailure();
    }
}
