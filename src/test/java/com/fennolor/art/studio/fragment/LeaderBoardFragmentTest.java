/*
 * Checks the leader board in four cases. It ranks stored users by follower count and shows rank
 * numbers. When the config marks it inactive, it shows the maintenance message in a dialog
 * instead. Offline, it shows a connection-error toast with no board. A follow made in the feed
 * shows up on the next visit to the tab. The MainActivity tests first wait until the startup load
 * begun by the application has ended, then set or clear AppSession.config. Rows are checked either
 * as attached children or, in score(), by binding every adapter position.
 */
package com.fennolor.art.studio.fragment;

import static com.fennolor.art.studio.fragment.FeedTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cas.flower.photo.frames.photo.editor.R;

import com.fennolor.art.studio.activity.MainActivity;
import com.fennolor.art.studio.ads.AdsTest;
import com.fennolor.art.studio.ads.process.ProcessState;
import com.fennolor.art.studio.navigation.AppNavigator;
import com.fennolor.art.studio.social.model.Config;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.social.ui.FollowRepository;
import com.fennolor.art.studio.social.ui.ProfileRepository;
import com.fennolor.art.studio.timeformat.AppSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LeaderBoardFragmentTest {

    @Test
    public void storedUsersAreRankedByFollowers() {
        User quiet = FeedTestSupport.signIn("Quinn Quiet");
        User star = FeedTestSupport.signIn("Sara Star");
        User rising = FeedTestSupport.signIn("Rafe Rising");
        // The results are checked on the board itself, so the follow callbacks are ignored.
        FollowRepository.FollowCallback ignore = isSuccess -> { };
        // Judging by the expected scores, the first argument is the user followed. That leaves
        // star with 2 followers, rising with 1 and quiet with 0.
        ProfileRepository.followUser(star, quiet, ignore);
        ProfileRepository.followUser(star, rising, ignore);
        ProfileRepository.followUser(rising, quiet, ignore);
        idle();

        FeedTestSupport.HostActivity activity = FeedTestSupport.show(new LeaderBoardFragment());
        FeedTestSupport.snapshot(activity, "leader_board");
        RecyclerView list = activity.findViewById(R.id.rcv_leader_board_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.txt_leader_board_name)).getText().toString();
            // Other stored users may appear on the board, so only the three created here are
            // collected, in row order.
            if (name.endsWith("Star") || name.endsWith("Rising") || name.endsWith("Quiet")) names.add(name);
            if (name.equals("Sara Star")) {
                assertEquals("2 followers", ((TextView) row.findViewById(R.id.txt_leader_board_score)).getText().toString());
                // The shown rank is expected to be the child index plus 1, which holds only while
                // the list starts at its first row.
                assertEquals(String.valueOf(i + 1), ((TextView) row.findViewById(R.id.txt_leader_board_rank)).getText().toString());
            }
        }
        assertTrue(names.indexOf("Sara Star") < names.indexOf("Rafe Rising"));
        assertTrue(names.indexOf("Rafe Rising") < names.indexOf("Quinn Quiet"));
    }

    @Test
    public void inactiveBoardShowsItsMaintenanceMessageInsteadOfTheBoard() throws Exception {
        // the startup load the application began (no server answers) has ended
        AdsTest.waitFor(() -> ProcessState.loadState != 0);
        // The config is set after the startup wait, so the board button reads this inactive config
        // and its message.
        AppSession.config = new Config();
        AppSession.config.leaderBoardActive = false;
        AppSession.config.leaderBoardMaintenanceMessage = "Counting the votes, back soon";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_main_leader_board).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Counting the votes, back soon",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The dialog replaces the board, and no leader-board fragment is added.
        assertNull(AppNavigator.getLeaderBoardFragment(activity));
        // The static config is cleared so later tests do not inherit the inactive board.
        AppSession.config = null;
    }

    @Test
    public void offlineTheTabShowsTheConnectionErrorAndNoBoard() throws Exception {
        AdsTest.waitFor(() -> ProcessState.loadState != 0);
        AppSession.config = null;
        Context app = RuntimeEnvironment.getApplication();
        // With no active network, opening the tab shows the connection-error toast and never loads
        // a config, so it is still null at the end.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_main_leader_board).performClick();
        idle();
        assertEquals(app.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        assertNull(AppNavigator.getLeaderBoardFragment(activity));
        assertNull(AppSession.config);
    }

    /** The follower count the board shows for the user of this name. */
    private static String score(RecyclerView list, String name) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Assumes the board has a single view type, 0.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            adapter.bindViewHolder(row, i);
            if (name.equals(((TextView) row.itemView.findViewById(R.id.txt_leader_board_name)).getText().toString()))
                return ((TextView) row.itemView.findViewById(R.id.txt_leader_board_score)).getText().toString();
        }
        return null;
    }

    @Test
    public void aFollowInTheFeedShowsOnTheBoardsNextVisit() throws Exception {
        AdsTest.waitFor(() -> ProcessState.loadState != 0);
        // With no config set, the board still opens, as the first assertion shows.
        AppSession.config = null;
        User author = FeedTestSupport.signIn("Fern Followed");
        FeedTestSupport.post(author, "Paper kites");
        // This second sign-in is the session user, and the follow is made on its behalf.
        FeedTestSupport.signIn("Gus");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_main_leader_board).performClick();
        idle();
        RecyclerView board = activity.findViewById(R.id.rcv_leader_board_list);
        // board is the view found on this first visit. The final assertion relies on that same
        // RecyclerView showing the refreshed counts after the tab is opened again.
        assertEquals("0 followers", score(board, "Fern Followed"));

        activity.findViewById(R.id.btn_main_feed).performClick();
        FeedTestSupport.layout(activity);
        FeedTestSupport.row(activity.findViewById(R.id.rcv_feed), "Paper kites")
                .findViewById(R.id.btn_item_social_follow).performClick();
        idle();
        activity.findViewById(R.id.btn_main_leader_board).performClick();
        idle();
        // The count goes from 0 to 1, and the label changes to its singular form.
        assertEquals("1 follower", score(board, "Fern Followed"));
    }
}
