/*
 * Shows a screen for writing a social post about one local image. It previews the image, loads the
 * user's avatar, and offers hashtag categories taken from the shared session config. Tapping a
 * category swaps the suggested tags, and tapping a tag appends it to the caption. Share uploads
 * the image, the caption and the highlighted hashtags through PostQueryService. While that request
 * is running, the submitting flag blocks the back action. On success the post is stored in
 * AppSession, the fragment removes itself, and the listener is told.
 */
package com.fennolor.art.studio.fragment;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cas.flower.photo.frames.photo.editor.R;
import com.fennolor.art.studio.social.feed.HashTagCategoryAdapter;
import com.fennolor.art.studio.social.feed.HashTagTextAdapter;
import com.fennolor.art.studio.community.analytics.Analytics;
import com.fennolor.art.studio.social.ui.LoadingOverlay;
import com.fennolor.art.studio.social.ui.PostQueryService;
import com.fennolor.art.studio.community.helper.SocialUtils;
import com.fennolor.art.studio.timeformat.AppSession;
import com.fennolor.art.studio.social.model.HashTagCategory;
import com.fennolor.art.studio.social.model.Post;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.util.AppUtils;
import com.fennolor.art.studio.util.DialogHelper;
import com.fennolor.art.studio.widget.SpaceItemDecoration;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.volokh.danylo.hash_tag_helper.HashTagHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for both adapters, so tag and category taps arrive back in this
 * fragment.
 */
