/*
 * The home screen activity. It builds the editing shortcuts, the sticker, frame and favorite
 * lists, and a four-tab bar that swaps the home, feed, leader board and profile containers, with
 * the social tabs passing through StartupGate.checkStartup first. A click fills the selection
 * fields (selectedSticker, selectedFramePack, selectedFrameType, the positions and pendingSource)
 * and starts a gallery picker or the camera. Every result comes back through onActivityResult,
 * keyed by request code, and the editor path ends in openEditor, which copies the selection into
 * the FrameEditorActivity intent and then clears it. Lists and ads load in onCreate, or later from
 * a StatusReceiver broadcast when ProcessState.loadState is 0. A Firebase listener on the session
 * user shows a badge and a snackbar when new notifications arrive.
 */
package com.fennolor.art.studio.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cas.flower.photo.frames.photo.editor.R;

import com.airbnb.lottie.LottieAnimationView;
import com.fennolor.art.studio.MainApplication;
import com.fennolor.art.studio.adapter.ItemAdapter;
import com.fennolor.art.studio.ads.AdHelper;
import com.fennolor.art.studio.ads.FallbackNativeAdListener;
import com.fennolor.art.studio.ads.AdLoadListener;
import com.fennolor.art.studio.ads.fragment.BaseFragment;
import com.fennolor.art.studio.ads.fragment.NativeAdsFragment;
import com.fennolor.art.studio.ads.process.ProcessState;
import com.fennolor.art.studio.collage.ImageEditorFragment;
import com.fennolor.art.studio.favorite.FavoriteStore;
import com.fennolor.art.studio.favorite.FavoriteCatalog;
import com.fennolor.art.studio.filter.HelpFragment;
import com.fennolor.art.studio.filter.InfoFragment;
import com.fennolor.art.studio.filter.PanelFragment;
import com.fennolor.art.studio.filter.ThumbnailPreviewFragment;
import com.fennolor.art.studio.navigation.AppNavigator;
import com.fennolor.art.studio.helper.ImageResizer;
import com.fennolor.art.studio.navigation.picker.ImagePicker;
import com.fennolor.art.studio.network.ServerConfig;
import com.fennolor.art.studio.community.analytics.Analytics;
import com.fennolor.art.studio.fragment.FeedFragment;
import com.fennolor.art.studio.fragment.LeaderBoardFragment;
import com.fennolor.art.studio.fragment.NotificationFragment;
import com.fennolor.art.studio.fragment.ProfileFragment;
import com.fennolor.art.studio.fragment.SocialRegisterFragment;
import com.fennolor.art.studio.fragment.ToolFragment;
import com.fennolor.art.studio.social.model.Notification;
import com.fennolor.art.studio.timeformat.AppSession;
import com.fennolor.art.studio.social.ui.StartupGate;
import com.fennolor.art.studio.social.ui.UserPrefs;
import com.fennolor.art.studio.social.ui.ProfileRepository;
import com.fennolor.art.studio.social.ui.TutorialHelper;
import com.fennolor.art.studio.sticker.StickerItem;
import com.fennolor.art.studio.sticker.PackSelectionListener;
import com.fennolor.art.studio.util.AppUtils;
import com.fennolor.art.studio.util.AppData;
import com.fennolor.art.studio.util.UriHelper;
import com.fennolor.art.studio.util.DialogHelper;
import com.fennolor.art.studio.widget.SpaceItemDecoration;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.IOException;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * this is main activity of app
 */
@RuntimePermissions
public class MainActivity extends AppCompatActivity implements PackSelectionListener {

    /**
     * Editor picker. When its download finishes, ImagePickerCallback calls onMediaReady, which
     * opens the editor. openEditor reads its imagePath, and the camera branch of onActivityResult
     * overwrites that path directly.
     */
    private ImagePicker imagePicker;
    /**
     * Created and registered only when onCreate finds loadState 0, so onDestroy unregisters it
     * only when it is non-null.
     */
    private StatusReceiver statusReceiver;
    /**
     * Becomes true on the first back press that no fragment handles and resets 2000 ms later. A
     * second unhandled press inside that window finishes the activity.
     */
    boolean backPressed = false;
    /**
     * Together with selectedFrameType and selectedFramePos, -1 means nothing is selected.
     * resetSelection and openEditor both put these fields back to -1.
     */
    private int selectedStickerPos = -1;
    private int selectedFrameType = -1;
    private int selectedFramePos = -1;
    private Handler backHandler;
    /**
     * Pack name sent to the editor as selectedSticker. A null value means no sticker extras are
     * added to the intent.
     */
    private String selectedSticker;
    private String selectedFramePack;
    /**
     * Written by showThumbnails and read by onPackSelected, so a pick from the thumbnail browser
     * fills the frame fields or the sticker field to match the list it was opened from.
     */
    private boolean thumbnailsAreFrames;
    private FrameLayout feedsLayout;
    private FrameLayout profileLayout;
    private FrameLayout leaderBoardLayout;
    /**
     * Together with tabButtons, this array is filled on the first selectTab call and indexed by
     * tab id: 0 home, 1 feed, 2 leader board, 3 profile.
     */
    private View[] tabIndicators;
    private ImageButton[] tabButtons;
    private View progressView;
    /**
     * Set by the first setupStickerAndFrameLists call, so the lists are configured at most once
     * even if both onCreate and the receiver call it.
     */
    private boolean listsLoaded;
    private NotificationFragment notificationFragment;
    private ShimmerFrameLayout socialShimmer;
    private View rootView;
    private Snackbar snackbar;
    /**
     * Gate run before the profile, feed and leader board tabs open. Its onSuccess callback carries
     * all of the tab-opening work.
     */
    private StartupGate accessGate;
    private ValueEventListener userListener;
    /**
     * Set by markLeaderBoardPending. The next leader board tap refreshes an existing fragment and
     * clears it.
     */
    private boolean leaderBoardPending;
    private View navigationBar;
    /**
     * One row per tab id. Column 0 is the icon for a deselected tab and column 1 the icon for the
     * selected tab.
     */
    private int[][] tabIcons = {
            {R.drawable.ic_home_main_pink, R.drawable.ic_home_main_white},
            {R.drawable.ic_feeds_pink, R.drawable.ic_feeds_white},
            {R.drawable.ic_leader_board_pink, R.drawable.ic_leader_board_white},
            {R.drawable.ic_profile_main_pink, R.drawable.ic_profile_main_white}
    };
    /**
     * Starts at 0, so the first selectTab call resets the home tab's indicator and icon before
     * marking the new tab.
     */
    private int currentTab = 0;
    /**
     * Orientation read by AppUtils.getImageOrientation for the last picked or captured image. It
     * is forwarded unchanged to the editor and to the save screen.
     */
    private int orientationImage = 0;
    private ImagePicker instantShareImagePicker;
    private View feedBadge;
    /**
     * Set by each entry point before the picker starts and cleared by openEditor after logging, so
     * a label never carries over to a later edit.
     */
    private String pendingSource;  // analytics label logged when the editor is opened

    /**
     * Container that openGallery and openCollageMaker pass to AppNavigator. Because the method is
     * protected, a subclass can return another container.
     */
    protected int getGalleryContainerId() {
        return R.id.fml_main_gallery_fragment_container;
    }

