/*
 * Exercises the profile screen through AppNavigator, both on a plain AppCompatActivity and inside
 * MainActivity after a Twitter sign-in from the profile tab. The helpers share the activity field:
 * each path that opens a screen sets it, and hostAnswers and the follower-list lookup read it, so
 * an activity must be opened first. Requests started for a result, such as image picking and
 * cropping, are answered in the order they were started. Setting-menu entries are picked by
 * position: 0 edits and 1 logs out, as the tests show. The tests cover counts and lists, posting
 * from a picked image, editing, logout, and that a closed profile can be collected.
 */
package com.fennolor.art.studio.fragment;

import static com.fennolor.art.studio.fragment.CommentFragmentTest.findList;
import static com.fennolor.art.studio.fragment.CommentFragmentTest.idle;
import static com.fennolor.art.studio.fragment.FeedTestSupport.post;
import static com.fennolor.art.studio.fragment.FeedTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.internal.FacebookInitProvider;
import com.fennolor.art.studio.activity.MainActivity;
import com.fennolor.art.studio.navigation.AppNavigator;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.social.ui.ProfileRepository;
import com.fennolor.art.studio.timeformat.AppSession;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

import cas.flower.photo.frames.photo.editor.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileFragmentTest {
    /**
     * Set by openOwnProfile, by signInFromTheProfileTab or directly by a test; read by hostAnswers
     * and the follower-list lookup.
     */
    private AppCompatActivity activity;

    private View openOwnProfile(User me) {
        // Set before the fragment is shown, so the profile opens as the session user's own.
        AppSession.currentUser = me;
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AppNavigator.showProfileFragment(activity, me, android.R.id.content, android.R.id.content, true, false);
        // Lets the profile's loads and fragment transactions finish before its view is read.
        idle();
        return AppNavigator.getProfileFragment(activity).getView();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private File image(String name) throws Exception {
        // A blank 20 by 20 PNG in the cache directory is enough wherever an image file is
        // expected: gallery picks, the avatar and the crop output.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void chooseSetting(View root, int position) {
        // The setting button opens a popup; the list inside the latest popup window is clicked by
        // position.
        root.findViewById(R.id.imb_profile_setting).performClick();
        idle();
        findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())
                .performItemClick(null, position, 0);
        idle();
    }

    /** The app started another app for a result; that app answers. */
    private void hostAnswers(Intent data) {
        // Consumes the oldest pending request, so a test that starts two, such as a pick and then
        // a crop, must answer them in that order.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        idle();
    }

    private MainActivity signInFromTheProfileTab() {
        AppSession.currentUser = null;
        // Both the session and Firebase auth are cleared, so MainActivity starts signed out and
        // the profile tab leads to the register screen.
        FirebaseAuth.getInstance().signOut();
        // an account of this test's own, which no screen of an earlier test observes
        System.setProperty(TwitterLoginButton.ACCOUNT_PROPERTY, "profile_" + System.nanoTime());
        // Robolectric does not start manifest providers, so the Facebook provider is set up by
        // hand before MainActivity is built.
        Robolectric.setupContentProvider(FacebookInitProvider.class,
                "cas.flower.photo.frames.photo.editor.FacebookInitProvider");
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        // Registers a package under the Twitter app's name so the package manager reports it as
        // installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(twitter);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity = main;
        main.findViewById(R.id.btn_main_profile).performClick();
        idle();
        // While signed out, the profile tab shows the register screen; its Twitter row signs in
        // with the account named above.
        AppNavigator.getSocialRegisterFragment(main).getView().findViewById(R.id.rlt_social_register_twitter).performClick();
        idle();
        return main;
    }

    @Test
    public void twitterSignInFromTheProfileTabOpensTheProfileAndLogoutClosesIt() {
        MainActivity main = signInFromTheProfileTab();
        assertNotNull(AppSession.currentUser);
        View profile = AppNavigator.getProfileFragment(main).getView();
        assertEquals(AppSession.currentUser.getDisplayName(), text(profile, R.id.txt_profile_user_name));

        // another user's follow tells the one who signed in during the run
        User fan = new User();
        fan.userId = "fan";
        // The first argument is the user being followed and the second the follower, as the 1 and
        // 0 counts in the next test confirm.
        ProfileRepository.followUser(AppSession.currentUser, fan, isSuccess -> { });
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.vie_home_feed_badge).getVisibility());

        // Entry 1 logs out: the session is cleared, the profile fragment is removed and its
        // container is hidden.
        chooseSetting(profile, 1);
        assertNull(AppSession.currentUser);
        assertNull(AppNavigator.getProfileFragment(main));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.fml_main_profile_fragment).getVisibility());
    }

    @Test
    public void postFromThePickedImageShowsInTheProfileGridAndTheOpenFeed() throws Exception {
        MainActivity main = signInFromTheProfileTab();
        // Granted before the navigation button is pressed, so the next request the test answers is
        // the image pick.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The feed tab is opened once so the feed exists, then the profile tab again, where the
        // post is made; the last assertions read that feed.
        main.findViewById(R.id.btn_main_feed).performClick();
        idle();
        main.findViewById(R.id.btn_main_profile).performClick();
        idle();
        View profile = AppNavigator.getProfileFragment(main).getView();
        // Starts an image pick for a result; its answer opens the create-post screen.
        profile.findViewById(R.id.rlt_profile_btn_navigation).performClick();
        hostAnswers(new Intent().setData(Uri.fromFile(image("gallery.png"))));
        View post = AppNavigator.findCreatePostFragment(main).getView();
        ((EditText) post.findViewById(R.id.edt_post_dialog_content)).setText("From my profile #me");
        post.findViewById(R.id.txt_create_post_share).performClick();
        idle();
        // Sharing closes the create-post screen, and the new post reaches both the posted count
        // and the grid.
        assertNull(AppNavigator.findCreatePostFragment(main));
        assertEquals("1", text(profile, R.id.txt_profile_posted));
        assertEquals(1, ((RecyclerView) profile.findViewById(R.id.rcv_profile_list_post)).getAdapter().getItemCount());
        FeedTestSupport.layout(main);
        RecyclerView feed = main.findViewById(R.id.rcv_feed);
        // the first row below the hash-tag bar
        assertEquals(1, feed.indexOfChild(FeedTestSupport.row(feed, "From my profile #me")));
    }

    @Test
    public void countsPostsGridFollowersAndFullScreenAvatar() throws Exception {
        User me = signIn("Me");
        me.avatarUrl = Uri.fromFile(image("avatar.png")).toString();
        ProfileRepository.updateProfile(me);
        post(me, "hello");
        User other = signIn("Other");
        // other follows me, so me has one follower and follows nobody: 1 and 0 below.
        ProfileRepository.followUser(me, other, isSuccess -> { });
        idle();

        // openOwnProfile makes me the session user, since Other signed in last.
        View root = openOwnProfile(me);
        assertEquals("1", text(root, R.id.txt_profile_posted));
        assertEquals("1", text(root, R.id.txt_profile_follower));
        assertEquals("0", text(root, R.id.txt_profile_following));
        assertEquals(1, ((RecyclerView) root.findViewById(R.id.rcv_profile_list_post)).getAdapter().getItemCount());

        root.findViewById(R.id.ll_profile_follower).performClick();
        idle();
        // The follower row opens a user list fragment added under this tag.
        View list = activity.getSupportFragmentManager().findFragmentByTag("user_list_fragment").getView();
        RecyclerView users = list.findViewById(R.id.rcv_user_list);
        assertEquals(1, users.getAdapter().getItemCount());
        // Measured and laid out by hand at 720 by 1200 so row 0 is bound; before that
        // findViewHolderForAdapterPosition returns null.
        users.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        users.layout(0, 0, 720, 1200);
        assertEquals("Other", text(users.findViewHolderForAdapterPosition(0).itemView, R.id.txt_item_user_name));

        root.findViewById(R.id.imv_profile_avatar).performClick();
        idle();
        assertNotNull(AppNavigator.findFullscreenFragment(activity));
    }

    @Test
    public void aProfileOpenedByIdShowsEachPostOnceAndIsLetGoWhenClosed() throws Exception {
        User other = signIn("Other");
        post(other, "one");
        post(other, "two");
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Opened from other's id alone, so the profile has to be loaded from the store.
        ProfileFragment profile = AppNavigator.openProfile(activity, null, other.userId, android.R.id.content,
                android.R.id.content, null, false, false, null);
        // Runs the add at once, so the view exists and the first load has started before the
        // rename.
        activity.getSupportFragmentManager().executePendingTransactions();
        // the user changes again while the load that the first report started is pending
        other.displayName = "Renamed";
        ProfileRepository.updateProfile(other);
        idle();
        View root = profile.getView();
        assertEquals("Renamed", text(root, R.id.txt_profile_user_name));
        // Two posts, not four: the second report of the user must not add the posts again.
        assertEquals(2, ((RecyclerView) root.findViewById(R.id.rcv_profile_list_post)).getAdapter().getItemCount());

        activity.getSupportFragmentManager().beginTransaction().remove(profile).commitNow();
        idle();
        WeakReference<ProfileFragment> closed = new WeakReference<>(profile);
        // Drops the test's own strong references so only the weak one remains.
        profile = null;
        root = null;
        // Up to 20 collections 10 ms apart, stopping as soon as the fragment is gone. If it is
        // still reachable after about 200 ms, the assertion fails because something still holds
        // the closed profile.
        for (int i = 0; i < 20 && closed.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(closed.get());
    }

    @Test
    public void editNameGenderAvatarThenLogout() throws Exception {
        final User me = signIn("Me");
        View root = openOwnProfile(me);
        // Entry 0 opens the edit screen.
        chooseSetting(root, 0);
        View edit = AppNavigator.findProfileEditFragment(activity).getView();
        ((EditText) edit.findViewById(R.id.edt_profile_edit_display_name)).setText("New Name");
        ((Spinner) edit.findViewById(R.id.spn_profile_edit_gender)).setSelection(1);
        edit.findViewById(R.id.imv_profile_edit_avatar).performClick();
        // The avatar tap first starts an image pick, answered with picked.png, and then a crop
        // whose answer names the cropped file in EXTRA_OUTPUT.
        hostAnswers(new Intent().setData(Uri.fromFile(image("picked.png"))));
        Uri cropped = Uri.fromFile(image("cropped"));
        hostAnswers(new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        edit.findViewById(R.id.imb_profile_edit_done).performClick();
        idle();

        assertEquals("New Name", text(root, R.id.txt_profile_user_name));
        final User[] stored = new User[1];
        // Reads the stored record to check that the edit was saved and not only shown.
        ProfileRepository.fetchUser(me.userId, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                stored[0] = snapshot.getValue(User.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        assertEquals("New Name", stored[0].displayName);
        assertEquals(2, stored[0].gender);
        assertTrue(new File(Uri.parse(stored[0].avatarUrl).getPath()).isFile());

        chooseSetting(root, 1);
        // Logout signs out of Firebase as well as clearing the session.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(AppSession.currentUser);
    }
}
