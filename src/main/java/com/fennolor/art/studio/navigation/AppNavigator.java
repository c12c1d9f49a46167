/*
 * Opens the app's screens by adding fragments to a container of the activity. Each show method
 * builds the fragment, configures it through setters and passes it to the private show. show
 * removes any fragment that already holds the tag and adds the new one in the same transaction.
 * The get and find methods call find, which looks up a tag and checks the fragment's type. The
 * fragment returned by a show method is not attached yet when the method returns, because the
 * commit only schedules the transaction.
 */
package com.fennolor.art.studio.navigation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.fennolor.art.studio.MainApplication;
import com.fennolor.art.studio.collage.ImageEditorFragment;
import com.fennolor.art.studio.filter.HelpFragment;
import com.fennolor.art.studio.filter.InfoFragment;
import com.fennolor.art.studio.filter.PanelFragment;
import com.fennolor.art.studio.filter.ThumbnailPreviewFragment;
import com.fennolor.art.studio.fragment.CreatePostFragment;
import com.fennolor.art.studio.fragment.FeedFragment;
import com.fennolor.art.studio.fragment.FullscreenImageFragment;
import com.fennolor.art.studio.fragment.LeaderBoardFragment;
import com.fennolor.art.studio.fragment.MemeChooserFragment;
import com.fennolor.art.studio.fragment.NotificationFragment;
import com.fennolor.art.studio.fragment.ProfileEditFragment;
import com.fennolor.art.studio.fragment.ProfileFragment;
import com.fennolor.art.studio.fragment.SocialRegisterFragment;
import com.fennolor.art.studio.fragment.ToolFragment;
import com.fennolor.art.studio.fragment.UserListFragment;
import com.fennolor.art.studio.social.model.Post;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.sticker.StickerItem;

import java.util.List;

/**
 * Opens the app's screens as fragments in a container of the activity and finds them again: each
 * screen has one tag: a show method adds the screen under it and a get or find method looks
 * it up by it.
 */
public class AppNavigator {
    /**
     * These are package-private tag names. A screen opened under one of them can later be found by
     * the matching get or find method.
     */
    static final String TAG_MEME = "meme_fragment";
    static final String TAG_REGISTER = "register_fragment";
    static final String TAG_FEED = "feed_fragment";
    static final String TAG_PROFILE = "profile_fragment";
    static final String TAG_THUMBNAILS = "thumbnail_fragment";
    static final String TAG_LEADER_BOARD = "leader_board_fragment";
    static final String TAG_IMAGE_EDITOR = "image_editor_fragment";
    static final String TAG_PANEL = "panel_fragment";
    static final String TAG_TOOL = "tool_fragment";
    static final String TAG_INFO = "info_fragment";
    static final String TAG_HELP = "help_fragment";
    static final String TAG_NOTIFICATION = "notification_fragment";
    static final String TAG_CREATE_POST = "create_post_fragment";
    static final String TAG_USER_PROFILE = "user_profile_fragment";
    static final String TAG_FULLSCREEN_IMAGE = "fullscreen_image_fragment";
    static final String TAG_PROFILE_EDIT = "profile_edit_fragment";
    static final String TAG_USER_LIST = "user_list_fragment";
    static final String TAG_POST_DETAIL = "post_detail_fragment";

    private static <T extends Fragment> T find(FragmentActivity activity, String tag, Class<T> type) {
        // Both a null activity and a fragment of another type give null rather than an exception.
        if (activity == null)
            return null;
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return type.isInstance(fragment) ? type.cast(fragment) : null;
    }

