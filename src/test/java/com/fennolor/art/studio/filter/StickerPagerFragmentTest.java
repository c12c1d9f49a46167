/*
 * Checks under Robolectric that StickerPagerFragment lists the stickers given in its arguments,
 * shows a lock icon only on the locked one, and passes a tap on a locked row to the host through
 * PackSelectionListener. It also checks that the lock disappears once the user is marked premium
 * and the fragment is told to refresh. The main looper is idled by hand after the commit and after
 * the refresh, so the RecyclerView's posted layout and rebind run before any row is read.
 */
package com.fennolor.art.studio.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fennolor.art.studio.social.ui.UserPrefs;
import com.fennolor.art.studio.sticker.PackSelectionListener;
import com.fennolor.art.studio.sticker.StickerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import cas.flower.photo.frames.photo.editor.R;

@RunWith(RobolectricTestRunner.class)
public class StickerPagerFragmentTest {

    /**
     * The fragment reaches this activity as its PackSelectionListener, so the field below is how
     * the test sees which item a tap delivered.
     */
    public static class HostActivity extends AppCompatActivity implements PackSelectionListener {
        StickerItem clicked;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme must be set before super.onCreate, because AppCompat checks for an
            // AppCompat theme while the activity is created.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onStickerClick(StickerItem item, int index) {
            // Only the item is kept; the index is ignored because the test compares by identity.
            clicked = item;
        }
    }

    @Test
    public void packStickersShowAndTapReachesHostWhileLockedStaysLocked() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        ArrayList<StickerItem> stickers = new ArrayList<>();
        // The two items differ only in the third argument; the assertions below expect the second
        // one to be the locked one.
        stickers.add(new StickerItem("Hearts", 1, false, "love", true));
        stickers.add(new StickerItem("Crowns", 1, true, "love", true));
        Bundle args = new Bundle();
        // Both keys must match the ones the fragment reads from its arguments, or the list comes
        // up empty.
        args.putInt("type", 0);
        args.putParcelableArrayList("sticker_list", stickers);
        StickerPagerFragment fragment = new StickerPagerFragment();
        fragment.setArguments(args);
        // commitNow attaches the fragment at once, so getView() below is not null.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = fragment.getView().findViewById(R.id.rcv_fragment_sticker_frame_pager);
        // Both items are laid out, so child index and adapter position are the same in this test.
        assertEquals(2, list.getChildCount());
        View lockedRow = list.getChildAt(1);
        assertEquals("Crowns", ((TextView) lockedRow.findViewById(R.id.txt_item_name)).getText().toString());
        // no ad is served here, so a locked pack offers a plain download
        assertEquals("Download", ((TextView) lockedRow.findViewById(R.id.txt_item_action)).getText().toString());
        assertEquals(View.VISIBLE, lockedRow.findViewById(R.id.imv_item_lock).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.imv_item_lock).getVisibility());

        // Tapping a locked row still reaches the host, and the host gets the very instance from
        // the argument list.
        lockedRow.performClick();
        assertSame(stickers.get(1), activity.clicked);
        assertTrue(activity.clicked.isLocked());

        UserPrefs.setPremium(activity, true);
        // Setting the premium flag alone changes nothing on screen; notifyAllChanged rebinds the
        // rows so the lock visibility is worked out again.
        fragment.notifyAllChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.imv_item_lock).getVisibility());
    }
}
