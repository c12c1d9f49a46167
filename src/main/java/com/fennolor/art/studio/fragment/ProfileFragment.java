/*
 * Shows a user's profile: avatar and name, follower, following and post counts, a three-column
 * grid of the user's posts, and controls that differ between the session user's own profile and
 * someone else's. The host sets the user or user id and display options through the setters before
 * the view is created. onCreateView then binds at once, or observes the user record and binds on
 * each snapshot. Binding loads the posts and wires the clicks that open child screens, follow or
 * unfollow, log out, edit the profile, or pick an image for a new post. Picking an image passes
 * through a storage permission check, a gallery chooser, onActivityResult and ImagePicker before
 * the create-post screen opens. handleBackPress routes back presses to whichever child screen is
 * visible.
 */
package com.fennolor.art.studio.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cas.flower.photo.frames.photo.editor.R;

import com.fennolor.art.studio.activity.MainActivity;
import com.fennolor.art.studio.util.AppUtils;
import com.fennolor.art.studio.social.feed.PostGridAdapter;
import com.fennolor.art.studio.community.analytics.Analytics;
import com.fennolor.art.studio.social.ui.FollowRepository;
import com.fennolor.art.studio.social.ui.LoadingOverlay;
import com.fennolor.art.studio.social.ui.PostQueryService;
import com.fennolor.art.studio.social.ui.ProfileRepository;
import com.fennolor.art.studio.timeformat.AppSession;
import com.fennolor.art.studio.navigation.AppNavigator;
import com.fennolor.art.studio.navigation.picker.ImagePicker;
import com.fennolor.art.studio.social.model.Post;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.social.widget.WrapContentGridLayoutManager;
import com.fennolor.art.studio.widget.GridSpacingDecoration;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The PermissionsDispatcher annotation generates ProfileFragmentPermissionsDispatcher, which the
 * image-pick click and onRequestPermissionsResult call into.
 */
