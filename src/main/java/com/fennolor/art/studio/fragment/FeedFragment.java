/*
 * Shows posts in a RecyclerView through PostFeedAdapter, in one of two modes chosen by
 * newInstance: the main feed, which reload fetches from FeedRepository, or post detail, whose list
 * the caller passes through setPosts before the view is created. showPosts filters the list into
 * posts and rebuilds items, the adapter's rows, which may start with a row of config hash tags. In
 * feed mode, showNextPage then adds PAGE_SIZE posts at a time as the user scrolls to the bottom.
 * As the adapter's listener, the fragment handles likes, follows, comments, edits and hash tag
 * taps, and it sets changed so that a PostDetailListener learns of edits on close. The screens it
 * opens are kept in fields so handleBackPress can close them in turn.
 */
package com.fennolor.art.studio.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cas.flower.photo.frames.photo.editor.R;

import com.fennolor.art.studio.activity.MainActivity;
import com.fennolor.art.studio.navigation.AppNavigator;
import com.fennolor.art.studio.social.feed.PostFeedAdapter;
import com.fennolor.art.studio.social.model.HashTagCategory;
import com.fennolor.art.studio.social.model.Post;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.social.ui.FeedRepository;
import com.fennolor.art.studio.social.ui.FollowRepository;
import com.fennolor.art.studio.social.ui.LoadingOverlay;
import com.fennolor.art.studio.social.ui.PostQueryService;
import com.fennolor.art.studio.social.ui.ProfileRepository;
import com.fennolor.art.studio.timeformat.AppSession;
import com.volokh.danylo.hash_tag_helper.HashTagHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The social feed: all posts newest first, a page at a time, or (post detail) the posts handed
 * in by a profile, starting at the tapped one. Tapping a hash tag shows the posts carrying it.
 */
public class FeedFragment extends Fragment implements PostFeedAdapter.Listener {
    /**
     * Posts added per page: 25 posts arrive as pages of 10, 10 and 5.
     */
    private static final int PAGE_SIZE = 10;

    public interface PostDetailListener {
        void onPostChanged(boolean changed);

        void onPostListChanged(List<Post> postList);
    }

    private String userId;
    private boolean postDetail;
    private int startPosition;
    /**
     * Set from outside by setPosts before the view exists, then replaced by showPosts with the
     * filtered list of the current mode or tag.
     */
    private List<Post> posts;
    /**
     * Adapter rows: an optional List<String> of hash tags first, then Post objects; this is the
     * list the adapter was built with, so any change here needs a notify.
     */
    private final List<Object> items = new ArrayList<>();
    /**
     * How many of posts have been added to items; showNextPage continues from here.
     */
    private int shownPosts;
    /**
     * Non-null while the feed shows the posts of one tag; reload queries by it and handleBackPress
     * clears it.
     */
    private String hashTag;
    /**
     * Set by a like, a caption edit or a delete, and reported to the PostDetailListener when the
     * detail closes.
     */
    private boolean changed;

    /**
     * Container view into which the screens opened from the feed are placed: comments, profile,
     * notifications, image viewer and sign-in.
     */
    private int containerId;
    private boolean canPost;
    private int viewType;
    private int sourceType;
    private boolean showComments;
    private boolean embedded;
    private boolean showCloseButton;
    private String title;
    private PostDetailListener postDetailListener;

    private PostFeedAdapter adapter;
    private RecyclerView recyclerView;
    private TextView titleView;
    private TextView emptyView;
    private View badgeView;
    /**
     * Kept so that setBadgeVisibility can run before the view exists; onCreateView applies the
     * stored value.
     */
    private int badgeVisibility = View.GONE;
    private LoadingOverlay loadingOverlay;
    /**
     * Screens the feed opened, checked by handleBackPress to decide what back closes.
     */
    private CommentFragment commentFragment;
    private ProfileFragment profileFragment;
    private NotificationFragment notificationFragment;

    /** userId: whose posts these are (null for the main feed); position: the post shown first. */
    public static FeedFragment newInstance(String userId, boolean postDetail, int position) {
        FeedFragment fragment = new FeedFragment();
        fragment.userId = userId;
        fragment.postDetail = postDetail;
        fragment.startPosition = position;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feed, container, false);
        titleView = rootView.findViewById(R.id.txt_feed_title);
        emptyView = rootView.findViewById(R.id.txt_feed_empty);
        badgeView = rootView.findViewById(R.id.vie_feed_badge);
        // Badge and title may have been set before the view existed, so the stored values are
        // applied here.
        badgeView.setVisibility(badgeVisibility);
        titleView.setText(title);
        View closeButton = rootView.findViewById(R.id.btn_feed_close);
        closeButton.setVisibility(showCloseButton ? View.VISIBLE : View.GONE);
        closeButton.setOnClickListener(v -> onBackPressed());
        View notificationButton = rootView.findViewById(R.id.btn_feed_notification);
        // Post detail has no notifications button.
        notificationButton.setVisibility(postDetail ? View.GONE : View.VISIBLE);
        notificationButton.setOnClickListener(v -> showNotifications());

