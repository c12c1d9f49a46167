/*
 * Keeps a post's comments both under posts/{postId}/commentList and in the caller's Post object.
 * loadComments attaches each writer's profile from one read of the users node. addComment and
 * deleteComment both go through updateComments, which rereads the stored post, lets a
 * CommentChange edit its list, writes the list back and replaces the caller's post.commentList
 * with the result, reporting through the listener.
 */
package com.fennolor.art.studio.social.ui;

import com.fennolor.art.studio.social.model.Comment;
import com.fennolor.art.studio.social.model.Notification;
import com.fennolor.art.studio.social.model.Post;
import com.fennolor.art.studio.social.model.User;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/** The comments of a post, stored in its commentList. */
public class CommentRepository {

    /** Gives each comment its writer's current profile; null on a read error. */
    public void loadComments(final List<Comment> commentList, final CommentLoadListener listener) {
        // One read of the whole users node serves every comment, however many there are.
        ProfileRepository.users().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot users) {
                // The Comment objects are the caller's, updated in place; only the list is new. A
                // null commentList yields an empty list, so null reaches the listener only on a
                // failed read.
                List<Comment> comments = new ArrayList<>();
                if (commentList != null) {
                    for (Comment comment : commentList) {
                        // A comment without a userId keeps whatever user it had; one whose writer
                        // has no stored record gets null.
                        if (comment.userId != null) comment.user = users.child(comment.userId).getValue(User.class);
                        comments.add(comment);
                    }
                }
                listener.onCommentsLoaded(comments);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                listener.onCommentsLoaded(null);
            }
        });
    }

    /**
     * Appends a comment to the stored post and to post.commentList, and tells the post's author.
     * Fails when the post no longer exists.
     */
    public static void addComment(final Post post, String text, long dateTime, final User user,
                                  final CommentSaveListener listener) {
        final Comment comment = new Comment();
        // push().getKey() makes a unique id on the client without writing anything; deleteComment
        // later matches on this id.
        comment.commentId = FirebaseDatabase.getInstance().getReference().push().getKey();
        comment.userId = user.userId;
        comment.user = user;
        comment.content = text;
        comment.dateTime = dateTime;
        updateComments(post, listener, new CommentChange() {
            @Override
            public boolean apply(List<Comment> comments) {
                comments.add(comment);
                // The notification is queued inside the change, so it goes out only when the
                // stored post was found, and before the list is written back.
                ProfileRepository.addNotification(post.authorId, new Notification(Notification.TYPE_COMMENT,
                        user.userId, post.postId, comment.dateTime));
                return true;
            }
        });
    }

    /** Removes the comment (by id) from the stored post and from post.commentList. */
    public static void deleteComment(Post post, final Comment comment, CommentSaveListener listener) {
        updateComments(post, listener, new CommentChange() {
            @Override
            public boolean apply(List<Comment> comments) {
                for (int i = 0; i < comments.size(); i++) {
                    // The stored list holds fresh objects read from the database, so matching is
                    // by commentId, not identity; only the first match is removed, and no match
                    // reports false with nothing written.
                    if (comments.get(i).commentId.equals(comment.commentId)) {
                        comments.remove(i);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** Reads the stored comments, applies the change and writes them back (the post must exist). */
    private static void updateComments(final Post post, final CommentSaveListener listener,
                                       final CommentChange change) {
        final DatabaseReference postRef = PostQueryService.posts().child(post.postId);
        postRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Post stored = snapshot.getValue(Post.class);
                // A missing post, or a change that returns false, reports false and leaves both
                // the stored list and post.commentList as they were.
                if (stored == null || !change.apply(stored.commentList)) {
                    listener.onSaveResult(false);
                    return;
                }
                // The whole list replaces the stored one; the listener hears true once the write
                // is issued, not when it completes.
                postRef.child("commentList").setValue(stored.commentList);
                List<Comment> comments = new ArrayList<>();
                for (Comment c : stored.commentList) {
                    for (Comment old : post.commentList) {
                        // Comments the caller already held keep their loaded user, found by
                        // commentId; after an add, the new comment keeps the user addComment gave
                        // it.
                        if (old.commentId.equals(c.commentId)) c.user = old.user;
                    }
                    comments.add(c);
                }
                post.commentList = comments;
                listener.onSaveResult(true);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                listener.onSaveResult(false);
            }
        });
    }

    private interface CommentChange {
        boolean apply(List<Comment> comments);
    }

    public interface CommentLoadListener {
        void onCommentsLoaded(List<Comment> commentList);
    }

    public interface CommentSaveListener {
        void onSaveResult(boolean success);
    }
}
