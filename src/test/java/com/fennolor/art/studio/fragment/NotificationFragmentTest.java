/*
 * Builds a notification history with the same repository calls the app uses: a like, a comment and
 * a follow from a second user, plus one stored entry older than the session's maximum age. It then
 * shows NotificationFragment for the owner. The rows must come newest first. The stale entry must
 * be gone both from the screen and from the stored user record.
 */
package com.fennolor.art.studio.fragment;

import static com.fennolor.art.studio.fragment.FeedTestSupport.idle;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cas.flower.photo.frames.photo.editor.R;

import com.fennolor.art.studio.social.model.Notification;
import com.fennolor.art.studio.social.model.Post;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.social.ui.CommentRepository;
import com.fennolor.art.studio.social.ui.FeedRepository;
import com.fennolor.art.studio.social.ui.ProfileRepository;
import com.fennolor.art.studio.timeformat.AppSession;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationFragmentTest {

    @Test
    public void likesCommentsAndFollowsAreListedAndOldOnesPruned() throws InterruptedException {
        User owner = FeedTestSupport.signIn("Nora");
        // Dated one minute past AppSession.getNotificationMaxAge(), so it lies clearly outside the
        // allowed age.
        owner.notificationsList.add(new Notification(Notification.TYPE_LIKE, "someone-long-ago", null,
                System.currentTimeMillis() - AppSession.getNotificationMaxAge() - 60000));
        // Saves the owner together with the old entry; neither callback is needed.
        ProfileRepository.updateUser(owner, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        Post post = FeedTestSupport.post(owner, "My cat");
        User fan = FeedTestSupport.signIn("Finn");
        FeedRepository.toggleLike(post, fan);
        idle();
        // The short sleeps keep each event's millisecond timestamp distinct, so the newest-first
        // order checked below is fixed.
        Thread.sleep(2);
        CommentRepository.addComment(post, "Lovely", System.currentTimeMillis(), fan, success -> { });
        idle();
        Thread.sleep(2);
        ProfileRepository.followUser(owner, fan, isSuccess -> { });
        idle();

        // The fragment lists the session user's notifications, so the owner is set as current
        // before it opens.
        AppSession.currentUser = owner;
        FeedTestSupport.HostActivity activity = FeedTestSupport.show(new NotificationFragment());
        FeedTestSupport.snapshot(activity, "notifications");
        RecyclerView list = activity.findViewById(R.id.rcv_social_list_notification);
        // Three rows, not four: the expired like is not shown, and the stored record checked last
        // also holds only the three new entries.
        assertEquals(3, list.getChildCount());
        assertEquals("Finn started following you", text(list, 0));
        assertEquals("Finn commented on your post", text(list, 1));
        assertEquals("Finn liked your post", text(list, 2));
        assertEquals(3, FeedTestSupport.read("users/" + owner.userId, User.class).notificationsList.size());
    }

    /**
     * row is a child index among the laid-out views, not an adapter position.
     */
    private static String text(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.txt_notification_text)).getText().toString();
    }
}
