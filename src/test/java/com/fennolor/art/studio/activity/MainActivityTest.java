/*
 * Robolectric tests drive MainActivity's home screen through its buttons, lists, launch extras,
 * back presses and notification updates, checking the intents, fragments and views that result.
 * setUp resets the shared static state each test depends on: the startup load, the signed-in user,
 * the camera tutorial flag and the FileProvider cache. The helper start builds the activity and
 * drains the main looper, pick answers the chooser with one file, and image writes a small JPEG to
 * disk. Tests that need pack content start a ContentServer over the stub directory, point the
 * server URL property at it before loading startup data, and restore the property in finally.
 */
package com.fennolor.art.studio.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.Intent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;
import androidx.recyclerview.widget.RecyclerView;

import cas.flower.photo.frames.photo.editor.R;

import com.fennolor.art.studio.MainApplication;
import com.fennolor.art.studio.ads.AdsTest;
import com.fennolor.art.studio.ads.process.ProcessState;
import com.fennolor.art.studio.fragment.FeedFragment;
import com.fennolor.art.studio.fragment.LeaderBoardFragment;
import com.fennolor.art.studio.network.ServerConfig;
import com.fennolor.art.studio.social.ui.UserPrefs;
import com.fennolor.art.studio.collage.ImageEditorFragment;
import com.fennolor.art.studio.filter.FullscreenPreviewFragment;
import com.fennolor.art.studio.filter.PanelFragment;
import com.fennolor.art.studio.navigation.AppNavigator;
import com.fennolor.art.studio.social.model.Notification;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.social.ui.ProfileRepository;
import com.fennolor.art.studio.timeformat.AppSession;
import com.fennolor.art.studio.util.AppUtils;
import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import contentserver.ContentServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Both storage permissions, granted to the shadow application and passed to
     * onRequestPermissionsResult in the same order as the two PERMISSION_GRANTED results.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Listener with empty callbacks, passed to ProfileRepository.updateUser where a test does not
     * wait on the write's outcome.
     */
    private static final ValueEventListener IGNORE = new ValueEventListener() {
        public void onDataChange(DataSnapshot snapshot) {
        }

        public void onCancelled(DatabaseError error) {
        }
    };
    /**
     * Set in setUp from RuntimeEnvironment; it is cast to MainApplication wherever a test loads
     * startup data.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the startup load the application began (no server answers) has ended
        AdsTest.waitFor(() -> ProcessState.loadState != 0);
        // Starts each test with no signed-in user, so the profile paths show the sign-in screen;
        // the notification test sets its own user.
        AppSession.currentUser = null;
        // Marks the tutorial as shown so it stays out of the way;
        // firstRunShowsTheCameraTutorialOnce sets it back to false.
        UserPrefs.setCameraTutorialShown(app, true);
        // FileProvider keeps the directories of the first test's run in a static cache; each
        // test has new ones
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it needs setAccessible, and get(null) reads it
        // without an instance.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Creates missing parent directories, then writes a 40 by 30 ARGB bitmap as a JPEG at quality
     * 90. It returns the same file so callers can wrap it in Uri.fromFile inline.
     */
    static File image(File file) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * setup() carries the activity through create, start and resume. Idling the main looper
     * afterwards runs the work posted during startup, so views and fragments are in place before
     * any assertion.
     */
    private MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Plain launch intent with no extras, so the activity takes none of the openButton or
     * openProfile paths.
     */
    private MainActivity start() {
        return start(new Intent(app, MainActivity.class));
    }

    /** Answers the last started activity as the gallery app would, with one picked image. */
    private void pick(MainActivity activity, File picked) {
        // getNextStartedActivityForResult removes the entry it returns, so the caller's next call
        // sees the activity started after the chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The result carries the picked file as the intent's data Uri. The looper is idled after
        // it so the activity's handling, such as starting the editor, is done before pick returns.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Startup data is loaded from the stub server; the sticker list expects the stubs' two packs.
     * The same test then removes the active network and checks the offline views on a fresh start.
     */
    @Test
    public void startShowsFavouritesThePackListsAfterTheLoadAndOfflineTheNoInternetAnimation() throws Exception {
        ContentServer server = ContentServer.start(new File("stubs/content"));
        System.setProperty(ServerConfig.URL_PROPERTY, server.url());
        try {
            ((MainApplication) app).loadStartupData();
            MainActivity activity = start();
            assertTrue(((RecyclerView) activity.findViewById(R.id.rcv_main_favorite_list)).getAdapter().getItemCount() > 0);
            RecyclerView stickers = activity.findViewById(R.id.rcv_main_sticker_list);
            // The sticker adapter arrives only after the load finishes, so the test polls until it
            // is set instead of checking once.
            AdsTest.waitFor(() -> stickers.getAdapter() != null);
            assertEquals(2, stickers.getAdapter().getItemCount());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.rcv_main_frame_list).getVisibility());
        } finally {
            server.stop();
            // System properties outlive the test, so the URL is set back to the address nothing
            // answers on, as in setUp's startup load.
            System.setProperty(ServerConfig.URL_PROPERTY, "http://127.0.0.1:1/");
        }

        // With a null active network, the activity's connectivity check sees no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity offline = start();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.lav_main_no_internet_connect).getVisibility());
        assertEquals(View.VISIBLE, offline.findViewById(R.id.txt_main_no_internet_connect).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.ll_main_sponsored).getVisibility());
    }

    /**
     * Without permissions granted, the first click must show the permission request, not the
     * gallery. Once granted, the pick leads to FrameEditorActivity; the test expects frame type -3
     * from the button, and type 0 with frame 1 of the default pack from favourite position 1.
     */
    @Test
    public void frameButtonAsksForStorageThenPicksAndOpensTheEditor() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.rlt_main_frame_btn).performClick();
        // the system's permission dialog, not the gallery
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // Robolectric does not deliver the permission result itself. The test grants the
        // permissions on the application and then calls onRequestPermissionsResult with the
        // request code of the last request.
        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        pick(activity, image(new File(app.getCacheDir(), "photo.jpg")));

        Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FrameEditorActivity.class.getName(), editor.getComponent().getClassName());
        // The editor gets a path to a file that exists on disk, not just a Uri.
        assertTrue(new File(editor.getStringExtra("selectedImagePath")).isFile());
        assertEquals(-3, editor.getIntExtra("selectedFrameType", 0));
        assertTrue(editor.getIntExtra("MAX_SIZE", 0) > 0);

        RecyclerView favorites = activity.findViewById(R.id.rcv_main_favorite_list);
        // RecyclerView creates view holders only when laid out, so without measure and a 480 by
        // 200 layout, findViewHolderForAdapterPosition would return null.
        favorites.measure(0, 0);
        favorites.layout(0, 0, 480, 200);
        favorites.findViewHolderForAdapterPosition(1).itemView.performClick();
        pick(activity, image(new File(app.getCacheDir(), "photo2.jpg")));
        editor = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("_default_frame", editor.getStringExtra("selectedPackFrame"));
        assertEquals(1, editor.getIntExtra("selectedFrameRes", -1));
        assertEquals(0, editor.getIntExtra("selectedFrameType", -1));
    }

    @Test
    public void packTapsAndTheShopLeadToThePackThumbnailsOrAPhotoForTheEditor() throws Exception {
        // Permissions are granted before the start, so no permission request comes between a tap
        // and the chooser.
        shadowOf(app).grantPermissions(STORAGE);
        // Creating this directory under the files dir is what makes the frames_plain pack count as
        // downloaded for the frame tap further down.
        new File(app.getFilesDir(), "f/frames_plain").mkdirs();
        ContentServer server = ContentServer.start(new File("stubs/content"));
        System.setProperty(ServerConfig.URL_PROPERTY, server.url());
        try {
            ((MainApplication) app).loadStartupData();
            MainActivity activity = start();
            RecyclerView stickers = activity.findViewById(R.id.rcv_main_sticker_list);
            AdsTest.waitFor(() -> stickers.getAdapter() != null);
            RecyclerView frames = activity.findViewById(R.id.rcv_main_frame_list);
            // Both lists are laid out the same way so their first view holders exist for the
            // clicks below.
            for (RecyclerView list : new RecyclerView[]{stickers, frames}) {
                list.measure(0, 0);
                list.layout(0, 0, 480, 200);
            }
            // not downloaded: the pack's thumbnails; downloaded there, USE picks a photo for the
            // editor with that pack
            stickers.findViewHolderForAdapterPosition(0).itemView.performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(AppNavigator.getThumbnailPreviewFragment(activity).isAdded());
            ViewPager thumbnails = activity.findViewById(R.id.vpg_preview_img);
            // The preview pages are built later, so the test polls for the first page, tagged
            // preview0.
            AdsTest.waitFor(() -> thumbnails.findViewWithTag("preview0") != null);
            TextView action = thumbnails.findViewWithTag("preview0").findViewById(R.id.txt_preview_download);
            action.performClick();
            // getText returns a CharSequence, hence contentEquals. The label turning to USE marks
            // the download as finished before the second click.
            AdsTest.waitFor(() -> "USE".contentEquals(action.getText()));
            action.performClick();
            pick(activity, image(new File(app.getCacheDir(), "sticker.jpg")));
            assertEquals("stickers_smiles",
                    shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("selectedSticker"));
            // Back closes the thumbnail preview before the frame list is tapped.
            activity.onBackPressed();
            ShadowLooper.idleMainLooper();

            // downloaded: a photo for the editor with that frame pack
            frames.findViewHolderForAdapterPosition(0).itemView.performClick();
            pick(activity, image(new File(app.getCacheDir(), "photo.jpg")));
            Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals("frames_plain", editor.getStringExtra("selectedPackFrame"));
            // A downloaded frame pack reaches the editor as frame type 2 with its pack name.
            assertEquals(2, editor.getIntExtra("selectedFrameType", -1));

            // the sticker shop hands back the pack to use: a photo for the editor with it
            activity.findViewById(R.id.imb_main_shop).performClick();
            Intent shop = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
            // The default is true, so this passes only when the shop intent explicitly carries
            // is_frame_shop as false.
            assertFalse(shop.getBooleanExtra("is_frame_shop", true));
            // The shop's result names the sticker pack under is_use_sticker. The chooser it opens
            // is answered by pick, and the editor intent carries that pack.
            shadowOf(activity).receiveResult(shop, Activity.RESULT_OK, new Intent().putExtra("is_use_sticker", "stickers_smiles"));
            pick(activity, image(new File(app.getCacheDir(), "photo2.jpg")));
            editor = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals("stickers_smiles", editor.getStringExtra("selectedSticker"));
        } finally {
            server.stop();
            System.setProperty(ServerConfig.URL_PROPERTY, "http://127.0.0.1:1/");
        }
    }

    /**
     * The camera result comes back with no data, so the photo must already be on disk where the
     * activity looks. The test creates it with AppUtils.createImageFile under the same name and
     * then compares paths.
     */
    @Test
    public void cameraPhotoOpensTheEditorAndInstantShareOpensTheSaveScreen() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        MainActivity activity = start();
        activity.findViewById(R.id.rlt_main_camera_btn).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = image(AppUtils.createImageFile("tmppic209.jpg", activity, "", ""));
        // Null data matches a camera that writes to its output file rather than returning the
        // image in the result.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(photo.getAbsolutePath(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("selectedImagePath"));

        activity.findViewById(R.id.rlt_main_btn_share_intant).performClick();
        pick(activity, image(new File(app.getCacheDir(), "share.jpg")));
        // The save screen is launched with startActivity, not for a result, hence
        // getNextStartedActivity.
        Intent save = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), save.getComponent().getClassName());
        assertTrue(new File(save.getStringExtra("imagePath")).isFile());
        // The default is false, so the assertion needs the extra to be present and true.
        assertTrue(save.getBooleanExtra("should_show_ads", false));
    }

    @Test
    public void launchExtrasOpenThePickerOrTheProfile() {
        shadowOf(app).grantPermissions(STORAGE);
        // With permissions granted, the openButton extra opens the chooser straight away on
        // launch.
        MainActivity activity = start(new Intent(app, MainActivity.class).putExtra("openButton", true));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // no signed-in user: the profile asks to sign in
        Robolectric.setupContentProvider(FacebookInitProvider.class,
                "cas.flower.photo.frames.photo.editor.FacebookInitProvider");
        activity = start(new Intent(app, MainActivity.class).putExtra("openProfile", true));
        assertNotNull(AppNavigator.getSocialRegisterFragment(activity));
    }

    /** The media store as the platform's provider answers deletes: it records the paths. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Package-private so the test can count the deletes the activity made.
         */
        final List<String> deleted = new ArrayList<>();

        public boolean onCreate() {
            return true;
        }

        public int delete(Uri uri, String selection, String[] selectionArgs) {
            deleted.add(selectionArgs[0]);
            return 1;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void collectionShowsSavedImagesFullScreenAndDeletesAfterConfirming() throws Exception {
        // Registering under MediaStore.AUTHORITY routes the activity's media store deletes to this
        // provider instance.
        MediaStoreProvider mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(STORAGE);
        // The collection reads the directory named by R.string.directory under external storage;
        // the two images here are why the grid expects 2 items.
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), app.getString(R.string.directory));
        image(new File(dir, "1.jpg"));
        image(new File(dir, "2.jpg"));
        MainActivity activity = start();
        activity.findViewById(R.id.rlt_main_collection_btn).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView grid = activity.findViewById(R.id.rcv_collection_grid);
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 800);
        assertEquals(2, grid.getAdapter().getItemCount());

        // Tapping position 1 opens the full-screen pager at item 1, not at the first image.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowLooper.idleMainLooper();
        ViewPager pager = activity.findViewById(R.id.vpg_fullscreen_img);
        assertEquals(1, pager.getCurrentItem());
        pager.findViewWithTag(null);
        // The share and delete buttons are taken from the pager's first child view.
        View page = pager.getChildAt(0);
        page.findViewById(R.id.imb_image_pager_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        // The share goes out through a chooser, and the wrapped EXTRA_INTENT holds the ACTION_SEND
        // intent.
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        page.findViewById(R.id.imb_image_pager_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(1, mediaStore.deleted.size());

        // The first back closes only the full-screen preview; the collection panel stays.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(PanelFragment.PREVIEW_TAG));
        assertNotNull(AppNavigator.getPanelFragment(activity));
    }

    @Test
    public void collagePlacesThePickedPhotosAndSavesThem() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        MainActivity activity = start();
        // The collage chooser is the next activity started for a result; the picked images come
        // back as ClipData, not as a single data Uri.
        activity.findViewById(R.id.rlt_main_collage_btn).performClick();
        ShadowLooper.idleMainLooper();
        ImageEditorFragment collage = AppNavigator.getImageEditorFragment(activity);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent picked = new Intent();
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(image(new File(app.getCacheDir(), "a.jpg"))));
        // Two items, a.jpg and b.jpg, stand for a multi-select pick from the gallery.
        clip.addItem(new ClipData.Item(Uri.fromFile(image(new File(app.getCacheDir(), "b.jpg")))));
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked);
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.btn_collage_save).performClick();
        ShadowLooper.idleMainLooper();
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), app.getString(R.string.directory));
        // Saving writes exactly one image into the collection directory, which starts empty in
        // this test.
        assertEquals(1, dir.list().length);
        // Either state passes: the editor fragment still being removed, or already gone.
        assertTrue(collage.isRemoving() || !collage.isAdded());
    }

    @Test
    public void socialTabsOpenBehindTheStartupGate() {
        // The Facebook init provider must exist before the social tabs are opened.
        Robolectric.setupContentProvider(FacebookInitProvider.class,
                "cas.flower.photo.frames.photo.editor.FacebookInitProvider");
        MainActivity activity = start();
        activity.findViewById(R.id.btn_main_feed).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AppNavigator.getFeedFragment(activity) instanceof FeedFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fml_main_feeds_fragment).getVisibility());

        activity.findViewById(R.id.btn_main_leader_board).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AppNavigator.getLeaderBoardFragment(activity) instanceof LeaderBoardFragment);
        // Opening the leaderboard leaves the feed container INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fml_main_feeds_fragment).getVisibility());

        // no signed-in user: the profile tab asks to sign in
        activity.findViewById(R.id.btn_main_profile).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(AppNavigator.getSocialRegisterFragment(activity));

        activity.findViewById(R.id.btn_main_home).performClick();
        // Home hides the leaderboard container the same way.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fml_main_leader_board_fragment).getVisibility());
    }

    @Test
    public void memeScreenShowsOnOddLaunchCountsBelowTen() throws Exception {
        ContentServer server = ContentServer.start(new File("stubs/content"));
        System.setProperty(ServerConfig.URL_PROPERTY, server.url());
        try {
            ((MainApplication) app).loadStartupData();
            // A load state other than 0 means the startup load has ended, so the launches below
            // see its data.
            AdsTest.waitFor(() -> ProcessState.loadState != 0);
        } finally {
            server.stop();
            System.setProperty(ServerConfig.URL_PROPERTY, "http://127.0.0.1:1/");
        }
        UserPrefs.setLaunchCount(app, 9);
        MainActivity ninth = start();
        assertNotNull(ninth.getSupportFragmentManager().findFragmentById(R.id.fml_main_make_meme_fragment));
        assertEquals(10, UserPrefs.getLaunchCount(app));
        MainActivity tenth = start();
        assertNull(tenth.getSupportFragmentManager().findFragmentById(R.id.fml_main_make_meme_fragment));
        assertEquals(10, UserPrefs.getLaunchCount(app));
    }

    @Test
    public void firstRunShowsTheCameraTutorialOnce() {
        UserPrefs.setCameraTutorialShown(app, false);
        start();
        // Idling with one second advances the clock and runs the tasks posted with a delay of up
        // to a second, which includes showing the tutorial.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(UserPrefs.isTutorialDone(app));
    }

    @Test
    public void backClosesTheOverlayFirstThenExitsOnASecondPressWithinTwoSeconds() {
        shadowOf(app).grantPermissions(STORAGE);
        MainActivity activity = start();
        activity.findViewById(R.id.rlt_main_collection_btn).performClick();
        ShadowLooper.idleMainLooper();
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(AppNavigator.getPanelFragment(activity));

        activity.onBackPressed();
        assertEquals(app.getString(R.string.save_image_lib_press_back), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        // Robolectric does not destroy the activity when it finishes, so the rate and page buttons
        // can still be clicked after this.
        assertTrue(activity.isFinishing());

        activity.findViewById(R.id.imb_main_rate).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.imb_main_fb_page).performClick();
        // The page button opens a view intent whose data is the fixed page address.
        assertEquals("https://social.example/ExamplePage",
                shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void newNotificationShowsTheSnackbarAndOldOnesArePrunedOnExit() throws Exception {
        User user = new User();
        user.userId = "u1";
        // Lies one second beyond the notification max age, so it counts as expired whatever that
        // age is.
        long old = System.currentTimeMillis() - AppSession.getNotificationMaxAge() - 1000;
        user.notificationsList.add(new Notification(Notification.TYPE_LIKE, "u2", "p1", old));
        ProfileRepository.updateUser(user, IGNORE);
        AppSession.currentUser = user;
        // The controller is kept so that controller.destroy can run the activity's teardown, where
        // old notifications are pruned.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper();

        User stored = new User();
        stored.userId = "u1";
        // The same expired Notification object is reused, so the stored user holds it plus one new
        // follow.
        stored.notificationsList.add(user.notificationsList.get(0));
        stored.notificationsList.add(new Notification(Notification.TYPE_FOLLOW, "u3", null, System.currentTimeMillis()));
        ProfileRepository.updateUser(stored, IGNORE);
        ShadowLooper.idleMainLooper();
        // A new notification arriving while the activity runs shows the feed badge and a snackbar;
        // its action opens the notification fragment.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vie_home_feed_badge).getVisibility());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.fml_main_notification_fragment));

        controller.destroy();
        // After destroy, the expired notification is gone from the current user, leaving one.
        assertEquals(1, AppSession.currentUser.notificationsList.size());

        // the screen started again tells of the next one; the destroyed one no longer listens
        MainActivity again = start();
        stored.notificationsList.add(new Notification(Notification.TYPE_LIKE, "u4", "p2", System.currentTimeMillis()));
        ProfileRepository.updateUser(stored, IGNORE);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, again.findViewById(R.id.vie_home_feed_badge).getVisibility());
    }
}