public class CreatePostFragment extends Fragment implements HashTagTextAdapter.OnHashTagClickListener,
        HashTagCategoryAdapter.OnCategoryClickListener {

    /**
     * Assigned in onCreateView; the share callbacks, discardChanges and dismissSelf all use it, so
     * none of them may run before the view is created.
     */
    private androidx.fragment.app.FragmentActivity hostActivity;
    private TextView contentText;
    private LoadingOverlay loadingHelper;
    private ScrollView scrollContainer;

    private HashTagHelper hashTagHighlighter;
    private OnPostSavedListener postListener;
    private HashTagTextAdapter hashTagAdapter;
    private HashTagCategoryAdapter categoryAdapter;

    /**
     * True from the moment createPost is called until either callback runs; discardChanges ignores
     * the back button while it is set.
     */
    private boolean submitting;

    /**
     * The three keys are read back in onCreateView. An empty logEvent skips the share analytics, and an
     * empty message leaves the caption blank.
     */
    public static CreatePostFragment newInstance(String imagePath, String logEvent, String mesage) {
        Bundle args = new Bundle();
        args.putString("PostImagePath", imagePath);
        args.putString("PostLogEvent", logEvent);
        args.putString("PostMessage", mesage);
        CreatePostFragment fragment = new CreatePostFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setPostListener(OnPostSavedListener postListener) {
        this.postListener = postListener;
    }

    /**
     * Reads the three arguments written by newInstance, builds the preview, the category row and
     * the tag row, and wires the back and share buttons. The category setup has to run first,
     * because its return value chooses which tags are shown at the start.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_social_dialog_post, container, false);
        hostActivity = getActivity();
        String imagePath = getArguments().getString("PostImagePath");
        String logEvent = getArguments().getString("PostLogEvent");
        final String mesage = getArguments().getString("PostMessage");
        // If the file does not exist, the preview is left empty, but the share click still passes
        // the same File to checkPostFile.
        final File imageFile = new File(imagePath);
        ImageView postImage = (ImageView) rootView.findViewById(R.id.imv_post_social_preview);
        // Picks the loader for the preview and is also sent to checkPostFile and createPost.
        final boolean isGif = SocialUtils.isGif(imagePath);
        if (imageFile.exists()) {
            if (isGif) {
                // Load the GIF with Glide
                com.bumptech.glide.RequestBuilder<Bitmap> builder = com.bumptech.glide.Glide.with(this)
                        .asBitmap();
                builder.load(Uri.fromFile(imageFile));
                builder.into(postImage);
            } else {
                // BitmapFactory.decodeFile returns null when it cannot decode, and that leaves the
                // ImageView blank.
                postImage.setImageBitmap(BitmapFactory.decodeFile(imagePath));
            }
        }
        loadAvatar(rootView);
        loadingHelper = new LoadingOverlay();
        // The overlay is attached to this fragment's root, so show and hide only cover this
        // screen.
        loadingHelper.attach(hostActivity, (ViewGroup) rootView,
                androidx.core.content.ContextCompat.getColor(hostActivity, R.color.loading_background));

        rootView.findViewById(R.id.menu_back)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppUtils.hideKeyboard(hostActivity);
                        discardChanges();
                    }
                });

        scrollContainer = (ScrollView) rootView.findViewById(R.id.scv_create_post_container);
        // This is an index into the full config list, not into the filtered list. For config types
        // [0, 2, 1] it is 1, and entry 1's tags are loaded.
        int selectPosition = setupCategoryList(rootView);
        setupHashTagList(rootView, selectPosition);
        final LinearLayout hashTagPanel = (LinearLayout) rootView.findViewById(R.id.ll_create_post_hash_tag_panel);
        // Runs once after the first layout pass, when the panel has a measured height, and then
        // removes itself. The removal method was renamed in API 16, so both names are handled.
        hashTagPanel.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    hashTagPanel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    hashTagPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                int panelHeight = hashTagPanel.getMeasuredHeight();
                // For example, a 120 px panel and a 24 px dimen give the scroll view 144 px of
                // bottom padding.
                int bottomPadding = panelHeight + (int) getResources()
                        .getDimension(R.dimen.create_pos_gradient_hash_tag);
                scrollContainer.setPadding(0, 0, 0, bottomPadding);
            }
        });
        // Setup text highlighter
        contentText = (TextView) rootView.findViewById(R.id.edt_post_dialog_content);
        // The highlighter gets the highlight colour and no click listener. It is attached before
        // the preset message is set, and its getAllHashTags later supplies the tags for the post.
        hashTagHighlighter = HashTagHelper.Creator
                .create(getResources().getColor(R.color.hash_tag_highlight), null);
        // Register the TextView
        hashTagHighlighter.handle(contentText);
        if (!TextUtils.isEmpty(mesage)) {
            contentText.setText(mesage);
        }
        rootView.findViewById(R.id.txt_create_post_share)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // When checkPostFile returns false, the click does nothing else: no
                        // overlay, no request and no analytics.
                        boolean uriPermit = AppUtils.checkPostFile(imageFile, hostActivity, isGif);
                        if (uriPermit) {
                            loadingHelper.show();
                            AppUtils.hideKeyboard(hostActivity);
                            String content = contentText.getText().toString();
                            List<String> newHashTags = SocialUtils.toHashTagList(hashTagHighlighter.getAllHashTags());
                            // Set before the request starts, so a back press made during the
                            // upload is ignored.
                            submitting = true;
                            PostQueryService.createPost(imageFile, AppSession.currentUser, content, newHashTags, isGif,
                                    new PostQueryService.PostCallback() {

                                        @Override
                                        public void onSuccess(final Post post) {
                                            submitting = false;
                                            // The created post is kept in the shared session for
                                            // other screens to read.
                                            AppSession.pendingPost = post;
                                            try {
                                                // The overlay is hidden only when both checks pass.
                                                // An IllegalStateException from getString or the toast is
                                                // swallowed so that dismissal and the listener still
                                                // run.
                                                if (getActivity() != null && CreatePostFragment.this.isAdded()) {
                                                    loadingHelper.hide();
                                                }
                                                Toast.makeText(hostActivity, getString(R.string.post_feed_success), Toast.LENGTH_LONG).show();
                                            } catch (IllegalStateException e) {
                                            }
                                            // Runs even when the fragment is no longer added; it
                                            // relies only on hostActivity, which stays set.
                                            dismissSelf();
                                            if (postListener != null) {
                                                postListener.onPostCreated(AppSession.currentUser);
                                            }
                                        }

                                        @Override
                                        public void onFailure() {
                                            submitting = false;
                                            // A failure leaves the screen open, so the user can
                                            // try again.
                                            if (getActivity() != null && CreatePostFragment.this.isAdded()) {
                                                Toast.makeText(hostActivity, getString(R.string.connect_internet_problem),
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                                loadingHelper.hide();
                                            }
                                        }

                                    });
                            // These events are logged when the request is sent, not when it
                            // finishes, so they are recorded even if the upload fails.
                            if (!TextUtils.isEmpty(logEvent)) {
                                Analytics.logEvent(hostActivity, "PostSocial", logEvent);
                            }
                            // Compares the preset message from the arguments, not what the user
                            // typed. Only an exact "#troll" or "#meme" counts.
                            if (!(TextUtils.isEmpty(mesage)) && (mesage.equals("#troll") || mesage.equals("#meme"))) {
                                Analytics.logFeatureUsage(hostActivity, false, false, true);
                            }
                        }

                    }
                });
        return rootView;
    }

    /**
     * Uses AppSession.currentUser, which must be non-null. The same drawable serves as placeholder
     * and error image, and fit() scales the download to the view's size.
     */
    private void loadAvatar(View rootView) {
        // Load avatar
        ImageView avatarImv = (ImageView) rootView.findViewById(R.id.civ_create_post_avatar);

        RequestCreator requestCreator = Picasso.with(hostActivity)
                .load(AppSession.currentUser.avatarUrl);
        requestCreator.placeholder(R.drawable.ic_avatar_user_2);
        requestCreator.error(R.drawable.ic_avatar_user_2);
        requestCreator.fit();
        requestCreator.into(avatarImv);
    }

    /**
     * Shows the categories whose type is not 0 and marks the first of them selected. It returns
     * that category's index in the full config list, or -1 when there is no config or no
     * category to show. The copied list holds the same objects, so the selected flags change the shared
     * config. Type-0 entries keep whatever flag they had.
     */
    private int setupCategoryList(View rootView) {
        RecyclerView categoryList = (RecyclerView) rootView.findViewById(R.id.rcv_create_post_category_list);
        int selectedPosition = -1;
        // A missing or empty config hides the row, and selectedPosition stays -1.
        if (AppSession.config == null || AppSession.config.hashTagCategory.size() <= 0) {
            // Hide category list
            categoryList.setVisibility(View.GONE);
        } else {
            List<HashTagCategory> fullCategories = new ArrayList<>(AppSession.config.hashTagCategory);
            List<HashTagCategory> displayedCategories = new ArrayList<>();
            // Worked example: for types [0, 3, 3], entry 0 is skipped, entry 1 is selected, entry
            // 2 is deselected, and 1 is returned.
            for (int i = 0; i < fullCategories.size(); i++) {
                HashTagCategory category = fullCategories.get(i);
                if (category.type == 0) {
                    continue;
                }
                displayedCategories.add(category);
                if (selectedPosition == -1) {
                    category.setSelected(true);
                    selectedPosition = i;
                } else {
                    category.setSelected(false);
                }
            }
            categoryList.setLayoutManager(new LinearLayoutManager(hostActivity, LinearLayoutManager.HORIZONTAL, false));
            categoryAdapter = new HashTagCategoryAdapter(hostActivity);
            categoryAdapter.setItems(displayedCategories);
            categoryAdapter.setListener(this);
            categoryList.setAdapter(categoryAdapter);
            int itemSpacing = (int) getResources().getDimension(R.dimen.sticker_gllery_grid_item_layout_padding);
            categoryList.addItemDecoration(new SpaceItemDecoration(itemSpacing, SpaceItemDecoration.HORIZONTAL));
        }
        return selectedPosition;
    }

    /**
     * The initial tags come from categoryPosition, which is an index into the full config list as
     * returned by setupCategoryList; -1 (no category shown) hides the list.
     */
    private void setupHashTagList(View rootView, int categoryPosition) {
        RecyclerView hashTagList = (RecyclerView) rootView.findViewById(R.id.rcv_create_post_hash_tag_list);
        // A -1 position from setupCategoryList hides this list, and hashTagAdapter then stays
        // null.
        if (AppSession.config == null || AppSession.config.hashTagCategory.size() <= 0 || categoryPosition < 0) {
            // Hide hashTagList
            hashTagList.setVisibility(View.GONE);
        } else {
            hashTagList.setLayoutManager(new LinearLayoutManager(hostActivity, LinearLayoutManager.HORIZONTAL, false));
            hashTagAdapter = new HashTagTextAdapter(R.layout.item_feed_hash_tag_text);
            // The position indexes the full config list, matching what setupCategoryList returned.
            hashTagAdapter.setItems(AppSession.config.hashTagCategory.get(categoryPosition).hashTagList);
            hashTagAdapter.setOnHashTagClickListener(this);
            hashTagList.setAdapter(hashTagAdapter);
        }
    }

    @Override
    public void onHashTagClick(String hashTag) {
        if (contentText != null) {
            // Prepends a space and a '#': tapping "art" on the caption "Hi" gives "Hi #art".
            // Tapping the same tag again appends it again.
            contentText.append(" #" + hashTag);
        }
    }

    // === Category === //
    @Override
    public void onCategorySelected(HashTagCategory category, int index) {
        int position = findCategoryIndex(category.name);
        if (position >= 0) {
            showHashTags(position);
        }
        categoryAdapter.setSelectedPosition(index);
    }

    /**
     * Linear search by name. The first match wins, and -1 means no config or no match.
     */
    private int findCategoryIndex(String name) {
        if (AppSession.config != null && AppSession.config.hashTagCategory != null) {
            for (int i = 0; i < AppSession.config.hashTagCategory.size(); i++) {
                if (AppSession.config.hashTagCategory.get(i).name.equals(name)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void showHashTags(int position) {
        // hashTagAdapter is null when the tag list was hidden, and then a category tap only moves
        // the selection.
        if (AppSession.config != null && AppSession.config.hashTagCategory != null && hashTagAdapter != null) {
            hashTagAdapter.setItems(AppSession.config.hashTagCategory.get(position).hashTagList);
            hashTagAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing while a post is submitting. Otherwise it asks for confirmation, and only the
     * positive button removes the fragment.
     */
    public void discardChanges() {
        if (submitting) {
            return;
        }
        DialogHelper.showConfirmDialog(hostActivity, null, getString(R.string.discard_unsave_change),
                getString(R.string.discard), true, true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismissSelf();
                    }
                });
    }

    /**
     * Relies on hostActivity, which onCreateView assigns.
     */
    private void dismissSelf() {
        // Removal is an ordinary commit, so it is queued on the activity's fragment manager rather
        // than run at once.
        FragmentTransaction ft = hostActivity.getSupportFragmentManager().beginTransaction();
        ft.remove(this);
        ft.commit();
    }

    /**
     * After a successful post, it receives AppSession.currentUser.
     */
    public interface OnPostSavedListener {
        void onPostCreated(User user);
    }


}