        recyclerView = rootView.findViewById(R.id.rcv_feed);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new PostFeedAdapter(items, getContext());
        adapter.setEditable(true);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Fires when the last adapter row comes into view; showNextPage returns at once
                // when nothing is left, so repeated scroll events add nothing.
                if (layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                    // not while the list is being laid out
                    view.post(FeedFragment.this::showNextPage);
                }
            }
        });

        loadingOverlay = new LoadingOverlay();
        loadingOverlay.attach(getContext(), (ViewGroup) rootView, -1);
        // Posts given by setPosts are shown without a load, and otherwise the feed is fetched.
        if (posts != null) {
            showPosts(posts);
            // By now posts is the filtered list, so startPosition counts posts that have an
            // author; the row is found with indexOf because a tag row may come before the posts,
            // and 0 needs no scroll.
            if (startPosition > 0 && startPosition < posts.size()) {
                layoutManager.scrollToPositionWithOffset(items.indexOf(posts.get(startPosition)), 0);
            }
        } else {
            reload();
        }
        return rootView;
    }

    /** Reads the posts again (those with the chosen hash tag, if one is chosen). */
    public void reload() {
        // Does nothing before onCreateView, since the adapter and the overlay do not exist yet.
        if (adapter == null) return;
        loadingOverlay.show();
        PostQueryService.PostsCallback callback = postList -> {
            // An answer that arrives after the fragment left its activity is ignored; a null list
            // hides the overlay but keeps the rows already shown.
            if (!isAdded()) return;
            loadingOverlay.hide();
            if (postList != null) showPosts(postList);
        };
        if (hashTag != null) {
            FeedRepository.loadByHashTag(hashTag, callback);
        } else {
            FeedRepository.loadFeed(callback);
        }
    }

    /** Binds the shown rows again, e.g. after the signed-in user changed. */
    public void refreshFeed() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    public void setBadgeVisibility(int visibility) {
        badgeVisibility = visibility;
        if (badgeView != null) badgeView.setVisibility(visibility);
    }

    /** A follow (isFollow) or unfollow of the user followedId by followerId made elsewhere. */
    public void applyFollowChange(String followedId, String followerId, boolean isFollow) {
        // Only the list held here is updated, and posts are matched by author id because each post
        // carries its own author object.
        if (posts == null) return;
        for (Post post : posts) {
            if (post.author == null || !followedId.equals(post.author.userId)) continue;
            // Removing before adding leaves one entry for a repeated follow instead of two.
            post.author.followerList.remove(followerId);
            if (isFollow) post.author.followerList.add(followerId);
        }
        refreshFeed();
    }

    /**
     * Back closes the screen the feed opened (full-screen image, comments, profile,
     * notifications), else goes from a hash tag's posts to the whole feed; returns whether the
     * press was used.
     */
    public boolean handleBackPress() {
        FullscreenImageFragment fullscreen = AppNavigator.findFullscreenFragment(getActivity());
        // The full-screen viewer is found through AppNavigator, because onPostClick does not keep
        // it in a field.
        if (fullscreen != null && fullscreen.isVisible()) return fullscreen.closeFullscreen();
        if (commentFragment != null && commentFragment.isVisible()) {
            // the comment count changed when a comment was posted or deleted
            if (commentFragment.handleBack()) refreshFeed();
            return true;
        }
        if (profileFragment != null && profileFragment.isVisible()) {
            profileFragment.handleBackPress();
            return true;
        }
        if (notificationFragment != null && notificationFragment.isVisible()) {
            notificationFragment.dismiss();
            return true;
        }
        // On the whole feed the press is not used here, so the host can handle it.
        if (hashTag == null) return false;
        hashTag = null;
        // Puts the feed's own title back in place of #tag.
        titleView.setText(title);
        reload();
        return true;
    }

    /** Closes the post detail, telling its listener whether a post was changed. */
    public void onBackPressed() {
        // With a listener, closing is left to the listener; without one the fragment removes
        // itself if it is still attached.
        if (postDetailListener != null) {
            postDetailListener.onPostChanged(changed);
        } else if (isAdded()) {
            getParentFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    private void showPosts(List<Post> postList) {
        // A new list is built, so filtering leaves the caller's list untouched.
        posts = new ArrayList<>();
        for (Post post : postList) {
            // a post whose author is gone is not shown
            if (post != null && post.author != null) posts.add(post);
        }
        items.clear();
        shownPosts = 0;
        // The tag row appears only on the main feed, not in post detail or in one tag's results.
        List<String> tags = postDetail || hashTag != null ? null : configHashTags();
        if (tags != null && !tags.isEmpty()) items.add(tags);
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        // The empty message follows the filtered list, so a feed whose posts all lack an author
        // counts as empty.
        emptyView.setVisibility(posts.isEmpty() ? View.VISIBLE : View.GONE);
        if (postDetail) {
            // Post detail shows every post at once and never pages.
            items.addAll(posts);
            shownPosts = posts.size();
            adapter.notifyDataSetChanged();
        } else {
            showNextPage();
        }
    }

    /** Adds the next page of posts; the loading footer shows while more are left. */
    private void showNextPage() {
        // Nothing is added in detail mode, before a load, or once every post is shown.
        if (posts == null || postDetail || shownPosts >= posts.size()) return;
        // From shownPosts 20 of 25, end is 25 and five posts are added.
        int end = Math.min(posts.size(), shownPosts + PAGE_SIZE);
        items.addAll(posts.subList(shownPosts, end));
        shownPosts = end;
        adapter.setShowFooter(true);
        adapter.notifyDataSetChanged();
        // Once the last post is in, the adapter is told the feed has ended.
        if (shownPosts >= posts.size()) {
            adapter.showEndOfFeed();
        }
    }

    /** The tags of the categories the config offers (type 0 is hidden). */
    private static List<String> configHashTags() {
        // No config yet means no tag row.
        if (AppSession.config == null) return null;
        List<String> tags = new ArrayList<>();
        for (HashTagCategory category : AppSession.config.hashTagCategory) {
            // Tags of type-0 categories are left out, and a tag found in two categories is added
            // twice.
            if (category.type != 0) tags.addAll(category.hashTagList);
        }
        return tags;
    }

    private void showNotifications() {
        // Opening the notifications clears the unread badge.
        setBadgeVisibility(View.GONE);
        notificationFragment = AppNavigator.showNotificationFragment(getActivity(), containerId, containerId, true);
    }

    private void showHashTag(String tag) {
        // The tag is stored before reload so that reload queries by it; the title shows it with a
        // leading #.
        hashTag = tag;
        titleView.setText("#" + tag);
        reload();
    }

    /** Signing in first; the feed is shown again for the new user. */
    private void showLogin() {
        // After a successful sign-in only the feed is reloaded; the like or follow that asked for
        // sign-in is not repeated, and a failure does nothing.
        AppNavigator.showRegisterFragment(getActivity(), new SocialRegisterFragment.LoginCallback() {
            @Override
            public void onSuccess() {
                reload();
            }

            @Override
            public void onFailure() {
            }
        }, containerId);
    }

    @Override
    public void onPostClick(Post post, int position) {
        AppNavigator.openImageViewer(getActivity(), containerId, post.imagePath);
    }

    @Override
    public void onAuthorClick(Post post, int position) {
        // The close callback reads profileFragment when it runs, so it removes the profile opened
        // last from this fragment's parent manager.
        profileFragment = AppNavigator.openProfile(getActivity(), post.author, post.author.userId, containerId,
                containerId, title, embedded, false, () -> getParentFragmentManager().beginTransaction()
                        .remove(profileFragment).commit());
    }

    @Override
    public void onLikeClick(Post post, int position) {
        User user = AppSession.currentUser;
        // Without a signed-in user the tap leads to sign-in instead of a like.
        if (user == null) {
            showLogin();
            return;
        }
        FeedRepository.toggleLike(post, user);
        changed = true;
        // The row is redrawn right after the toggle call, without waiting for an answer.
        adapter.notifyItemChanged(position);
    }

    @Override
    public void onLikesCountClick(Post post, int position) {
        // Loads the users in post.likedList and lists their display names in a dialog whose rows
        // do nothing when tapped.
        FeedRepository.loadUsers(post.likedList, users -> {
            if (!isAdded() || users == null) return;
            String[] names = new String[users.size()];
            for (int i = 0; i < names.length; i++) names[i] = users.get(i).getDisplayName();
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.feed_likes)
                    .setItems(names, null)
                    .show();
        });
    }

    @Override
    public void onCommentClick(Post post, int position) {
        // The comment screen is added over the feed in containerId and kept in a field for back
        // handling.
        commentFragment = CommentFragment.newInstance();
        commentFragment.setPost(post, AppSession.currentUser, viewType);
        commentFragment.setAllowEdit(true);
        commentFragment.setContainerId(containerId);
        commentFragment.setSubContainerId(containerId);
        getParentFragmentManager().beginTransaction().add(containerId, commentFragment).commit();
    }

    @Override
    public void onFollowClick(final Post post, int position) {
        final User user = AppSession.currentUser;
        if (user == null) {
            showLogin();
            return;
        }
        if (post.author == null) return;
        // Redraws the rows once the request answers, whatever isSuccess is.
        FollowRepository.FollowCallback callback = isSuccess -> refreshFeed();
        // The direction comes from the current state: follow when the user does not follow the
        // author yet, otherwise unfollow.
        boolean follow = !post.author.isFollowedByUser(user.userId);
        if (follow) {
            ProfileRepository.followUser(post.author, user, callback);
        } else {
            ProfileRepository.unfollowUser(post.author, user, callback);
        }
        // other posts of the author carry their own copy of the author
        applyFollowChange(post.author.userId, user.userId, follow);
        // the leader board shows the new follower counts on its next visit
        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).markLeaderBoardPending();
    }

    /** Edits the caption of one's own post, or deletes the post. */
    @Override
    public void onEditClick(View v, final Post post, int position, List<String> hashTags) {
        // The edit box highlights hash tags while typing, and on save the caption is sent together
        // with every tag found in it.
        final EditText captionText = new EditText(getActivity());
        final HashTagHelper tagHelper = HashTagHelper.Creator.create(
                ContextCompat.getColor(requireContext(), R.color.hash_tag_highlight), null);
        tagHelper.handle(captionText);
        captionText.setText(post.caption);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.feed_edit_post)
                .setView(captionText)
                .setPositiveButton(R.string.feed_save, (dialog, which) -> {
                    FeedRepository.updateCaption(post, captionText.getText().toString(),
                            tagHelper.getAllHashTags());
                    changed = true;
                    // Redraws the edited post's row, found by looking the post up in items.
                    adapter.notifyItemChanged(items.indexOf(post));
                })
                .setNeutralButton(R.string.feed_delete, (dialog, which) -> confirmDelete(post))
                .setNegativeButton(R.string.negative_dialog_button, null)
                .show();
    }

    private void confirmDelete(final Post post) {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.feed_delete_post)
                .setPositiveButton(R.string.feed_delete, (dialog, which) -> {
                    FeedRepository.deletePost(post, AppSession.currentUser);
                    // The row index is taken before the post leaves posts, and shownPosts drops by
                    // one so paging goes on from the right post; the row is removed only when the
                    // post was in items.
                    int index = items.indexOf(post);
                    posts.remove(post);
                    shownPosts--;
                    if (index >= 0) adapter.removeItem(index);
                    changed = true;
                    // The detail's listener receives the shortened list.
                    if (postDetailListener != null) postDetailListener.onPostListChanged(posts);
                })
                .setNegativeButton(R.string.negative_dialog_button, null)
                .show();
    }

    @Override
    public void onHashTagClick(String hashTag) {
        showHashTag(hashTag);
    }

    @Override
    public void onHahaClick(List<String> hashTag, Post post, int position) {
        // haha mode is not turned on for this feed
    }

    @Override
    public void onHashTagSelected(String hashTag) {
        showHashTag(hashTag);
    }

    @Override
    public void onPostUnavailable(Post post, int position) {
        // posts without an author are left out when the list is shown
    }

    /**
     * Has to be called before the view is created for these posts to be shown instead of a feed
     * load.
     */
    public void setPosts(List<Post> posts) {
        this.posts = posts;
    }

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    public void setCanPost(boolean canPost) {
        this.canPost = canPost;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setShowComments(boolean showComments) {
        this.showComments = showComments;
    }

    public void setPostDetailListener(PostDetailListener postDetailListener) {
        this.postDetailListener = postDetailListener;
    }

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    public void setShowCloseButton(boolean showCloseButton) {
        this.showCloseButton = showCloseButton;
    }

    public void setTitle(String title) {
        this.title = title;
        // Before the view exists the title is only stored, and onCreateView applies it.
        if (titleView != null) titleView.setText(title);
    }
}
