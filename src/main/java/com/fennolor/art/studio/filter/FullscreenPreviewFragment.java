/*
 * Shows a swipeable full-screen pager over a caller-supplied list of images, opening at a
 * caller-chosen index, with back, delete, share and post-to-feed actions. setImages,
 * setStartPosition and setContainerId must be called before the view is created, because
 * onCreateView reads those fields once to build and position the ImagePagerAdapter. A delete goes
 * through a confirmation dialog, removes the image's MediaStore entry, then drops the item from
 * mImages and refreshes the adapter. Closing first dismisses a visible create-post or register
 * overlay, and removes this fragment only when neither is showing.
 */
package com.fennolor.art.studio.filter;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import cas.flower.photo.frames.photo.editor.R;

import com.fennolor.art.studio.activity.MainActivity;
import com.fennolor.art.studio.adapter.ImagePagerAdapter;
import com.fennolor.art.studio.collection.ImageItem;
import com.fennolor.art.studio.community.analytics.Analytics;
import com.fennolor.art.studio.fragment.CreatePostFragment;
import com.fennolor.art.studio.fragment.SocialRegisterFragment;
import com.fennolor.art.studio.navigation.AppNavigator;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FullscreenPreviewFragment extends Fragment {
    /**
     * Captured in onCreateView and null before it; the post, delete and share callbacks all read
     * it.
     */
    private FragmentActivity mActivity;
    private ArrayList<ImageItem> mImages;
    private ImagePagerAdapter mPagerAdapter;
    private OnCloseListener mCloseListener;

    /**
     * Built once per view; onDeleteClick replaces its positive button on every click so that the
     * button acts on that click's position.
     */
    private AlertDialog.Builder mDeleteDialogBuilder;
    private AlertDialog mDeleteDialog;

    /**
     * Applied once in onCreateView; for example, setStartPosition(3) opens on the fourth image.
     */
    private int mStartPosition;
    /**
     * Passed as both container arguments to AppUtils.openCreatePost; it stays 0 unless
     * setContainerId is called.
     */
    private int mContainerId;

    public static FullscreenPreviewFragment newInstance() {
        return new FullscreenPreviewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fullscreen_preview, container, false);

        mActivity = getActivity();

        mDeleteDialogBuilder = new AlertDialog.Builder(getActivity());
        mDeleteDialogBuilder.setMessage(R.string.delete_image_message);
        // The cancel handler is empty, so the button only closes the dialog and leaves the image
        // in place.
        mDeleteDialogBuilder.setNegativeButton(R.string.collage_lib_header_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final ViewPager viewPager = rootView.findViewById(R.id.vpg_fullscreen_img);

        ImageButton btnBack = rootView.findViewById(R.id.imb_fullscreen_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // The adapter is built from whatever list setImages supplied at this point.
        mPagerAdapter = new ImagePagerAdapter(getActivity(), mImages);
        mPagerAdapter.setItemListener(new ImageActionListener());
        viewPager.setAdapter(mPagerAdapter);
        viewPager.setCurrentItem(mStartPosition);

        ImageButton btnPostFeed = rootView.findViewById(R.id.imb_fullscreen_post_feed);
        btnPostFeed.setVisibility(View.GONE);
        btnPostFeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the page showing at click time rather than mStartPosition, so swiping
                // changes which image gets posted.
                ImageItem imageItem = mPagerAdapter.getImage(viewPager.getCurrentItem());
                // A missing item or path ends the click silently, and the analytics event below is
                // not logged.
                if (imageItem == null || imageItem.getPath() == null)
                    return;

                AppUtils.openCreatePost(
                        mActivity,
                        imageItem.getPath(),
                        mContainerId,
                        mContainerId,
                        null,
                        "PostInFullScreen",
                        new CreatePostFragment.OnPostSavedListener() {
                            @Override
                            public void onPostCreated(User user) {
                                // Only a MainActivity host is asked to upload the pending photo
                                // after a post is created; other hosts get no follow-up.
                                if (mActivity != null && mActivity instanceof MainActivity) {
                                    ((MainActivity) mActivity).uploadPendingPhoto();
                                }
                            }
                        });

                // Logged once the create-post screen is requested, whether or not a post is later
                // saved.
                Analytics.logEvent(mActivity, "Collection-ShareSocial");
            }
        });

        return rootView;
    }

    /**
     * Closes the topmost overlay first: the create-post fragment, then the register fragment, each
     * only when its isVisible() is true. Only when neither applies is this fragment removed and
     * mCloseListener told.
     */
    public void close() {
        SocialRegisterFragment registerFragment = AppNavigator.getSocialRegisterFragment(mActivity);
        CreatePostFragment createPostFragment = AppNavigator.findCreatePostFragment(mActivity);
        if (createPostFragment != null && createPostFragment.isVisible())
            createPostFragment.discardChanges();
        else if (registerFragment != null && registerFragment.isVisible())
            registerFragment.dismiss();
        else {
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state.
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.remove(FullscreenPreviewFragment.this);
            transaction.commitAllowingStateLoss();

            // The listener is told only on this branch, so dismissing an overlay does not count as
            // a close.
            if (mCloseListener != null) {
                mCloseListener.onClose();
            }
        }
    }

    public void setCloseListener(OnCloseListener callback) {
        this.mCloseListener = callback;
    }

    public void setContainerId(int containerId) {
        mContainerId = containerId;
    }

    public void setImages(ArrayList<ImageItem> images) {
        this.mImages = images;
    }

    public void setStartPosition(int position) {
        this.mStartPosition = position;
    }

    /**
     * Receives page actions from the adapter; each position is checked against mImages before use.
     */
    class ImageActionListener implements ImagePagerAdapter.ItemListener {
        @Override
        public void onDeleteClick(View v, final int position) {
            mDeleteDialogBuilder.setPositiveButton(R.string.collage_lib_context_button_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Guards against an index outside the list; for example, position 4 in a list
                    // of 4 items is skipped.
                    if (position >= 0 && position < mImages.size()) {
                        ImageItem imageItem = mImages.get(position);
                        File imageFile = new File(imageItem.getPath());
                        // When the file no longer exists, neither MediaStore nor the list changes,
                        // but the analytics event below is still logged.
                        if (imageFile.exists()) {
                            // delete the file's media store entry
                            deleteFromMediaStore(mActivity.getContentResolver(), imageFile);

                            // Removes by index, then notifies the adapter so the pager redraws
                            // without the item.
                            mImages.remove(position);
                            mPagerAdapter.notifyDataSetChanged();
                        }
                    }

                    Analytics.logEvent(mActivity, "Collection-Delete");
                }
            });

            // A new dialog is created on every click, and the reference in mDeleteDialog is
            // replaced.
            mDeleteDialog = mDeleteDialogBuilder.create();
            mDeleteDialog.show();
        }

        @Override
        public void onShareClick(View v, int position) {
            if (position >= 0 && position < mImages.size()) {
                ImageItem imageItem = mImages.get(position);
                try {
                    Analytics.logEvent(mActivity, "Collection-Share");
                    final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.setType("image/jpeg");
                    // This return comes after Collection-Share is logged, so a null path still
                    // counts as a share event.
                    if (imageItem.getPath() == null)
                        return;

                    // On API 24 (N) and up, the receiving app is granted read access to the URI
                    // placed in EXTRA_STREAM.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, AppUtils.getFileUri(getActivity(), new File(imageItem.getPath()), false));
                    startActivity(Intent.createChooser(shareIntent, "Share"));
                } catch (Exception e) {
                    Toast.makeText(getActivity(), getString(R.string.no_share_intent), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Deletes MediaStore rows whose DATA column equals the file's canonical path; the absolute
     * path is tried as well, but only when the first delete removed nothing and the two paths
     * differ.
     */
    private void deleteFromMediaStore(ContentResolver content, File deletedFile) {
        String canonicalPath;
        try {
            canonicalPath = deletedFile.getCanonicalPath();
        } catch (IOException e) {
            // When the canonical path can't be resolved, both strings are the absolute path, so
            // the second query below is skipped.
            canonicalPath = deletedFile.getAbsolutePath();
        }

        Uri uri = MediaStore.Files.getContentUri("external");
        final int result = content.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", new String[]{canonicalPath});
        // delete returns the number of rows removed; 0 means no row matched the canonical path.
        if (result == 0) {
            final String absolutePath = deletedFile.getAbsolutePath();
            if (!absolutePath.equals(canonicalPath)) {
                content.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", new String[]{absolutePath});
            }
        }
    }

    /**
     * Fired only when close() actually removes this fragment.
     */
    public interface OnCloseListener {
        void onClose();
    }
}