    /**
     * Returns false without touching the counter when there is no meme data, the meme id is empty,
     * or the user is premium. Otherwise an odd counter shows the meme fragment. Either way the
     * counter goes up by one only while it is below 10. Example: 1 shows the meme and stores 2; 2
     * shows nothing and stores 3; 9 shows it and stores 10. From 10 on the counter stays even, so
     * the meme is never shown again.
     */
    private boolean showMakeMemeIfNeeded() {
        boolean isPremium = UserPrefs.isPremium(this);
        if (((MainApplication) getApplication()).memeData == null || TextUtils.isEmpty(((MainApplication) getApplication()).memeId) || isPremium) {
            return false;
        }
        int counter = UserPrefs.getLaunchCount(this);
        if (counter % 2 != 0) {
            if (counter < 10) {
                UserPrefs.setLaunchCount(this, counter + 1);
            }

            AppNavigator.showMemeFragment(this, R.id.fml_main_make_meme_fragment);
            return true;
        }
        if (counter < 10) {
            UserPrefs.setLaunchCount(this, counter + 1);
        }

        return false;
    }

    /**
     * "openButton" wins over "openProfile". It takes the same path as the frame button (type -3,
     * request code 123) but sets no pendingSource, so openEditor logs no label.
     */
    private void handleLaunchExtras() {
        if (getIntent() != null) {
            if (getIntent().getBooleanExtra("openButton", false)) {
                resetSelection();
                selectedFrameType = -3;
                startPicker(123);
            } else if (getIntent().getBooleanExtra("openProfile", false))
                openProfile(false);
        }
    }