    /** Adds fragment under tag, in place of a fragment that had the tag before. */
    private static void show(FragmentActivity activity, int containerId, Fragment fragment, String tag, boolean animated) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        if (animated)
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        // The old fragment is looked up in the whole manager, so it can be removed even if it sits
        // in another container.
        Fragment old = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (old != null)
            transaction.remove(old);
        // This is an add, not a replace, so other fragments in the container stay beneath the new
        // screen.
        transaction.add(containerId, fragment, tag);
        // Commits even after the activity has saved its state, without throwing, at the risk that
        // the change is not restored later.
        transaction.commitAllowingStateLoss();
    }

    public static MemeChooserFragment showMemeFragment(FragmentActivity activity, int containerId) {
        MemeChooserFragment fragment = new MemeChooserFragment();
        // The cast requires the activity's application to be a MainApplication.
        fragment.setMemes(((MainApplication) activity.getApplication()).memeData);
        fragment.setMemeMode(true);
        show(activity, containerId, fragment, TAG_MEME, true);
        return fragment;
    }

    public static SocialRegisterFragment showRegisterFragment(FragmentActivity activity,
                                                              SocialRegisterFragment.LoginCallback callback, int containerId) {
        SocialRegisterFragment fragment = new SocialRegisterFragment();
        fragment.setLoginCallback(callback);
        show(activity, containerId, fragment, TAG_REGISTER, true);
        return fragment;
    }

    public static SocialRegisterFragment getSocialRegisterFragment(FragmentActivity activity) {
        return find(activity, TAG_REGISTER, SocialRegisterFragment.class);
    }

    /**
     * The profile of user in containerId; the screens it opens (lists, editing, posts) go into
     * subContainerId.
     */
    public static ProfileFragment showProfileFragment(FragmentActivity activity, User user, int containerId,
                                                      int subContainerId, boolean embedded, boolean hideBackButton) {
        ProfileFragment fragment = new ProfileFragment();
        // user must not be null, since its userId is read here.
        fragment.setUser(user, user.userId);
        fragment.setContainerId(subContainerId);
        // The sub-container id is also passed on as the source type.
        fragment.setSourceType(subContainerId);
        fragment.setEmbedded(embedded);
        fragment.setHideBackButton(hideBackButton);
        show(activity, containerId, fragment, TAG_PROFILE, false);
        return fragment;
    }

    public static ProfileFragment getProfileFragment(FragmentActivity activity) {
        return find(activity, TAG_PROFILE, ProfileFragment.class);
    }

    /**
     * The main feed in containerId; posts, comments and profiles it opens go into subContainerId.
     * posts null: the feed loads them itself.
     */
    public static FeedFragment showFeeds(FragmentActivity activity, int containerId, int subContainerId,
                                         boolean canPost, boolean embedded, List<Post> posts, int viewType,
                                         int sourceType, String title, FeedFragment.PostDetailListener listener) {
        // Creates the feed with neutral arguments; the setters that follow give it its real
        // settings.
        FeedFragment fragment = FeedFragment.newInstance(null, false, 0);
        // When posts is null, the feed is left to load its own posts.
        if (posts != null)
            fragment.setPosts(posts);
        fragment.setContainerId(subContainerId);
        fragment.setCanPost(canPost);
        fragment.setEmbedded(embedded);
        fragment.setViewType(viewType);
        fragment.setSourceType(sourceType);
        fragment.setTitle(title);
        fragment.setPostDetailListener(listener);
        show(activity, containerId, fragment, TAG_FEED, false);
        return fragment;
    }

    public static FeedFragment getFeedFragment(FragmentActivity activity) {
        return find(activity, TAG_FEED, FeedFragment.class);
    }

    public static LeaderBoardFragment showLeaderBoard(FragmentActivity activity, int containerId, int subContainerId) {
        LeaderBoardFragment fragment = new LeaderBoardFragment();
        fragment.setContainerId(subContainerId);
        show(activity, containerId, fragment, TAG_LEADER_BOARD, false);
        return fragment;
    }

    public static LeaderBoardFragment getLeaderBoardFragment(FragmentActivity activity) {
        return find(activity, TAG_LEADER_BOARD, LeaderBoardFragment.class);
    }

    public static NotificationFragment showNotificationFragment(FragmentActivity activity, int containerId,
                                                                int subContainerId, boolean animated) {
        NotificationFragment fragment = new NotificationFragment();
        // Passes the sub-container id to NotificationFragment.setContainerId.
        fragment.setContainerId(subContainerId);
        show(activity, containerId, fragment, TAG_NOTIFICATION, animated);
        return fragment;
    }

    /** The pack browser starting at the pack at selectedIndex of packs. */
    public static ThumbnailPreviewFragment showThumbnails(FragmentActivity activity, int containerId,
                                                          List<StickerItem> packs, int selectedIndex, boolean isFrame) {
        // Builds the fragment with the start index and the frame flag, and then hands it the
        // packs.
        ThumbnailPreviewFragment fragment = ThumbnailPreviewFragment.newInstance(selectedIndex, isFrame);
        fragment.setStickers(packs);
        show(activity, containerId, fragment, TAG_THUMBNAILS, true);
        return fragment;
    }

    public static ThumbnailPreviewFragment getThumbnailPreviewFragment(FragmentActivity activity) {
        return find(activity, TAG_THUMBNAILS, ThumbnailPreviewFragment.class);
    }

    public static ImageEditorFragment showImageEditor(FragmentActivity activity, int containerId, boolean animated) {
        ImageEditorFragment fragment = new ImageEditorFragment();
        show(activity, containerId, fragment, TAG_IMAGE_EDITOR, animated);
        return fragment;
    }

    public static ImageEditorFragment getImageEditorFragment(FragmentActivity activity) {
        return find(activity, TAG_IMAGE_EDITOR, ImageEditorFragment.class);
    }

    /** The collection of saved images. */
    public static PanelFragment showGallery(FragmentActivity activity, int containerId, boolean animated) {
        PanelFragment fragment = new PanelFragment();
        show(activity, containerId, fragment, TAG_PANEL, animated);
        return fragment;
    }

    public static PanelFragment getPanelFragment(FragmentActivity activity) {
        return find(activity, TAG_PANEL, PanelFragment.class);
    }

    public static ToolFragment getToolFragment(FragmentActivity activity) {
        return find(activity, TAG_TOOL, ToolFragment.class);
    }

    public static InfoFragment getInfoFragment(FragmentActivity activity) {
        return find(activity, TAG_INFO, InfoFragment.class);
    }

    public static HelpFragment getHelpFragment(FragmentActivity activity) {
        return find(activity, TAG_HELP, HelpFragment.class);
    }

    public static CreatePostFragment findCreatePostFragment(FragmentActivity activity) {
        return find(activity, TAG_CREATE_POST, CreatePostFragment.class);
    }

    /**
     * Another user's profile (user, or the one stored under userId) in containerId, over the screen
     * that opened it; the screens it opens go into subContainerId and its back button goes to
     * backListener. The caller's title and allowEdit have nothing to apply to on a profile.
     */
    public static ProfileFragment openProfile(FragmentActivity activity, User user, String userId, int containerId,
                                              int subContainerId, String title, boolean embedded,
                                              boolean allowEdit, ProfileFragment.BackListener backListener) {
        ProfileFragment fragment = new ProfileFragment();
        // Unlike showProfileFragment, user may be null here as long as userId is given.
        fragment.setUser(user, userId);
        fragment.setContainerId(subContainerId);
        fragment.setSourceType(subContainerId);
        fragment.setEmbedded(embedded);
        fragment.setBackListener(backListener);
        // Uses its own tag, so it sits above a profile shown under TAG_PROFILE instead of
        // replacing it.
        show(activity, containerId, fragment, TAG_USER_PROFILE, false);
        return fragment;
    }

    /** Shows the image at imageUrl full screen, zoomable. */
    public static void openImageViewer(FragmentActivity activity, int containerId, String imageUrl) {
        FullscreenImageFragment fragment = new FullscreenImageFragment();
        // Returns nothing; findFullscreenFragment finds the viewer afterwards.
        fragment.setImageUrl(imageUrl);
        show(activity, containerId, fragment, TAG_FULLSCREEN_IMAGE, true);
    }

    public static FullscreenImageFragment findFullscreenFragment(FragmentActivity activity) {
        return find(activity, TAG_FULLSCREEN_IMAGE, FullscreenImageFragment.class);
    }

    /** The users with the given ids (followers or following). */
    public static UserListFragment openUserList(FragmentActivity activity, int containerId, int subContainerId,
                                                List<String> userIds, String title, boolean embedded) {
        // The ids, title and embedded flag go to newInstance, which copies the id list.
        UserListFragment fragment = UserListFragment.newInstance(userIds, title, embedded);
        show(activity, containerId, fragment, TAG_USER_LIST, true);
        return fragment;
    }

    public static void openProfileEdit(FragmentActivity activity, int containerId,
                                       ProfileEditFragment.ProfileEditListener listener) {
        // The same containerId is given to the fragment and used as its host container.
        ProfileEditFragment fragment = ProfileEditFragment.newInstance(containerId);
        fragment.setListener(listener);
        show(activity, containerId, fragment, TAG_PROFILE_EDIT, true);
    }

    public static ProfileEditFragment findProfileEditFragment(FragmentActivity activity) {
        return find(activity, TAG_PROFILE_EDIT, ProfileEditFragment.class);
    }

    /** A feed made by its caller (e.g. one post of a profile) in containerId. */
    public static void showFeedFragment(FragmentActivity activity, int containerId, FeedFragment fragment) {
        // Uses TAG_POST_DETAIL rather than TAG_FEED, so a feed made by the caller never removes
        // the main feed.
        show(activity, containerId, fragment, TAG_POST_DETAIL, true);
    }
}