@RuntimePermissions
public class ProfileFragment extends Fragment implements PostGridAdapter.OnPostClickListener {
    /**
     * The profile being shown. It stays null until a snapshot arrives when only an id was given.
     * Observed snapshots, a saved new post, and a changed post detail on one's own profile can
     * each replace it.
     */
    private User user;
    /**
     * Used both to start observing the user record and to stop observing it in onDestroy.
     */
    private String userId;
    /**
     * Set once a post detail reports a change. handleBackPress returns it so the host can tell
     * whether anything changed.
     */
    private boolean hasChanged;
    /**
     * When true, the root padding is dropped and the flag is passed on to the user list and post
     * detail screens.
     */
    private boolean embedded;
    private boolean hideBackButton;
    /**
     * Container id handed to AppNavigator for every child screen this fragment opens.
     */
    private int containerId;
    private int sourceType;
    /**
     * Cleared when a follow or unfollow request starts and set again in its callback, so taps made
     * while a request is pending are ignored.
     */
    private boolean followEnabled = true;
    private FragmentActivity activity;
    private PostQueryService postService;
    private ImagePicker postCreator;
    private RecyclerView postRecyclerView;
    private LoadingOverlay loadingIndicator;
    private ImageView avatarImage;
    private ImageView settingsButton;
    private TextView userNameText;
    private TextView followerCountText;
    private TextView followingCountText;
    private TextView postCountText;
    private TextView followerNameText;
    private TextView followingNameText;
    private TextView postedNameText;
    private TextView navigationText;
    private TextView noPostsText;
    private View navigationLayout;
    private PostGridAdapter postAdapter;
    private Button followButton;
    private View followerLayout;
    private View followingLayout;
    /**
     * Kept so handleBackPress can send back presses to the post detail screen while it is visible.
     */
    private FeedFragment postDetailFragment;
    /**
     * Kept so handleBackPress can send back presses to the follower or following list while it is
     * visible.
     */
    private UserListFragment followListFragment;
    private List<Post> posts;
    private BackListener backListener;
    /**
     * Held so onDestroy can detach the same listener that onCreateView registered.
     */
    private ValueEventListener userListener;
    /**
     * Runs after the login flow opened by the follow button succeeds. It switches the buttons to
     * match the newly signed-in user and refreshes the host's leaderboard and feed.
     */
    private SocialRegisterFragment.LoginCallback loginCallback = new SocialRegisterFragment.LoginCallback() {
        @Override
        public void onSuccess() {
            updateActionButtons();
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).refreshLeaderBoard();
                ((MainActivity) activity).refreshFeedFragment();
            }
        }

        @Override
        public void onFailure() {

        }
    };

    /**
     * Picks one of two loads. If the stored id list and the post count disagree, it loads by ids
     * and then writes the repaired count and id set back. Otherwise it loads by user. Example: 3
     * ids but postCount 5 takes the by-ids path.
     */
    private void loadPosts() {
        // Each load starts from a fresh list, and each result replaces what the list holds, so a
        // reload, even one started while another is pending, replaces the grid rather than
        // appending to it. posts stays null until the first load.
        posts = new ArrayList<>();
        // The grid is hidden while loading. updateEmptyState shows either the grid or the no-posts
        // text once results arrive.
        loadingIndicator.show();
        postRecyclerView.setVisibility(View.INVISIBLE);
        if(user.postIdList.size() != user.postCount) {
            // This path reuses the lazily created service from getPostService, while the by-user
            // path below builds a new one.
            getPostService().loadPostsByIds(user, new PostQueryService.PostsCallback() {
                @Override
                public void onPostsLoaded(List<Post> postList) {
                    // The callback can arrive after the view is gone. It returns before touching
                    // any view when isAdded() is false.
                    if (!isAdded()) return;
                    loadingIndicator.hide();
                    if (postList != null) {
                        Collections.sort(postList, new Comparator<Post>() {
                            @Override
                            public int compare(Post o1, Post o2) {
                                // The inner expression gives -1 when o1 is newer, and the *-1
                                // flips it, so the list ends up oldest first. Example: dateTimes
                                // 10 and 20 give inner 1, negated to -1, so 10 sorts before 20.
                                return (o1.dateTime > o2.dateTime ? -1 : (o1.dateTime < o2.dateTime ? 1 : 0)) * -1;
                            }
                        });

                        posts.clear();
                        posts.addAll(postList);
                        postAdapter.updateList(posts);
                        // The loaded size becomes the stored count. Example: postCount 5 with 4
                        // posts loaded stores and shows 4.
                        if(user.postCount != posts.size()) {
                            user.postCount = posts.size();
                            ProfileRepository.updatePostCount(user.userId, user.postCount);
                            updateCounts();
                        }

                        // Every loaded post id is mapped to TRUE and written as the user's post id
                        // set. With no posts, nothing is written.
                        if(posts.size() >0 ){
                            Map<String, Object> postUpdates = new HashMap<>();
                            for(Post post : posts) {
                                postUpdates.put(post.postId, Boolean.TRUE);
                            }
                            ProfileRepository.updatePostIds(user.userId, postUpdates);
                        }
                    }
                    updateEmptyState();
                }
            });
            Analytics.logEvent(activity, "Profile-OldLoadList");
        } else {
            // Unlike the by-ids path, this one never rewrites the stored count or ids.
            new PostQueryService().loadPostsByUser(user, new PostQueryService.PostsCallback() {
                @Override
                public void onPostsLoaded(List<Post> postList) {
                    if (!isAdded()) return;
                    loadingIndicator.hide();
                    if(postList != null) {
                        Collections.sort(postList, new Comparator<Post>() {
                            @Override
                            public int compare(Post o1, Post o2) {
                                return (o1.dateTime > o2.dateTime ? -1 : (o1.dateTime < o2.dateTime ? 1 : 0)) * -1;
                            }
                        });
                        posts.clear();
                        posts.addAll(postList);
                        postAdapter.updateList(posts);
                    } else {
                        // A null result becomes an empty list, so the grid is cleared and the
                        // no-posts text shows.
                        posts = new ArrayList<>();
                        postAdapter.updateList(posts);
                    }

                    updateEmptyState();
                }
            });
        }
    }

    /**
     * Read in onCreateView, so it must be set before the view is created.
     */
    public void setEmbedded(boolean isEmbedded) {
        embedded = isEmbedded;
    }

    /**
     * Read by setupBackButton during onCreateView, so it must be set before the view is created.
     */
    public void setHideBackButton(boolean isHideBackButton) {
        hideBackButton = isHideBackButton;
    }

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    /**
     * With no listener, the back button removes this fragment itself. Logout and handleBackPress
     * also call this listener.
     */
    public void setBackListener(BackListener listener) {
        backListener = listener;
    }

    /**
     * Builds the three-column grid of square cells. Cell width is the screen width minus four
     * gaps, divided by three. Example: 1080 px with a 12 px gap gives (1080 - 48) / 3 = 344 px.
     */
    private void setupRecyclerView() {
        float paddingHorizontal = getResources().getDimension(R.dimen.profile_adapter_item);
        int numberCollumn = 3;
        float width = (getResources().getDisplayMetrics().widthPixels - paddingHorizontal * (numberCollumn + 1)) / numberCollumn;

        // The adapter starts empty. loadPosts fills it through updateList.
        postAdapter = new PostGridAdapter(new ArrayList<Post>(), activity, R.layout.item_profile_social);
        postAdapter.setItemWidth(width);
        postAdapter.setItemHeight(width);
        postAdapter.setOnPostClickListener(this);
        postAdapter.setShowAuthor(true);

        postRecyclerView.setHasFixedSize(true);
        postRecyclerView.addItemDecoration(
                new GridSpacingDecoration(numberCollumn, AppUtils.dpToPx(activity, 2), true));
        postRecyclerView.setLayoutManager(new WrapContentGridLayoutManager(activity, numberCollumn));
        SimpleItemAnimator itemAnimator = new DefaultItemAnimator();
        // Change animations are off, so refreshed items are redrawn in place without a cross-fade.
        itemAnimator.setSupportsChangeAnimations(false);
        postRecyclerView.setItemAnimator(itemAnimator);
        postRecyclerView.setAdapter(postAdapter);
    }

    /**
     * Hides the back button, or wires it to the back listener, falling back to removing this
     * fragment in its own transaction.
     */
    private void setupBackButton(View view) {
        ImageButton imageButton = view.findViewById(R.id.menu_back);
        if (hideBackButton) {
            imageButton.setVisibility(View.GONE);
        } else {
            imageButton.setVisibility(View.VISIBLE);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (backListener != null) {
                        backListener.onBack();
                    } else {
                        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                        transaction.remove(ProfileFragment.this);
                        transaction.commit();
                    }
                }
            });
        }
    }

    /**
     * The picker gets its image in onActivityResult through handleResult, and then opens the
     * create-post screen with that image path. After a save, it keeps any returned user, asks
     * MainActivity to upload the pending photo and refreshes the counts.
     */
    private void setupPostCreator() {
        postCreator = new ImagePicker(activity);
        postCreator.setDownloadListener(new ImagePicker.DownloadListener() {
            @Override
            public void onDownloaded() {
                AppUtils.openCreatePost(activity, postCreator.imagePath, sourceType, sourceType, null, "PostInProfile", new CreatePostFragment.OnPostSavedListener() {
                    @Override
                    public void onPostCreated(User _user) {
                        if (_user != null) {
                            user = _user;
                        }
                        if (activity != null && activity instanceof MainActivity) {
                            ((MainActivity) activity).uploadPendingPhoto();
                        }
                        updateCounts();
                    }
                });
                Analytics.logEvent(activity, "Profile-CreatePost");
            }
        });
    }

    /**
     * Needs a non-null user. The setOnClickListener calls replace any earlier listeners, so
     * repeated binding does not stack click handlers. The handlers read the user field when
     * clicked, so they see the latest snapshot.
     */
    private void bindListeners() {
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user != null && !TextUtils.isEmpty(user.avatarUrl)) {
                    AppNavigator.openImageViewer(activity, containerId, user.avatarUrl);
                    Analytics.logEvent(activity, "Profile-Avatar");
                }
            }
        });
        bindUserInfo();
        loadPosts();
        followerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty follower list makes the tap do nothing.
                if (user.followerList.size() > 0) {
                    followListFragment = AppNavigator.openUserList(activity, containerId, sourceType, user.followerList, null, embedded);
                    Analytics.logEvent(activity, "Profile-Follower");
                }
            }
        });
        followingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user.followingList.size() > 0) {
                    followListFragment = AppNavigator.openUserList(activity, containerId, sourceType, user.followingList, null, embedded);
                    Analytics.logEvent(activity, "Profile-Following");
                }
            }
        });

        // Besides the numbers, this also shows either the follow button or the settings controls
        // through updateActionButtons.
        updateCounts();
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu menu = new PopupMenu(activity, settingsButton);
                MenuInflater menuInflater = menu.getMenuInflater();
                menuInflater.inflate(R.menu.profile_menu, menu.getMenu());
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Logout always signs out of Firebase and clears the session user. Only
                        // inside MainActivity does it also reset the host's views and call the
                        // back listener.
                        if (item.getItemId() == R.id.menu_profile_logout) {
                            FirebaseAuth.getInstance().signOut();
                            if (activity instanceof MainActivity) {
                                MainActivity ac = (MainActivity) activity;
                                ac.onLogout();
                                AppSession.currentUser = null;
                                ac.updateLoginState();
                                ac.clearUserViews();
                                ac.resetSocialTabs();
                                ac.refreshLeaderBoard();
                                if (backListener != null) {
                                    backListener.onBack();
                                }
                            } else {
                                AppSession.currentUser = null;
                            }
                            Analytics.logEvent(activity, "Profile-Logout");
                        } else if (item.getItemId() == R.id.menu_profile_edit) {
                            // On a successful edit, the name and avatar are rebound from the
                            // current user object.
                            AppNavigator.openProfileEdit(activity, containerId, new ProfileEditFragment.ProfileEditListener() {
                                @Override
                                public void onEditFinished(boolean isSuccess) {
                                    if (isSuccess) {
                                        bindUserInfo();

                                        Analytics.logEvent(activity, "Profile-DoneEdit");
                                    }
                                }
                            });
                            Analytics.logEvent(activity, "Profile-Edit");
                        }
                        // The click counts as handled for every menu item, including ones that
                        // match neither branch.
                        return true;
                    }
                });
                menu.show(); // showing popup menu
            }
        });

        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSession.currentUser != null) {
                    if (user != null) {
                        if (followEnabled) {
                            followEnabled = false;
                            // The label switches at once, before the follow or unfollow request
                            // answers. The callbacks only re-enable the button and notify the
                            // host.
                            boolean isFollowing = false;
                            // Whether the session user is in this user's follower list decides
                            // between unfollow and follow.
                            if (user.isFollowedByUser(AppSession.currentUser.userId)) {
                                ProfileRepository.unfollowUser(user, AppSession.currentUser, new FollowRepository.FollowCallback() {
                                    @Override
                                    public void onFollowResult(boolean isSuccess) {
                                        followEnabled = true;
                                        if (activity != null && activity instanceof MainActivity) {
                                            ((MainActivity) activity).notifyFeedUpdate(user.userId, AppSession.currentUser.userId, false);
                                            ((MainActivity) activity).refreshLeaderBoard();
                                        }
                                    }
                                });
                                Analytics.logEvent(activity, "Profile-UnFollowOther");
                            } else {
                                ProfileRepository.followUser(user, AppSession.currentUser, new FollowRepository.FollowCallback() {
                                    @Override
                                    public void onFollowResult(boolean isSuccess) {
                                        followEnabled = true;
                                        if (activity != null && activity instanceof MainActivity) {
                                            ((MainActivity) activity).notifyFeedUpdate(user.userId, AppSession.currentUser.userId, true);
                                            ((MainActivity) activity).refreshLeaderBoard();
                                        }
                                    }
                                });

                                isFollowing = true;
                                Analytics.logEvent(activity, "Profile-FollowOther");
                            }
                            updateFollowButton(isFollowing);
                            updateCounts();
                        }

                    } else {
                        Toast.makeText(activity, "Cannot follow", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Without a session user, the login flow opens instead. loginCallback
                    // then refreshes the buttons once login succeeds.
                    AppNavigator.showRegisterFragment(getActivity(), loginCallback, sourceType);
                }
            }
        });

        navigationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dispatcher checks READ_EXTERNAL_STORAGE, may show the rationale dialog, and
                // then calls pickImage. Request code 2608 is the one onActivityResult matches.
                ProfileFragmentPermissionsDispatcher.pickImageWithPermissionCheck(ProfileFragment.this, 2608);
            }
        });
    }

    /**
     * The dialog cannot be dismissed without choosing. Proceed continues the permission request
     * and cancel abandons it.
     */
    private void showPermissionDialog(final PermissionRequest callback) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton(R.string.positive_dialog_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.proceed();
            }
        });
        builder.setNegativeButton(R.string.negative_dialog_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.cancel();
            }
        });
        builder.setTitle(R.string.permission_education_title);
        builder.setCancelable(false);
        builder.setMessage(R.string.permission_education_message);
        builder.show();
    }

    /**
     * Visibility follows the adapter's item count. A full data-set refresh runs in both branches.
     * Nothing happens before setupRecyclerView has created the adapter.
     */
    private void updateEmptyState() {
        if( postAdapter != null) {
            if(postAdapter.getItemCount() <= 0) {
                noPostsText.setVisibility(View.VISIBLE);
                postRecyclerView.setVisibility(View.INVISIBLE);
            } else {
                postRecyclerView.setVisibility(View.VISIBLE);
                noPostsText.setVisibility(View.GONE);
            }
            postAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Dereferences user.userId, so user must be set. On one's own profile, settings and the
     * new-post control show and follow hides. On anyone else's profile, the labels gain top
     * padding, and the follow text is set only when someone is signed in; otherwise the button
     * keeps its current text.
     */
    private void updateActionButtons() {
        if (AppSession.currentUser != null && AppSession.currentUser.userId.equals(user.userId)) {
            followButton.setVisibility(View.GONE);
            settingsButton.setVisibility(View.VISIBLE);
            navigationLayout.setVisibility(View.VISIBLE);
        } else {
            settingsButton.setVisibility(View.GONE);
            int padding = (int)getResources().getDimension(R.dimen.padding_profile_navigation_text);
            followerNameText.setPadding(0, padding, 0, 0);
            followingNameText.setPadding(0, padding, 0, 0);
            postedNameText.setPadding(0, padding, 0, 0);

            if (AppSession.currentUser != null) {
                if (user.isFollowedByUser(AppSession.currentUser.userId)) {
                    updateFollowButton(true);
                } else {
                    updateFollowButton(false);
                }
            }
            navigationLayout.setVisibility(View.GONE);
            followButton.setVisibility(View.VISIBLE);
        }
    }

    private void updateFollowButton(boolean isFollowing) {
        if (isFollowing) {
            followButton.setText(getResources().getString(R.string.following));
        } else {
            followButton.setText(getResources().getString(R.string.follow));
        }
    }

    /**
     * The avatar is requested only for a non-empty URL. A failed load shows the same drawable as
     * the placeholder, and fit() scales the image to the view's size.
     */
    private void bindUserInfo() {
        userNameText.setText(user.getDisplayName());
        userNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        if (user.avatarUrl != null && !user.avatarUrl.equals("")) {
            RequestCreator picassoBuilder = Picasso.with(getActivity()).load(user.avatarUrl);
            picassoBuilder.placeholder(R.drawable.ic_avatar_user_2);
            picassoBuilder.error(R.drawable.ic_avatar_user_2);
            picassoBuilder.fit();
            picassoBuilder.into(avatarImage);
        }
    }

    /**
     * Inserts into the loaded list at position, so position must be from 0 to the list size or
     * List.add throws. If no load has run yet, posts is null and only the counts refresh. The
     * counts come from user.postCount, which this method does not change.
     */
    public void addPost(Post post, int position) {
        updateCounts();
        if (posts != null) {
            posts.add(position, post);

            updateEmptyState();
        }
    }

    /**
     * Only a successful result for request code 2608 reaches the picker. A cancelled pick is
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2608 && resultCode == Activity.RESULT_OK) {
            postCreator.handleResult(data);
        }
    }

    @OnShowRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
    public void showPermissionRationale(PermissionRequest callback) {
        showPermissionDialog(callback);
    }

    /**
     * Created on first use and reused afterwards.
     */
    public PostQueryService getPostService() {
        if (postService == null) {
            postService = new PostQueryService();
        }
        return postService;
    }

    /**
     * The same hasChanged value is returned whichever branch handled the press. A user list that
     * reports a change through onBackPressed also triggers a recount.
     */
    public boolean handleBackPress() {
        FullscreenImageFragment fullscreenFragment = AppNavigator.findFullscreenFragment(activity);
        ProfileEditFragment profileEditFragment = AppNavigator.findProfileEditFragment(activity);
        SocialRegisterFragment registerFragment = AppNavigator.getSocialRegisterFragment(activity);
        CreatePostFragment createPostFragment = AppNavigator.findCreatePostFragment(activity);
        // Child screens are checked in a fixed priority order, and only the first one for which
        // isVisible() is true gets the back press. The back listener runs only when none of them do.
        if (profileEditFragment != null && profileEditFragment.isVisible()) {
            profileEditFragment.closeDialog();
        } else if (followListFragment != null && followListFragment.isVisible()) {
            if (followListFragment.onBackPressed()) {
                updateCounts();
            }
        } else if (postDetailFragment != null && postDetailFragment.isVisible()) {
            postDetailFragment.onBackPressed();
        } else if (fullscreenFragment != null && fullscreenFragment.isVisible()) {
            fullscreenFragment.closeFullscreen();
        } else if (registerFragment != null && registerFragment.isVisible()) {
            registerFragment.handleBackPress();
        } else if (createPostFragment != null && createPostFragment.isVisible()) {
            createPostFragment.discardChanges();
        } else if (backListener != null) {
            backListener.onBack();
        }
        return hasChanged;
    }

    /**
     * Called by the generated dispatcher once read access is granted. It asks any app for an image
     * through a chooser, and shows a toast when no app can handle it.
     */
    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    public void pickImage(final int requestCode) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        try {
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, getString(R.string.save_image_lib_no_gallery), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * setupRecyclerView must run before any bindListeners call, because loadPosts and
     * updateEmptyState use the adapter it creates. If both user and userId are empty, nothing is
     * bound and the profile stays blank.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_profile, container, false);

        activity = getActivity();
        userNameText = (TextView) root.findViewById(R.id.txt_profile_user_name);
        avatarImage = (ImageView) root.findViewById(R.id.imv_profile_avatar);
        postCountText = (TextView) root.findViewById(R.id.txt_profile_posted);
        postRecyclerView = (RecyclerView) root.findViewById(R.id.rcv_profile_list_post);
        followerCountText = (TextView) root.findViewById(R.id.txt_profile_follower);
        followingCountText = (TextView) root.findViewById(R.id.txt_profile_following);
        settingsButton = (ImageView) root.findViewById(R.id.imb_profile_setting);
        followButton = (Button) root.findViewById(R.id.btn_profile_follow);
        followerLayout = root.findViewById(R.id.ll_profile_follower);
        followingLayout = root.findViewById(R.id.ll_profile_following);
        navigationLayout = root.findViewById(R.id.rlt_profile_btn_navigation);
        navigationText = (TextView) root.findViewById(R.id.txt_profile_btn_navigation);
        followerNameText = (TextView) root.findViewById(R.id.txt_profile_follower_name);
        followingNameText = (TextView) root.findViewById(R.id.txt_profile_following_name);
        postedNameText = (TextView) root.findViewById(R.id.txt_profile_posted_name);
        noPostsText = (TextView) root.findViewById(R.id.txt_profile_no_post);
        RelativeLayout frameLoading = (RelativeLayout) root.findViewById(R.id.rlt_profile_loading);
        loadingIndicator = new LoadingOverlay();
        loadingIndicator.attach(activity, frameLoading, -1);
        // An embedded profile drops the root layout's own padding.
        if (embedded) {
            root.setPadding(0, 0, 0, 0);
        }
        setupBackButton(root);
        setupPostCreator();
        setupRecyclerView();

        if (user == null) {
            if (!TextUtils.isEmpty(userId)) {

                // bindListeners runs again on every snapshot that arrives. Each time it rebinds
                // all listeners and reloads the posts. A failed read shows the connection message
                // and leaves the profile unbound. onDestroy stops the observing.
                ProfileRepository.observeUser(userId, userListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A snapshot with no user value is ignored and leaves the previous binding
                        // in place.
                        if (dataSnapshot != null) {
                            User lastestUser = dataSnapshot.getValue(User.class);
                            if (lastestUser != null) {
                                // The snapshot may arrive after the view is gone. Nothing is bound
                                // when isAdded() is false.
                                if (!isAdded()) return;
                                user = lastestUser;
                                bindListeners();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        if (isAdded()) {
                            Toast.makeText(activity, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

        } else {
            bindListeners();
        }

        return root;
    }

    /**
     * The listener is set only when onCreateView started observing, so a profile given a full user
     * object has nothing to detach.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (userListener != null) {
            ProfileRepository.stopObservingUser(userId, userListener);
        }
    }

    public void setSourceType(int type) {
        sourceType = type;
    }

    /**
     * Pass either a user, which is bound at once, or null plus an id, which is observed. It must
     * be called before onCreateView.
     */
    public void setUser(User _user, String _userId) {
        user = _user;
        userId = _userId;
    }

    /**
     * Needs both the views and user to be set. The empty-string concatenation turns each count
     * into text.
     */
    public void updateCounts() {
        followingCountText.setText("" + user.followingList.size());
        followerCountText.setText("" + user.followerList.size());
        postCountText.setText("" + user.postCount);
        updateActionButtons();
    }

    /**
     * Opens the feed screen at the tapped position, over the same list shown in the grid. Closing
     * it removes that screen. A change on one's own profile adopts the session user, then
     * recounts, reloads, sets hasChanged and refreshes the host's feed.
     */
    @Override
    public void onPostClick(Post post, int position) {
        FeedFragment.PostDetailListener listener = new FeedFragment.PostDetailListener() {
            @Override
            public void onPostChanged(boolean changed) {
                if (postDetailFragment != null) {
                    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                    transaction.remove(postDetailFragment);
                    transaction.commit();
                }
                if (changed) {
                    // Only one's own profile is swapped for the session user object, so counts
                    // shown for other users keep their own data.
                    if (user != null && AppSession.currentUser != null && user.userId.equals(AppSession.currentUser.userId)) {
                        user = AppSession.currentUser;
                    }
                    updateCounts();
                    loadPosts();
                    hasChanged = true;
                    if (activity != null && activity instanceof MainActivity) {
                        ((MainActivity) activity).refreshFeedFragment();
                    }
                }
            }

            @Override
            public void onPostListChanged(List<Post> postList) {

            }


        };
        int viewType = 2;
        postDetailFragment = FeedFragment.newInstance(user.userId, true, position);
        postDetailFragment.setPosts(posts);
        postDetailFragment.setContainerId(containerId);
        postDetailFragment.setCanPost(false);
        postDetailFragment.setViewType(viewType);
        postDetailFragment.setSourceType(sourceType);
        postDetailFragment.setShowComments(true);
        postDetailFragment.setPostDetailListener(listener);
        postDetailFragment.setEmbedded(embedded);
        postDetailFragment.setShowCloseButton(true);
        postDetailFragment.setTitle(user.getDisplayName());
        AppNavigator.showFeedFragment(activity, containerId, postDetailFragment);

        Analytics.logEvent(activity, "Profile-SeePost");


    }

    /**
     * Forwards the result to the generated dispatcher, which calls pickImage on grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ProfileFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Lets the host decide how this profile closes. It is used by the back button, logout and
     * handleBackPress.
     */
    public interface BackListener {
        void onBack();
    }
}