    /**
     * Hands the URL to whatever activity handles ACTION_VIEW for it.
     */
    private void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens the page through the installed app's own URI scheme when that app's versionCode is at
     * or above the threshold. An older version, a missing package (NameNotFoundException) or any
     * other exception falls back to opening the plain web URL.
     */
    private void openFacebookPage() {
        String facebookUrl = "https://social.example/ExamplePage";
        PackageManager packageManager = getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("fb://facewebmodal/f?href=" + facebookUrl)));
            } else {
                openUrl(facebookUrl);
            }
        } catch (PackageManager.NameNotFoundException e) {
            openUrl(facebookUrl);
        } catch (Exception e) {
            openUrl(facebookUrl);
        }
    }

    /**
     * logAnalytics only decides whether the profile-tab analytics event is logged. The startup
     * gate is always consulted.
     */
    private void openProfile(boolean logAnalytics) {
        // The gate decides first. Its onFailure is empty, so a refused check leaves the tabs and
        // fragments as they were.
        accessGate.checkStartup(this, 21, true, progressView,
                true, new StartupGate.StartupListener() {
                    @Override
                    public void onSuccess() {
                        // With no session user, the register fragment is shown and the home tab
                        // selected at once. Only a successful login reloads the feed, refreshes
                        // the leader board, shows the profile and moves to tab 3.
                        if (AppSession.currentUser == null) {
                            AppNavigator.showRegisterFragment(MainActivity.this, new SocialRegisterFragment.LoginCallback() {
                                        @Override
                                        public void onSuccess() {
                                            FeedFragment fragment = AppNavigator.getFeedFragment(MainActivity.this);
                                            if (fragment != null) fragment.reload();
                                            refreshLeaderBoard();
                                            AppNavigator.showProfileFragment(MainActivity.this, AppSession.currentUser,
                                                    R.id.fml_main_profile_fragment, R.id.fml_main_register_fragment,
                                                    true, true);
                                            selectTab(3);
                                        }

                                        @Override
                                        public void onFailure() {

                                        }
                                    },
                                    R.id.fml_main_register_fragment);

                            // Runs right after the register fragment is requested, not on login,
                            // so the bar shows home while registration is open.
                            selectTab(0);
                        } else {
                            // The first visit creates the profile fragment. Later visits reuse it
                            // and only reload the user and counts, avoiding a second fragment in
                            // the container.
                            ProfileFragment profileFragment = AppNavigator.getProfileFragment(MainActivity.this);
                            if (profileFragment == null) {
                                selectTab(3);
                                if (logAnalytics)
                                    Analytics.logEvent(MainActivity.this, "HomeButton", "ProfileTag");
                                AppNavigator.showProfileFragment(MainActivity.this, AppSession.currentUser,
                                        R.id.fml_main_profile_fragment, R.id.fml_main_register_fragment,
                                        true, true);
                            } else {
                                selectTab(3);
                                if (logAnalytics)
                                    Analytics.logEvent(MainActivity.this, "HomeButton", "ProfileTag");
                                profileFragment.setUser(AppSession.currentUser, AppSession.currentUser.userId);
                                profileFragment.updateCounts();
                            }
                        }
                    }

                    @Override
                    public void onFailure() {

                    }
                });

    }


    private void openShop(boolean showFrame, boolean logAnalytics) {
        openShopActivity(showFrame, logAnalytics);
    }

    /**
     * Records isFrame before showing the browser, because onPackSelected later reads
     * thumbnailsAreFrames to decide which selection field the picked pack fills.
     */
    private void showThumbnails(List<StickerItem> packs, int selectedPackIndex, boolean
            isFrame) {
        thumbnailsAreFrames = isFrame;
        AppNavigator.showThumbnails(this, R.id.fml_main_thumb_fragment, packs,
                selectedPackIndex, isFrame);
    }


    /**
     * Clears all five selection fields. Every entry point calls this before setting its own
     * fields, so leftovers from an earlier choice never reach the editor. pendingSource is not
     * touched here.
     */
    private void resetSelection() {
        selectedSticker = null;
        selectedFramePos = -1;
        selectedFramePack = null;
        selectedStickerPos = -1;
        selectedFrameType = -1;
    }

    /**
     * Shows the container for the tab id (0 home hides all three social containers), then moves
     * the highlight from currentTab to id. The old tab is reset before the new one is set, so a
     * repeat tap on the current tab leaves it selected. Example: going from 1 to 3 hides indicator
     * 1, gives button 1 tabIcons[1][0], shows indicator 3 and gives button 3 tabIcons[3][1].
     */
    private void selectTab(int id) {
        // The views are looked up on the first call, after setContentView has run, and cached for
        // later calls.
        if (tabIndicators == null) {
            tabIndicators = new View[4];
            tabIndicators[0] = findViewById(R.id.vie_main_home_selected);
            tabIndicators[1] = findViewById(R.id.vie_main_feed_selected);
            tabIndicators[2] = findViewById(R.id.vie_main_leader_board_selected);
            tabIndicators[3] = findViewById(R.id.vie_main_profile_selected);
        }
        if (tabButtons == null) {
            tabButtons = new ImageButton[4];
            tabButtons[0] = (ImageButton) findViewById(R.id.btn_main_home);
            tabButtons[1] = (ImageButton) findViewById(R.id.btn_main_feed);
            tabButtons[2] = (ImageButton) findViewById(R.id.btn_main_leader_board);
            tabButtons[3] = (ImageButton) findViewById(R.id.btn_main_profile);
        }
        if (id == 0) {
            feedsLayout.setVisibility(View.INVISIBLE);
            profileLayout.setVisibility(View.INVISIBLE);
            leaderBoardLayout.setVisibility(View.INVISIBLE);
        } else if (id == 1) {
            feedsLayout.setVisibility(View.VISIBLE);
            profileLayout.setVisibility(View.INVISIBLE);
            leaderBoardLayout.setVisibility(View.INVISIBLE);
        } else if (id == 3) {
            feedsLayout.setVisibility(View.INVISIBLE);
            profileLayout.setVisibility(View.VISIBLE);
            leaderBoardLayout.setVisibility(View.INVISIBLE);
        } else if (id == 2) {
            feedsLayout.setVisibility(View.INVISIBLE);
            profileLayout.setVisibility(View.INVISIBLE);
            leaderBoardLayout.setVisibility(View.VISIBLE);
        }
        // Uses the previous currentTab before it is overwritten on the line that stores id.
        tabIndicators[currentTab].setVisibility(View.INVISIBLE);
        tabButtons[currentTab].setImageResource(tabIcons[currentTab][0]);

        tabIndicators[id].setVisibility(View.VISIBLE);
        tabButtons[id].setImageResource(tabIcons[id][1]);
        currentTab = id;

    }

    private void inflateLayout() {
        setContentView(R.layout.activity_main);
    }

    /**
     * The dialog cannot be cancelled, so the user must tap one of its two buttons. Positive
     * proceeds the PermissionRequest and negative cancels it, so the request is always resolved.
     */
    private void showPermissionDialog(final PermissionRequest callback) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setPositiveButton(R.string.positive_dialog_button,
                (dialog, which) -> callback.proceed());
        dialogBuilder.setNegativeButton(R.string.negative_dialog_button,
                (dialog, which) -> callback.cancel());
        dialogBuilder.setTitle(R.string.permission_education_title);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setMessage(R.string.permission_education_message);
        dialogBuilder.show();
    }

    /**
     * A successful load hides the shimmer placeholder and shows the ad container. An error hands
     * off to showNativeAd, which tries the fallback loader.
     */
    private void loadNativeAds() {

        AdHelper.loadNativeAd(this, (ViewGroup) findViewById(R.id.rlt_main_ads_native), new AdLoadListener() {
            @Override
            public void onLoaded() {
                socialShimmer.stopShimmer();
                socialShimmer.setVisibility(View.GONE);
                findViewById(R.id.rlt_main_ads_native).setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(String reason) {
                showNativeAd();
            }
        });

    }

    /**
     * Premium users get neither the label nor the container. Others get a NativeAdsFragment with
     * network ads, a corner radius of 16 and no alternate view (-1), which only attaches when
     * online.
     */
    private void loadSponsoredBanner() {
        View view_sponsor = findViewById(R.id.ll_main_sponsored);
        TextView sponsorSmart = (TextView) findViewById(R.id.txt_main_sponsored);
        if (UserPrefs.isPremium(this)) {
            sponsorSmart.setVisibility(View.GONE);
            view_sponsor.setVisibility(View.GONE);
        } else
            showFragmentIfOnline(new NativeAdsFragment(), true, 16, R.id.ll_main_sponsored, -1);

    }

    /**
     * Fallback loader. Both outcomes stop and hide the shimmer, but only a loaded ad shows the
     * container and hides the title image.
     */
    private void showNativeAd() {
        RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.rlt_main_ads_native);
        AdHelper.loadFallbackNativeAd(this, adContainer, 2, new FallbackNativeAdListener() {
            @Override
            public void onAdFailed() {
                socialShimmer.stopShimmer();
                socialShimmer.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                socialShimmer.stopShimmer();
                socialShimmer.setVisibility(View.GONE);
                adContainer.setVisibility(View.VISIBLE);
                findViewById(R.id.imv_main_title).setVisibility(View.GONE);

            }
        });
    }

    /**
     * Does nothing once the tutorial is done. A signed-in user, or one with at least one edit, has
     * the camera, main and editor tutorials marked shown without seeing them. Otherwise the camera
     * tutorial is anchored to ll_main_camera, posted 1000 ms later on the main looper, and marked
     * shown.
     */
    private void showTutorialIfNeeded() {
        if (!UserPrefs.isTutorialDone(this))
            if (AppSession.currentUser != null || UserPrefs.getEditCount(this) > 0) {
                UserPrefs.setCameraTutorialShown(this, true);
                UserPrefs.setMainTutorialShown(this, true);
                UserPrefs.setEditorTutorialShown(this, true);
            } else
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TutorialHelper.showTutorial(MainActivity.this, findViewById(R.id.ll_main_camera),
                                getString(R.string.tutorial_select_camera_title),
                                getString(R.string.tutorial_select_camera),
                                false);
                        UserPrefs.setCameraTutorialShown(MainActivity.this, true);
                    }
                }, 1000);
    }

    /**
     * Caches the three social containers that selectTab toggles, then wires the tab buttons. Feed
     * and leader board go through the gate, profile goes through openProfile(true), and home
     * switches at once.
     */
    private void setupNavigation() {
        feedsLayout = (FrameLayout) findViewById(R.id.fml_main_feeds_fragment);
        profileLayout = (FrameLayout) findViewById(R.id.fml_main_profile_fragment);
        leaderBoardLayout = (FrameLayout) findViewById(R.id.fml_main_leader_board_fragment);
        ImageButton feedsTab = (ImageButton) findViewById(R.id.btn_main_feed);
        feedsTab.setOnClickListener(v -> {
            accessGate.checkStartup(MainActivity.this, 21, true,
                    progressView, true, new StartupGate.StartupListener() {
                        @Override
                        public void onSuccess() {
                            // The feed fragment is created only when none exists. Later taps just
                            // select tab 1, and each tap hides the home badge.
                            FeedFragment feedFragment = AppNavigator.getFeedFragment(MainActivity.this);
                            if (feedFragment == null)
                                AppNavigator.showFeeds(MainActivity.this, R.id.fml_main_feeds_fragment,
                                        R.id.fml_main_register_fragment, true, true, null, 0,
                                        0, getString(R.string.feeds), null);
                            selectTab(1);
                            feedBadge.setVisibility(View.GONE);
                            Analytics.logEvent(MainActivity.this, "HomeButton", "FeedTag");
                        }

                        @Override
                        public void onFailure() {

                        }
                    });
        });


        ImageButton profileTab = (ImageButton) findViewById(R.id.btn_main_profile);
        profileTab.setOnClickListener(v -> openProfile(true));

        ImageButton homeTab = (ImageButton) findViewById(R.id.btn_main_home);
        homeTab.setOnClickListener(v -> {
            showHomeTab();
            Analytics.logEvent(MainActivity.this, "HomeButton", "HomeTag");
        });

        View leaderBoardTab = findViewById(R.id.btn_main_leader_board);
        leaderBoardTab.setOnClickListener(v -> {
            accessGate.checkStartup(MainActivity.this, 21, true,
                    progressView, true, new StartupGate.StartupListener() {
                        @Override
                        public void onSuccess() {
                            // When the leader board is inactive, a dialog appears only if a
                            // maintenance message is set. Otherwise, or offline with no config
                            // read yet, the tap does nothing.
                            if (AppSession.config == null) return;
                            if (AppSession.config.leaderBoardActive) {

                                // A newly shown fragment clears the pending flag without a refresh
                                // call. An existing one is refreshed only when
                                // markLeaderBoardPending has set the flag.
                                LeaderBoardFragment leaderBoardFragment = AppNavigator.getLeaderBoardFragment(MainActivity.this);
                                if (leaderBoardFragment == null) {
                                    AppNavigator.showLeaderBoard(MainActivity.this, R.id.fml_main_leader_board_fragment,
                                            R.id.fml_main_register_fragment);
                                    leaderBoardPending = false;
                                } else if (leaderBoardPending) {
                                    leaderBoardPending = false;
                                    leaderBoardFragment.refresh();
                                }

                                selectTab(2);
                                Analytics.logEvent(MainActivity.this, "HomeButton", "LeaderBoardTag");
                            } else if (!TextUtils.isEmpty(AppSession.config.leaderBoardMaintenanceMessage))
                                DialogHelper.showDialog(MainActivity.this, "Maintenance", AppSession.config.leaderBoardMaintenanceMessage,
                                        "OK", true, false, null);
                        }

                        @Override
                        public void onFailure() {

                        }
                    });
        });
    }

    /**
     * listsLoaded is set before the network and catalog check. If the first call finds no network
     * or an incomplete catalog, the lists stay hidden for the rest of the activity's life, even
     * when the receiver calls again.
     */
    private void setupStickerAndFrameLists() {
        if (listsLoaded)
            return;
        listsLoaded = true;
        RecyclerView stickerListView = (RecyclerView) findViewById(R.id.rcv_main_sticker_list);
        RecyclerView frameListView = (RecyclerView) findViewById(R.id.rcv_main_frame_list);

        // Offline, or with the catalog or either pack list missing, only the sponsored label is
        // hidden. The titles and lists keep their layout visibility.
        if (!AppUtils.isNetworkAvailable(this) || AppData.shopCatalog == null || AppData.shopCatalog.getStickerPacks() == null || AppData.shopCatalog.getFramePacks() == null) {
            {
                ((TextView) findViewById(R.id.txt_main_sponsored)).setVisibility(View.GONE);
            }
            return;
        }
        findViewById(R.id.txt_main_sticker_pack_title).setVisibility(View.VISIBLE);
        findViewById(R.id.txt_main_frame_title).setVisibility(View.VISIBLE);

        stickerListView.setVisibility(View.VISIBLE);
        frameListView.setVisibility(View.VISIBLE);


        LinearLayoutManager stickerLayoutManager = new LinearLayoutManager(MainActivity.this,
                LinearLayoutManager.HORIZONTAL, false);
        // This same list object is later handed to showThumbnails, so the browser's positions
        // match the adapter's positions.
        final List<StickerItem> stickers = AppUtils.toPackItems(AppData.shopCatalog.getStickerPacks());
        int padding = (int) getResources().getDimension(R.dimen.sticker_gllery_grid_item_layout_padding);
        stickerListView.setLayoutManager(stickerLayoutManager);
        stickerListView.addItemDecoration(new SpaceItemDecoration(padding, SpaceItemDecoration.HORIZONTAL));
        final ItemAdapter stickerAdapter = new ItemAdapter(stickers, this, R.layout.item_sticker_main);
        stickerAdapter.setEnabledItems(true);
        stickerAdapter.setOnItemClickListener((item, position) -> {
            resetSelection();
            // Status 1 (not downloaded yet) opens the thumbnail browser for the pack list. Any
            // other status goes straight to the picker with that pack preselected.
            if (item.getStatus() == 1)
            {
                Analytics.logEvent(this, "HomeButton", "StickerPacks");
                showThumbnails(stickers, position, false);
            } else {
                pendingSource = "StickerPacks";
                selectedSticker = item.getName();
                startPicker(123);
            }
        });
        stickerAdapter.setAnimated(true);
        // Dismissing a sticker item opens the sticker shop (showFrame false) without logging the
        // shop analytics event.
        stickerAdapter.setOnItemDismissListener((item) -> {
            openShop(false, false);
        });
        stickerListView.setAdapter(stickerAdapter);


        final List<StickerItem> frameItems = AppUtils.toPackItems(AppData.shopCatalog.getFramePacks());
        int paddingFrame = (int) getResources().getDimension(R.dimen.padding_main_frame_list);
        LinearLayoutManager frameLayoutManager = new LinearLayoutManager(MainActivity.this, LinearLayoutManager.HORIZONTAL, false);
        frameListView.setLayoutManager(frameLayoutManager);
        frameListView.addItemDecoration(new SpaceItemDecoration(paddingFrame, SpaceItemDecoration.HORIZONTAL));
        final ItemAdapter frameAdapter = new ItemAdapter(frameItems, this, R.layout.item_frame_main);
        frameAdapter.setEnabledItems(true);
        // Same rule as the sticker list. A pack with any status other than 1 becomes a frame
        // selection with type 2 and its name as the pack.
        frameAdapter.setOnItemClickListener((item, position) -> {
            resetSelection();
            if (item.getStatus() == 1)
            {
                Analytics.logEvent(this, "HomeButton", "FramePacks");

                showThumbnails(frameItems, position, true);
            } else {
                pendingSource = "FramePacks";
                selectedFrameType = 2;
                selectedFramePack = item.getName();
                startPicker(123);
            }
        });
        frameAdapter.setAnimated(true);
        frameAdapter.setOnItemDismissListener((item) -> {
            openShop(true, false);
        });
        frameListView.setAdapter(frameAdapter);

    }

    /**
     * Runs when a picked or captured image is ready, whether from ImagePickerCallback or the
     * camera branch of onActivityResult.
     */
    private void onMediaReady() {
        openEditor();
    }

    /**
     * Shows a toast and stops when the catalog or its sticker packs are not loaded yet. The frame
     * shop uses request code 3011 and the sticker shop 2911. onActivityResult reads the chosen
     * pack from the "is_use_sticker" extra for both.
     */
    private void openShopActivity(boolean showFrame, boolean logAnalytics) {
        if (AppData.shopCatalog == null || AppData.shopCatalog.getStickerPacks() == null) {
            Toast.makeText(MainActivity.this, getString(R.string.wait_for_data), Toast.LENGTH_SHORT).show();
            return;
        }
        if (logAnalytics) Analytics.logEvent(MainActivity.this, "HomeButton", "ShopBtn");


        Intent intent = new Intent(this, ShopActivity.class);
        if (showFrame) {
            intent.putExtra("is_frame_shop", true);
            startActivityForResult(intent, 3011);
        } else {
            intent.putExtra("is_frame_shop", false);
            startActivityForResult(intent, 2911);
        }
    }

    /**
     * Online, the container is shown, the alternate is hidden, and the fragment is configured
     * (network ads if asked, radius only when above 0) before it replaces the container's content.
     * Offline, the container is hidden, the alternate is shown, and the fragment is never
     * attached. An alternateView of -1 means there is no alternate.
     */
    protected void showFragmentIfOnline(BaseFragment fragment, boolean preferNetworkAds, int radius, int view, int alternateView) {
        View parentView = null;
        View alternateContainer = null;
        parentView = findViewById(view);
        if (alternateView != -1)
            alternateContainer = findViewById(alternateView);
        if (AppUtils.isNetworkAvailable(this)) {
            if (parentView != null)
                parentView.setVisibility(View.VISIBLE);
            if (alternateContainer != null)
                alternateContainer.setVisibility(View.GONE);
            if (preferNetworkAds)
                fragment.enableNetworkAds();
            if (radius > 0)
                fragment.setCornerRadius(radius);


            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(view, fragment, null);
            transaction.commit();

        } else {
            if (parentView != null)
                parentView.setVisibility(View.GONE);
            if (alternateContainer != null)
                alternateContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The generated dispatcher calls openCollageMaker once the storage permissions are granted.
     * When a rationale is due it calls showPermissionRationale instead.
     */
    public void startCollage(boolean fromCollage, boolean singleImage, boolean showCollageOptions) {
        MainActivityPermissionsDispatcher.openCollageMakerWithPermissionCheck(this, fromCollage, singleImage, showCollageOptions);
    }

    /**
     * Reached only through the dispatcher. With singleImage false the editor fragment is switched
     * to MODE_COLLAGE; otherwise it keeps its default mode.
     */
    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void openCollageMaker(boolean fromCollage, boolean singleImage, boolean showCollageOptions) {
        Analytics.logEvent(MainActivity.this, "HomeButton", "CollageBtn");

        ImageEditorFragment imageEditorFragment = AppNavigator.showImageEditor(this, getGalleryContainerId(), true);
        imageEditorFragment.setFromCollage(fromCollage);
        imageEditorFragment.setSingleImage(singleImage);
        imageEditorFragment.setShowCollageOptions(showCollageOptions);
        if (!singleImage)
            imageEditorFragment.setMode(ImageEditorFragment.MODE_COLLAGE);
    }

    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void openGallery() {
        Analytics.logEvent(MainActivity.this, "HomeButton", "GalleryBtn");
        AppNavigator.showGallery(this, getGalleryContainerId(), true);
    }

    /**
     * The request code picks the handler in onActivityResult: 123 goes to the editor picker and
     * 1905 to the instant-share picker.
     */
    public void startPicker(int requestCode) {
        MainActivityPermissionsDispatcher.pickFromGalleryWithPermissionCheck(this, requestCode);
    }

    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void pickFromGallery(int requestCode) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        try {
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.save_image_lib_no_gallery), Toast.LENGTH_SHORT).show();

        }
    }

    public void refreshFeedFragment() {
        FeedFragment feedFragment = AppNavigator.getFeedFragment(this);
        if (feedFragment != null)
            feedFragment.reload();
    }

    /**
     * Needs both the listener built in onCreate and a non-empty user id. It reads
     * AppSession.currentUser directly, so onCreate calls it only when a session user exists.
     */
    public void attachUserListener() {
        if (userListener != null && !TextUtils.isEmpty(AppSession.currentUser.userId))
            ProfileRepository.observeUser(AppSession.currentUser.userId, userListener);
    }


    public void refreshLeaderBoard() {
        LeaderBoardFragment leaderBoardFragment = AppNavigator.getLeaderBoardFragment(this);
        if (leaderBoardFragment != null)
            leaderBoardFragment.refresh();
    }

    /**
     * Passes the page position straight to the leader board fragment when one is attached;
     * otherwise it does nothing.
     */
    public void updateLeaderBoardPage(int position) {
        LeaderBoardFragment leaderBoardFragment = AppNavigator.getLeaderBoardFragment(this);
        if (leaderBoardFragment != null)
            leaderBoardFragment.updatePage(position);
    }

    public void markLeaderBoardPending() {
        leaderBoardPending = true;
    }

    /**
     * Selects tab 0 and makes sure all three social containers are hidden.
     */
    public void showHomeTab() {
        selectTab(0);
        feedsLayout.setVisibility(View.INVISIBLE);
        leaderBoardLayout.setVisibility(View.INVISIBLE);
        profileLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Called on logout before the session user is cleared: drops what belonged to that user.
     */
    public void onLogout() {
        // Dropping the pending post means a later uploadPendingPhoto has nothing of the old user
        // to add.
        AppSession.pendingPost = null;
        hideFeedBadge();
    }

    /**
     * The feed shows follow and edit buttons by login state, so it is reloaded.
     */
    public void updateLoginState() {
        refreshFeedFragment();
    }

    /**
     * Removes the screens that show the signed-out user: the profile and the notifications.
     */
    public void clearUserViews() {
        // The profile fragment is removed in its own transaction. The notification fragment is
        // dismissed only while it is added.
        ProfileFragment profileFragment = AppNavigator.getProfileFragment(this);
        if (profileFragment != null)
            getSupportFragmentManager().beginTransaction().remove(profileFragment).commit();
        if (notificationFragment != null && notificationFragment.isAdded())
            notificationFragment.dismiss();
    }

    /**
     * Back to the home tab with the social tabs hidden.
     */
    public void resetSocialTabs() {
        showHomeTab();
    }

    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    public void showNavigationBar() {
        navigationBar.setVisibility(View.VISIBLE);
    }

    public void hideNavigationBar() {
        navigationBar.setVisibility(View.GONE);
    }

    /**
     * Thumbnail items of status 1 (not downloaded) are ignored after the selection is reset.
     * thumbnailsAreFrames decides whether the pack fills the frame or the sticker field.
     */
    @Override
    public void onPackSelected(StickerItem item, int position) {
        resetSelection();
        if (item.getStatus() == 1)
            return;

        if (thumbnailsAreFrames) {
            selectedFrameType = 2;
            selectedFramePack = item.getName();
        } else
            selectedSticker = item.getName();
        // Starts the editor picker with the selection just set. openEditor reads that selection
        // when the image arrives.
        startPicker(123);
    }


    /**
     * Two separate pickers keep separate imagePath values: one leads to the editor and the other
     * to SaveActivity. onActivityResult also calls this when imagePicker is null.
     */
    public void initImagePickers() {
        imagePicker = new ImagePicker(this);
        imagePicker.setDownloadListener(new ImagePickerCallback());

        instantShareImagePicker = new ImagePicker(this);
        instantShareImagePicker.setDownloadListener(new ImagePicker.DownloadListener() {
            @Override
            public void onDownloaded() {
                Analytics.logEvent(MainActivity.this, "HomeButton", "InstantShareBtn");
                Intent intent = new Intent(MainActivity.this, SaveActivity.class);
                // The instant-share picker keeps its own imagePath, separate from the editor
                // picker. Ads on the save screen are the inverse of UserPrefs.isPremium.
                intent.putExtra("imagePath", instantShareImagePicker.imagePath);
                intent.putExtra("folder", getString(R.string.directory));
                // The hashtag string followed by a space.
                intent.putExtra("twitter_message", getString(R.string.hashtag_twitter) + " " + "");
                intent.putExtra("should_show_ads", !UserPrefs.isPremium(MainActivity.this));
                intent.putExtra("show_inter_ad", true);
                intent.putExtra("orientationImage", orientationImage);

                MainActivity.this.startActivity(intent);
            }
        });
    }


    /**
     * Copies the picked path, size limit, orientation and selection into the editor intent.
     * Sticker extras are added only when a sticker is set, and frame-pack extras only when a pack
     * is set. The frame type is always sent, as -1 when nothing was chosen. Example: a frame-list
     * pack gives selectedPackFrame=name, selectedFrameRes=-1 and selectedFrameType=2. The fields
     * are cleared after startActivityForResult because the intent already holds their values.
     */
    protected void openEditor() {


        // The result is sent as MAX_SIZE. The camera branch of onActivityResult computes the same
        // value to resize the captured file.
        int maxSize = AppUtils.getMaxImageSize(this, 1, 1500f);

        Intent editorIntent = new Intent(getApplicationContext(), FrameEditorActivity.class);

        editorIntent.putExtra("selectedImagePath", imagePicker.imagePath);
        editorIntent.putExtra("isSession", false);

        editorIntent.putExtra("MAX_SIZE", maxSize);
        editorIntent.putExtra("orientationImage", orientationImage);
        if (selectedSticker != null) {
            editorIntent.putExtra("selectedSticker", selectedSticker);
            editorIntent.putExtra("selectedStickerPos", selectedStickerPos);
        }
        if (selectedFramePack != null) {
            editorIntent.putExtra("selectedPackFrame", selectedFramePack);
            editorIntent.putExtra("selectedFrameRes", selectedFramePos);
        }
        editorIntent.putExtra("selectedFrameType", selectedFrameType);

        if (!TextUtils.isEmpty(pendingSource))
            Analytics.logEvent(MainActivity.this, "HomeButton", pendingSource);
        AppUtils.prepareEditor(this);
        // Request code 404. Its result only reloads the interstitial ad.
        startActivityForResult(editorIntent, 404);
        selectedSticker = null;
        selectedFramePos = -1;
        selectedFramePack = null;
        selectedStickerPos = -1;
        selectedFrameType = -1;
        pendingSource = null;

    }

    public void notifyFeedUpdate(String followedId, String followerId, boolean isFollow) {
        FeedFragment feedFragment = AppNavigator.getFeedFragment(this);
        if (feedFragment != null) {
            feedFragment.applyFollowChange(followedId, followerId, isFollow);
        }
    }

    /**
     * When a post is pending, it goes to the top (index 0) of an attached profile. It is then
     * cleared and the feed is refreshed, even when no profile fragment exists.
     */
    public void uploadPendingPhoto() {
        if (AppSession.pendingPost != null) {
            ProfileFragment profileFragment = AppNavigator.getProfileFragment(this);
            if (profileFragment != null)
                profileFragment.addPost(AppSession.pendingPost, 0);
            AppSession.pendingPost = null;
            refreshFeedFragment();
        }

    }

    public void showPermissionPrompt(final PermissionRequest callback) {
        showPermissionDialog(callback);
    }

    /**
     * Routes results by request code. The registration fragment gets a result only when the code
     * matches none of the codes handled here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The handlers below call handleResult on the pickers, so the pickers are rebuilt if they
        // are missing.
        if (imagePicker == null) {
            initImagePickers();
        }
        // Any successful result carrying a data URI, except the camera's (54), updates
        // orientationImage from that URI's path. An IOException is only logged, and the previous
        // orientation is kept.
        if (resultCode == RESULT_OK && requestCode != 54 && data != null && data.getData() != null) {
            String imagePath = UriHelper.getPath(this, data.getData());
            try {

                orientationImage = AppUtils.getImageOrientation(imagePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        SocialRegisterFragment socialRegisterFragment = AppNavigator.getSocialRegisterFragment(this);
        if (requestCode == 123) {
            if (resultCode == RESULT_OK)
                imagePicker.handleResult(data);
        } else if (requestCode == 1905) {
            if (resultCode == RESULT_OK)
                instantShareImagePicker.handleResult(data);
        } else if (requestCode == 54) {
            if (resultCode == RESULT_OK) {
                // With EXTRA_OUTPUT the capture writes to the file openCamera chose. The same
                // tmppic209.jpg path is rebuilt here the same way, by Android version, instead of
                // being read from data.
                pendingSource = "CameraBtn";
                File finalIage = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    finalIage = AppUtils.createImageFile("tmppic209.jpg", this, "", "");

                } else {
                    finalIage = new File(Environment.getExternalStorageDirectory(), "tmppic209.jpg");

                }
                Uri uri = AppUtils.getFileUri(this, finalIage, true);
                try {
                    orientationImage = AppUtils.getImageOrientation(finalIage.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                }


                // The editor opens only when ImageResizer returns a non-null result for the
                // captured file at the editor's size limit.
                imagePicker.imagePath = uri.getPath();
                if (imagePicker.imagePath != null)
                    if (ImageResizer.resize(new File(imagePicker.imagePath), AppUtils.getMaxImageSize(this, 1, 1500f)) != null)
                        onMediaReady();

            }
        } else if (requestCode == 2911) {
            // Result of the sticker shop. A non-empty "is_use_sticker" pack name becomes the
            // sticker selection and starts the editor picker.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String packName = data.getStringExtra("is_use_sticker");
                    if (packName != null && !packName.equals("")) {
                        resetSelection();
                        selectedSticker = packName;
                        startPicker(123);
                    }

                }
            }
        } else if (requestCode == 3011) {
            // Result of the frame shop. It reads the same extra but stores the name as a type 2
            // frame pack.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String packName = data.getStringExtra("is_use_sticker");
                    if (packName != null && !packName.equals("")) {
                        resetSelection();
                        selectedFrameType = 2;
                        selectedFramePack = packName;
                        startPicker(123);
                    }
                }
            }
        } else if (requestCode == 404) {
            // Runs for any result code once the editor returns.
            AdHelper.reloadInterstitial(this, null);
        } else if (socialRegisterFragment != null) {
            socialRegisterFragment.onActivityResult(requestCode, resultCode, data);

        }
    }

    @Override
    public void onBackPressed() {
        ThumbnailPreviewFragment fragment = AppNavigator.getThumbnailPreviewFragment(this);
        PanelFragment panelFragment = AppNavigator.getPanelFragment(this);
        ProfileFragment profileFragment = AppNavigator.getProfileFragment(this);
        FeedFragment feedFragment = AppNavigator.getFeedFragment(this);
        SocialRegisterFragment socialRegisterFragment = AppNavigator.getSocialRegisterFragment(this);
        ImageEditorFragment imageEditorFragment = AppNavigator.getImageEditorFragment(this);
        LeaderBoardFragment leaderBoardFragment = AppNavigator.getLeaderBoardFragment(this);
        ToolFragment toolFragment = AppNavigator.getToolFragment(this);
        InfoFragment infoFragment = AppNavigator.getInfoFragment(this);
        HelpFragment helpFragment = AppNavigator.getHelpFragment(this);

        // Checks run in priority order: editor, thumbnail preview, panel, then the social tabs,
        // registration, notifications, and tool, info and help screens. The first fragment that
        // reports isVisible() consumes the press. Reordering changes which overlay closes first.
        if (imageEditorFragment != null && imageEditorFragment.isVisible()) {
            imageEditorFragment.handleBackPress();
        } else if (fragment != null && fragment.isVisible())
            fragment.dismissPreview();
        else if (panelFragment != null && panelFragment.isVisible())
            panelFragment.handleBackPress();
        else if (profileFragment != null && profileFragment.isVisible() && profileLayout.getVisibility() == View.VISIBLE)
            profileFragment.handleBackPress();
        else if (feedFragment != null && feedFragment.isVisible() && feedsLayout.getVisibility() == View.VISIBLE)
            feedFragment.handleBackPress();
        else if (leaderBoardFragment != null && leaderBoardFragment.isVisible() && leaderBoardLayout.getVisibility() == View.VISIBLE)
            leaderBoardFragment.handleBackPress();
        else if (socialRegisterFragment != null && socialRegisterFragment.isVisible()) {
            // Closing registration also returns the bar to the home tab.
            socialRegisterFragment.dismiss();
            showHomeTab();
        } else if (notificationFragment != null && notificationFragment.isVisible())
            notificationFragment.dismiss();
        else if (toolFragment != null && toolFragment.isVisible())
            toolFragment.handleBackPress();
        else if (infoFragment != null && infoFragment.isVisible())
            infoFragment.handleBackPress();
        else if (helpFragment != null && helpFragment.isVisible())
            helpFragment.handleBackPress();
        else if (backPressed) {
            finish();
        } else {
            backPressed = true;
            Toast.makeText(this, R.string.save_image_lib_press_back, Toast.LENGTH_SHORT).show();
            backHandler = new Handler();
            backHandler.postDelayed(new Runnable() {

                public void run() {
                    backPressed = false;
                }
            }, 2000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the ads and lists below are loaded.
        ServerConfig.setBaseUrl("https://config.example/ads/");
        inflateLayout();
        accessGate = new StartupGate();
        socialShimmer = (ShimmerFrameLayout) findViewById(R.id.sfl_main_social_container);
        // While loadState is 0, the lists and ads wait for the ACTION_PROCESS_RESPONSE broadcast,
        // which StatusReceiver handles. Any other value builds them now.
        if (ProcessState.loadState == 0) {
            IntentFilter intentFilter = new IntentFilter(MainApplication.ACTION_PROCESS_RESPONSE);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            statusReceiver = new StatusReceiver();
            registerReceiver(statusReceiver, intentFilter);
        } else {
            setupStickerAndFrameLists();

            loadNativeAds();
            loadSponsoredBanner();
        }

        // Built before any button can start a picker.
        initImagePickers();

        progressView = findViewById(R.id.rlt_dialog_progress);

        feedBadge = findViewById(R.id.vie_home_feed_badge);
        navigationBar = findViewById(R.id.fml_main_navigation_bar);
        rootView = findViewById(R.id.rlt_main_root);
        // The snackbar is prepared once and shown by userListener. Its action stores the
        // notification fragment that onBackPressed and clearUserViews check.
        if (rootView != null) {
            snackbar = Snackbar.make(rootView, "You have new notifications", 5000);
            snackbar.setAction("OK", view -> notificationFragment = AppNavigator.showNotificationFragment(MainActivity.this,
                    R.id.fml_main_notification_fragment, R.id.fml_main_register_fragment, true));
            snackbar.setActionTextColor(Color.WHITE);
            snackbar.getView().
                    setBackgroundColor(ContextCompat.getColor(this, R.color.color_main));

        }
        // Notifications that reach the stored user while the app runs show the badge and the
        // snackbar.
        userListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                com.fennolor.art.studio.social.model.User user = snapshot.getValue(com.fennolor.art.studio.social.model.User.class);
                // Skips empty snapshots, a signed-out session and snapshots for another user id.
                if (user == null || AppSession.currentUser == null || !user.userId.equals(AppSession.currentUser.userId))
                    return;
                // Sizes are compared before the stored list is replaced. Example: 3 stored and 5
                // incoming shows the badge and snackbar; 5 stored and 3 incoming just replaces the
                // list quietly.
                boolean more = user.notificationsList.size() > AppSession.currentUser.notificationsList.size();
                AppSession.currentUser.notificationsList = user.notificationsList;
                if (more && snackbar != null) {
                    feedBadge.setVisibility(View.VISIBLE);
                    snackbar.show();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        if (AppSession.currentUser != null)
            attachUserListener();

        AppUtils.setupTitle(this, (TextView) findViewById(R.id.txt_main_title));
        // Returns whether the meme was shown; this call only advances the launch counter and shows
        // the meme when due.
        showMakeMemeIfNeeded();
        View imb_main_rate = findViewById(R.id.imb_main_rate);
        imb_main_rate.setOnClickListener(v -> {
            AppUtils.openRatePage(MainActivity.this);
            Analytics.logEvent(MainActivity.this, "HomeButton", "RateBtn");
        });


        View shop = findViewById(R.id.imb_main_shop);
        shop.setOnClickListener(v -> openShop(false, true));
        View fb_btn = findViewById(R.id.imb_main_fb_page);
        if (fb_btn != null)
            fb_btn.setOnClickListener(v -> {
                openFacebookPage();
                Analytics.logEvent(MainActivity.this, "HomeButton", "FbBtn");
            });


        // The premium purchase button is hidden whatever the user's status.
        View buy_premium = findViewById(R.id.imb_main_buy_premium);
        buy_premium.setVisibility(View.GONE);


        // The camera, instant-share and edit buttons are null-checked before wiring. The
        // collection, collage and frame buttons are assumed present in the layout.
        View button;
        button = findViewById(R.id.rlt_main_camera_btn);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request code 54 is handled by the camera branch of onActivityResult.
                    openCamera(54);
                }
            });
        }

        button = findViewById(R.id.rlt_main_collection_btn);
        button.setOnClickListener(r -> MainActivityPermissionsDispatcher.openGalleryWithPermissionCheck(MainActivity.this));

        button = findViewById(R.id.rlt_main_btn_share_intant);
        // Code 1905 routes to instantShareImagePicker, which opens SaveActivity instead of the
        // editor.
        if (button != null)
            button.setOnClickListener(view -> startPicker(1905));

        button = findViewById(R.id.rlt_main_edit_btn);
        if (button != null)
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetSelection();
                    // The edit button sends frame type -2 and the frame button (below) sends -3.
                    // Both reach the editor unchanged as selectedFrameType.
                    selectedFrameType = -2;
                    pendingSource = "EditBtn";
                    startPicker(123);
                }
            });
        button = findViewById(R.id.rlt_main_collage_btn);
        button.setOnClickListener(r -> startCollage(false, false, false));

        button = findViewById(R.id.rlt_main_frame_btn);
        button.setOnClickListener(r -> {
            resetSelection();
            selectedFrameType = -3;
            pendingSource = "FramesBtn";
            startPicker(123);
        });


        RecyclerView favList = (RecyclerView) findViewById(R.id.rcv_main_favorite_list);

        if (favList != null) {
            int padding = (int) getResources().getDimension(R.dimen.padding_main_frame_list);
            ItemAdapter favAdapter = new ItemAdapter(FavoriteCatalog.items, this, R.layout.item_frame_main);
            favAdapter.setEnabledItems(true);
            favAdapter.setOnItemClickListener(new ItemAdapter.ItemClickListener() {
                @Override
                public void onItemClick(StickerItem item, int position) {
                    resetSelection();
                    pendingSource = "OurFavorite";

                    // Three cases. If there are at least as many favorites as catalog items, the
                    // favorite at the tapped position gives the pack and sticker position. If
                    // there is exactly one favorite, its pack is used, and the tapped position is
                    // the sticker position only when usePosition is set. Otherwise the tap picks
                    // frame index position from "_default_frame" with type 0. Example: one catalog
                    // item and one favorite take the first case.
                    if (FavoriteStore.favorites != null && FavoriteStore.favorites.size() >= FavoriteCatalog.items.size()) {
                        selectedSticker = FavoriteStore.favorites.get(position).getPackName();
                        selectedStickerPos = FavoriteStore.favorites.get(position).getStickerPosition();
                        startPicker(123);

                    } else if (FavoriteStore.favorites != null && FavoriteStore.favorites.size() == 1) {
                        selectedSticker = FavoriteStore.favorites.get(0).getPackName();
                        if (FavoriteStore.usePosition) selectedStickerPos = position;
                        startPicker(123);
                    } else {

                        selectedFramePos = position;
                        selectedFrameType = 0;
                        selectedFramePack = "_default_frame";
                        startPicker(123);
                    }

                }
            });
            favList.setLayoutManager(new LinearLayoutManager(MainActivity.this, LinearLayoutManager.HORIZONTAL, false));
            favList.addItemDecoration(new SpaceItemDecoration(padding, SpaceItemDecoration.HORIZONTAL));
            favList.setAdapter(favAdapter);
        }


        // Offline, the sponsored row is hidden, and a looping "no.json" animation plays beside a
        // text message.
        if (!AppUtils.isNetworkAvailable(this)) {

            View view_sponsor = findViewById(R.id.ll_main_sponsored);
            TextView sponsorSmart = (TextView) findViewById(R.id.txt_main_sponsored);
            sponsorSmart.setVisibility(View.GONE);
            view_sponsor.setVisibility(View.GONE);


            LottieAnimationView lar_main_no_internet_connect = (LottieAnimationView) findViewById(R.id.lav_main_no_internet_connect);
            lar_main_no_internet_connect.setVisibility(View.VISIBLE);
            lar_main_no_internet_connect.setAnimation("no.json");
            lar_main_no_internet_connect.loop(true);
            lar_main_no_internet_connect.playAnimation();
            TextView txt_main_no_internet_connect = (TextView) findViewById(R.id.txt_main_no_internet_connect);
            txt_main_no_internet_connect.setVisibility(View.VISIBLE);
        }


        {

            // Runs on every launch. It hides the bottom navigation bar and gives the bottom panel
            // the margin for that layout; setupNavigation still wires the tab buttons afterwards.
            hideNavigationBar();
            LinearLayout ll_main_bottom_panel = (LinearLayout) findViewById(R.id.ll_main_bottom_panel);
            int margin = (int) getResources().getDimension(R.dimen.disable_social_margin_bottom_main);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll_main_bottom_panel.getLayoutParams();

            params.setMargins(0, 0, 0, margin);
            ll_main_bottom_panel.setLayoutParams(params);
        }
        setupNavigation();

        showTutorialIfNeeded();
        // Handled last because openProfile and startPicker rely on accessGate, progressView, the
        // containers and the pickers set up above.
        handleLaunchExtras();
    }

    @Override
    protected void onDestroy() {
        // Only a receiver registered in onCreate is unregistered.
        if (statusReceiver != null)
            unregisterReceiver(statusReceiver);

        if (AppSession.currentUser != null) {
            // Stops observing first, so the save below does not trigger the user listener.
            ProfileRepository.stopObservingUser(AppSession.currentUser.userId, userListener);

            // drop notifications older than the allowed age and save the user if any were removed
            boolean updated = false;
            // Walks backwards so remove(i) never shifts an entry not yet visited. Entries with a
            // dateTime of 0 or less are kept. Others are removed when now minus dateTime exceeds
            // getNotificationMaxAge.
            for (int i = AppSession.currentUser.notificationsList.size() - 1; i >= 0; i--) {
                Notification notification = AppSession.currentUser.notificationsList.get(i);
                if (notification.getDateTime() > 0) {
                    long notificationAge = System.currentTimeMillis() - notification.getDateTime();
                    if (notification != null && notificationAge > AppSession.getNotificationMaxAge()) {
                        AppSession.currentUser.notificationsList.remove(i);
                        updated = true;
                    }

                }
            }
            // Saves only when at least one entry was removed. Both callbacks are empty, so the
            // outcome of the save is ignored.
            if (updated) {
                ProfileRepository.updateUser(AppSession.currentUser, new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                    }
                });
            }


        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets the generated dispatcher call the matching @NeedsPermission method once the
        // permissions are granted.
        MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onPause() {

        // The shimmer is paused only while visible. After an ad loads it is GONE, so onResume does
        // not restart it.
        if (socialShimmer != null && socialShimmer.getVisibility() == View.VISIBLE) {
            {
                socialShimmer.stopShimmer();
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (socialShimmer != null && socialShimmer.getVisibility() == View.VISIBLE) {
            {
                socialShimmer.startShimmer();
            }
        }
    }

    /**
     * Called by StatusReceiver for status 2. It does nothing, and the receiver still loads the
     * banner and ads afterwards.
     */
    private void onSyncFailed() {


    }

    /**
     * The rationale uses the same non-cancellable dialog, so the dispatcher's request is always
     * resolved.
     */
    @OnShowRationale({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void showPermissionRationale(final PermissionRequest callback) {
        showPermissionDialog(callback);
    }

    /**
     * Calls the feed fragment's refreshFeed, unlike refreshFeedFragment, which calls reload.
     */
    public void refreshFeed() {
        FeedFragment feedFragment = AppNavigator.getFeedFragment(this);
        if (feedFragment != null)
            feedFragment.refreshFeed();
    }

    /**
     * Hides the home-screen badge and also the badge inside an attached feed fragment.
     */
    public void hideFeedBadge() {
        feedBadge.setVisibility(View.GONE);
        FeedFragment feedFragment = AppNavigator.getFeedFragment(this);
        if (feedFragment != null)
            feedFragment.setBadgeVisibility(View.GONE);
    }

    /**
     * Empty, so progress reports are ignored here.
     */
    @Override
    public void onProgressChanged(int percentage) {
    }

    /**
     * Empty, so error messages are not shown.
     */
    @Override
    public void onErrorMessage(String message) {
    }


    /**
     * The capture writes to tmppic209.jpg. From Android N on, the file comes from
     * AppUtils.createImageFile and the intent grants read access to the URI; earlier versions use
     * the external storage root. A missing camera app gives a long toast.
     */
    public void openCamera(int code) {
        try {

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File finalIage = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                finalIage = AppUtils.createImageFile("tmppic209.jpg", this, "", "");
            } else
                finalIage = new File(Environment.getExternalStorageDirectory(), "tmppic209.jpg");

            Uri cameraImageFileUri = AppUtils.getFileUri(this, finalIage, false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageFileUri);
            startActivityForResult(intent, code);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), getString(R.string.photo_activity_no_camera), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Connects the editor picker's download callback to onMediaReady, which opens the editor.
     */
    class ImagePickerCallback implements ImagePicker.DownloadListener {

        @Override
        public void onDownloaded() {
            onMediaReady();
        }
    }

    public class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Status 1 builds the pack lists, and status 2 calls onSyncFailed. Any other value,
            // including a missing extra read as -1, builds nothing. The banner and native ads load
            // in every case.
            int result = intent.getIntExtra("status", -1);
            if (result == 1) {
                setupStickerAndFrameLists();
            } else if (result == 2) {
                onSyncFailed();
            }
            loadSponsoredBanner();
            loadNativeAds();
        }
    }
}
