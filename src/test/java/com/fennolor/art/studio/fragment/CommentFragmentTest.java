/*
 * Exercises CommentFragment against the app's Firebase database. One user stores a comment before
 * the screen opens, and a second user then views it. An empty send is refused with an input error.
 * A new comment is both listed and stored, and that user can delete only their own comment,
 * through the row's popup menu and a confirmation dialog. Every screen assertion is paired with
 * storedComments, which reads the saved count straight from the database. Each asynchronous step
 * is finished by idling the main looper.
 */
package com.fennolor.art.studio.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.fennolor.art.studio.social.model.Post;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.social.ui.CommentRepository;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cas.flower.photo.frames.photo.editor.R;

@RunWith(RobolectricTestRunner.class)
public class CommentFragmentTest {

    /**
     * In Robolectric's paused looper mode, database callbacks and view work posted to the main
     * thread only run when the looper is idled.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads posts/<postId>/commentList once and returns how many children it has. The one-element
     * array lets the inner class write a result the method can return. If the callback never fires
     * or is cancelled, the result is 0.
     */
    private static int storedComments(Post post) {
        final int[] count = new int[1];
        FirebaseDatabase.getInstance().getReference("posts").child(post.postId).child("commentList")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        count[0] = (int) snapshot.getChildrenCount();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        // Without this idle the listener would not have run yet, and the method would return 0.
        idle();
        return count[0];
    }

    /** The list of a shown popup menu. */
    static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    @Test
    public void listAddRefuseEmptyAndDeleteOwn() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        User author = FeedTestSupport.signIn("Author");
        Post post = FeedTestSupport.post(author, "hello");
        // The pre-existing comment belongs to the first user and has time 1000, so it is not the
        // viewer's and cannot be deleted.
        CommentRepository.addComment(post, "First!", 1000, author, success -> { });
        idle();
        // This sign-in becomes the session user and is passed to the fragment as the viewer.
        User me = FeedTestSupport.signIn("Me");

        CommentFragment fragment = CommentFragment.newInstance();
        fragment.setPost(post, me, 0);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        View root = fragment.getView();
        RecyclerView list = root.findViewById(R.id.rcv_comment_social_list);
        // Only the comment stored before the screen opened is listed.
        assertEquals(1, list.getAdapter().getItemCount());

        EditText input = root.findViewById(R.id.edt_comment_social_comment);
        View send = root.findViewById(R.id.imv_comment_social_post_btn);
        // Sending with empty input sets an error on the field, and the stored count stays at 1, so
        // nothing was written.
        send.performClick();
        assertNotNull(input.getError());
        assertEquals(1, storedComments(post));

        input.setText("Nice photo");
        send.performClick();
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, storedComments(post));

        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the
        // list is first measured and laid out at a fixed 720x1200.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1200);
        View mine = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Nice photo", ((TextView) mine.findViewById(R.id.txt_item_comment_content)).getText().toString());
        // Another user's comment has its menu button GONE, so only the viewer's own row offers
        // delete.
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.imb_item_comment_menu).getVisibility());
        mine.findViewById(R.id.imb_item_comment_menu).performClick();
        idle();
        // The menu opens in a PopupWindow outside the activity's views, so its ListView is found
        // inside the latest popup's content view.
        ListView menu = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        // Menu item 0 opens a confirmation dialog, and deletion only happens when its positive
        // button is clicked.
        menu.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Both the list and the database drop back to the single comment of the other user.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, storedComments(post));
    }
}
