package com.fennolor.art.studio.navigation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fennolor.art.studio.activity.MainActivity;
import com.fennolor.art.studio.fragment.CreatePostFragment;
import com.fennolor.art.studio.fragment.FeedFragment;
import com.fennolor.art.studio.fragment.FullscreenImageFragment;
import com.fennolor.art.studio.fragment.ProfileEditFragment;
import com.fennolor.art.studio.fragment.ProfileFragment;
import com.fennolor.art.studio.fragment.SocialRegisterFragment;
import com.fennolor.art.studio.fragment.UserListFragment;
import com.fennolor.art.studio.social.model.User;

import java.util.List;

/**
 * Opens the app's screens as fragments in a container of the activity and finds the open ones.
 * Each screen is added under its class name as tag.
 */
public class AppNavigator {

    private static void add(FragmentActivity activity, int containerId, Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction()
                .add(containerId, fragment, fragment.getClass().getSimpleName())
                .commit();
    }

    private static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
        return type.isInstance(fragment) ? type.cast(fragment) : null;
    }

    /**
     * Opens a user's profile (user, or the one stored under userId) in containerId; its back button
     * goes to backListener. registerContainerId is where its sign-in screen opens. The title and
     * allowEdit of the caller have nothing to apply to on a profile.
     */
    public static ProfileFragment openProfile(MainActivity activity, User user, String userId, int containerId,
                                              int registerContainerId, String title, boolean embedded,
                                              boolean allowEdit, ProfileFragment.BackListener backListener) {
        ProfileFragment fragment = new ProfileFragment();
        fragment.setUser(user, userId);
        fragment.setContainerId(containerId);
        fragment.setSourceType(registerContainerId);
        fragment.setEmbedded(embedded);
        fragment.setBackListener(backListener);
        add(activity, containerId, fragment);
        return fragment;
    }

    /** Shows the image at imageUrl full screen, zoomable. */
    public static void openAvatarViewer(FragmentActivity activity, int containerId, String imageUrl) {
        FullscreenImageFragment fragment = new FullscreenImageFragment();
        fragment.setImageUrl(imageUrl);
        add(activity, containerId, fragment);
    }

    public static UserListFragment openUserList(FragmentActivity activity, int containerId, int registerContainerId,
                                                List<String> userIds, String title, boolean embedded) {
        UserListFragment fragment = UserListFragment.newInstance(userIds, title, embedded);
        add(activity, containerId, fragment);
        return fragment;
    }

    public static void openProfileEdit(FragmentActivity activity, int containerId,
                                       ProfileEditFragment.ProfileEditListener listener) {
        ProfileEditFragment fragment = ProfileEditFragment.newInstance(containerId);
        fragment.setListener(listener);
        add(activity, containerId, fragment);
    }

    /** Opens the sign-in screen in containerId; the callback hears how it ended. */
    public static void showRegisterFragment(FragmentActivity activity, SocialRegisterFragment.LoginCallback callback,
                                            int containerId) {
        SocialRegisterFragment fragment = new SocialRegisterFragment();
        fragment.setLoginCallback(callback);
        add(activity, containerId, fragment);
    }

    public static void showFeedFragment(FragmentActivity activity, int containerId, FeedFragment fragment) {
        add(activity, containerId, fragment);
    }

    public static FullscreenImageFragment findFullscreenFragment(FragmentActivity activity) {
        return find(activity, FullscreenImageFragment.class);
    }

    public static ProfileEditFragment findProfileEditFragment(FragmentActivity activity) {
        return find(activity, ProfileEditFragment.class);
    }

    public static SocialRegisterFragment getSocialRegisterFragment(FragmentActivity activity) {
        return find(activity, SocialRegisterFragment.class);
    }

    public static CreatePostFragment findCreatePostFragment(FragmentActivity activity) {
        return find(activity, CreatePostFragment.class);
    }
}
