/*
 * Tests the feed screen using users and posts made through FeedTestSupport, so their data comes
 * from the app's own write paths. The first test covers newest-first order, relative time, like
 * toggling with its stored likedList and the likers dialog, following an author, and opening and
 * closing the fullscreen preview. The second test covers an author editing and deleting their own
 * post, and a hashtag tap that filters the feed. After each action the looper is idled or the
 * screen laid out again, and rows are looked up afresh by caption, because a rebind may replace
 * the row views.
 */
package com.fennolor.art.studio.fragment;

import static com.fennolor.art.studio.fragment.FeedTestSupport.idle;
import static com.fennolor.art.studio.fragment.FeedTestSupport.layout;
import static com.fennolor.art.studio.fragment.FeedTestSupport.read;
import static com.fennolor.art.studio.fragment.FeedTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cas.flower.photo.frames.photo.editor.R;

import com.fennolor.art.studio.navigation.AppNavigator;
import com.fennolor.art.studio.social.model.Post;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.timeformat.AppSession;
import com.fennolor.art.studio.timeformat.TimeFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedFragmentTest {

    /**
     * AppSession.config is static and other tests set it, so each test here starts with none.
     */
    @Before
    public void noConfig() {
        AppSession.config = null;
    }

    /**
     * Builds the unfiltered feed, gives it the content container and a title, and attaches it
     * through FeedTestSupport.show, which also lays it out.
     */
    private static FeedTestSupport.HostActivity showFeed() {
        FeedFragment feed = FeedFragment.newInstance(null, false, 0);
        feed.setContainerId(android.R.id.content);
        feed.setTitle("Feeds");
        return FeedTestSupport.show(feed);
    }

    @Test
    public void feedShowsNewestFirstWithTimeAndLikesAndFollowsFromAPost() {
        User author = FeedTestSupport.signIn("Alma");
        Post older = FeedTestSupport.post(author, "Morning walk #garden", "garden");
        Post newer = FeedTestSupport.post(author, "Evening sky #sunset", "sunset");
        // This second sign-in becomes the session user, so both posts belong to someone else and
        // offer like and follow.
        User reader = FeedTestSupport.signIn("Ben");
        FeedTestSupport.HostActivity activity = showFeed();
        RecyclerView list = activity.findViewById(R.id.rcv_feed);

        View newerRow = row(list, "Evening sky #sunset");
        // indexOfChild compares row positions, and the later post must come above the earlier one.
        assertTrue(list.indexOfChild(newerRow) < list.indexOfChild(row(list, "Morning walk #garden")));
        TextView time = newerRow.findViewById(R.id.txt_social_date_time);
        // Posts store a negated time, so the expected text formats -dateTime.
        assertEquals(TimeFormatter.formatRelativeTime(activity, -newer.dateTime), time.getText().toString());
        assertEquals("Alma", ((TextView) newerRow.findViewById(R.id.txt_item_social_title)).getText().toString());

        newerRow.findViewById(R.id.btn_item_social_like).performClick();
        layout(activity);
        // The like rebinds the row, so it is looked up again before reading the new label and
        // count.
        newerRow = row(list, "Evening sky #sunset");
        assertEquals("Unlike", ((TextView) newerRow.findViewById(R.id.txt_item_social_like_btn)).getText().toString());
        assertEquals("1 like", ((TextView) newerRow.findViewById(R.id.txt_item_social_like_total)).getText().toString());
        // The stored likedList holds only the reader's user id.
        assertEquals(Collections.singletonList(reader.userId),
                read("posts/" + newer.postId, Post.class).likedList);

        newerRow.findViewById(R.id.txt_item_social_like_total).performClick();
        idle();
        AlertDialog likes = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The likers dialog lists display names, not user ids.
        assertEquals("Ben", likes.getListView().getAdapter().getItem(0));
        likes.dismiss();

        newerRow.findViewById(R.id.btn_item_social_follow).performClick();
        layout(activity);
        FeedTestSupport.snapshot(activity, "feed");
        // Following is per author, so the author's other post also shows Following after the tap
        // on this one.
        assertEquals("Following", ((TextView) row(list, "Morning walk #garden")
                .findViewById(R.id.btn_item_social_follow)).getText().toString());
        assertTrue(read("users/" + author.userId, User.class).followerList.contains(reader.userId));

        row(list, "Evening sky #sunset").findViewById(R.id.imv_item_social_preview).performClick();
        idle();
        // Tapping the preview adds the fullscreen fragment, and its back button removes it again,
        // so the lookup returns null.
        assertTrue(AppNavigator.findFullscreenFragment(activity).isAdded());
        activity.findViewById(R.id.imb_fullscreen_social_back).performClick();
        idle();
        assertNull(AppNavigator.findFullscreenFragment(activity));
    }

    @Test
    public void ownPostIsEditedAndDeletedAndAHashTagTapShowsItsPosts() {
        // Only one user signs in here, so the session user is the author and the edit control is
        // shown.
        User author = FeedTestSupport.signIn("Cleo");
        Post kept = FeedTestSupport.post(author, "Roses #flower", "flower");
        // An empty array passes no tags through the varargs.
        Post mine = FeedTestSupport.post(author, "Draft words", new String[0]);
        FeedTestSupport.HostActivity activity = showFeed();
        RecyclerView list = activity.findViewById(R.id.rcv_feed);

        row(list, "Draft words").findViewById(R.id.imv_item_social_edit_post).performClick();
        AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) ((ViewGroup) edit.findViewById(android.R.id.custom)).getChildAt(0)).setText("Tulips #flower");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Post stored = read("posts/" + mine.postId, Post.class);
        assertEquals("Tulips #flower", stored.caption);
        // Tags are parsed again from the edited caption, which yields just "flower".
        assertEquals(Collections.singletonList("flower"), stored.hashTags);

        layout(activity);
        row(list, "Tulips #flower").findViewById(R.id.imv_item_social_edit_post).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        layout(activity);
        assertNull(read("posts/" + mine.postId, Post.class));
        assertNull(row(list, "Tulips #flower"));
        // Two posts were made and one deleted, and the stored postCount follows it down to 1.
        assertEquals(1, read("users/" + author.userId, User.class).postCount);

        TextView caption = row(list, "Roses #flower").findViewById(R.id.txt_item_social_caption);
        Spanned text = (Spanned) caption.getText();
        // The caption's first clickable span is its hashtag, and calling onClick on it switches
        // the feed to that tag.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(caption);
        idle();
        layout(activity);
        // The title shows the tapped tag, and every caption still shown contains it.
        assertEquals("#flower", ((TextView) activity.findViewById(R.id.txt_feed_title)).getText().toString());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(R.id.txt_item_social_caption);
            if (shown != null) assertTrue(shown.getText().toString().contains("#flower"));
        }
        assertNotNull(row(list, "Roses #flower"));

        activity.findViewById(R.id.btn_feed_notification).performClick();
        idle();
        // The notification button opens a screen holding the notification list.
        assertNotNull(activity.findViewById(R.id.rcv_social_list_notification));
    }
}
