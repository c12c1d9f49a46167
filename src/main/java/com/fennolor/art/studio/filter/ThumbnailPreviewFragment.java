/*
 * Shows a pager of sticker or frame pack previews with left and right arrows, and downloads or
 * selects a pack when its page is tapped. setStickers must be called before the view is created;
 * the newInstance arguments supply the start page and whether the items are frames. Tapping an
 * item with status 1 starts a download, and locked items for non-premium users go through a reward
 * dialog first. A deferred reward is remembered in selectedItem and selectedPosition and
 * downloaded later by the reward callback set in onCreateView. Items with any other status go to
 * the host's PackSelectionListener.
 */
package com.fennolor.art.studio.filter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import cas.flower.photo.frames.photo.editor.R;

import com.fennolor.art.studio.adapter.ThumbnailAdapter;
import com.fennolor.art.studio.ads.AdHelper;
import com.fennolor.art.studio.ads.BooleanCallback;
import com.fennolor.art.studio.ads.ConfirmCallback;
import com.fennolor.art.studio.community.analytics.Analytics;
import com.fennolor.art.studio.download.Downloader;
import com.fennolor.art.studio.social.ui.UserPrefs;
import com.fennolor.art.studio.sticker.PackSelectionListener;
import com.fennolor.art.studio.sticker.StickerItem;

import java.util.List;

public class ThumbnailPreviewFragment extends Fragment {
    private FragmentActivity activity;
    private List<StickerItem> stickers;
    private ThumbnailAdapter thumbnailAdapter;
    /**
     * Null when the host doesn't implement PackSelectionListener; every use checks for null.
     */
    private PackSelectionListener activityListener;
    private Downloader downloader;
    private boolean isFrame;
    private ViewPager viewPager;

    /**
     * Set only in onDeferred and read by the reward callback registered in onCreateView.
     */
    private StickerItem selectedItem;
    private int selectedPosition;

    public static ThumbnailPreviewFragment newInstance(int position, boolean isFrame) {
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putBoolean("is_frame", isFrame);

        ThumbnailPreviewFragment fragment = new ThumbnailPreviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The ClassCastException is swallowed, leaving activityListener null: downloads still
            // run, but the host gets no pack callbacks.
            activityListener = (PackSelectionListener) context;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_preview_thumbnail, container, false);

        activity = getActivity();

        int position = 0;
        Bundle args = getArguments();
        if (args != null) {
            // Missing arguments leave the start page at 0.
            position = args.getInt("position");
        }

        downloader = new Downloader(getActivity());

        isFrame = getArguments().getBoolean("is_frame", false);

        thumbnailAdapter = new ThumbnailAdapter(getActivity(), stickers, isFrame);
        thumbnailAdapter.setOnThumbnailClickListener(new ThumbnailClickListener());

        // downloads the item that was waiting for the reward
        AdHelper.setRewardCallback(getActivity(), new BooleanCallback() {
            @Override
            public void onResult(boolean playAd) {
                // Runs only for a true result with a deferred item, and passes false so that no
                // interstitial follows this download.
                if (playAd && selectedItem != null) {
                    startDownload(selectedItem, selectedPosition, false);
                }
            }
        });

        final View btnArrowLeft = rootView.findViewById(R.id.imv_preview_arrow_left);
        btnArrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at page 0, the mirror of the right arrow's bound.
                if (viewPager.getCurrentItem() > 0) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                }
            }
        });

        final View btnArrowRight = rootView.findViewById(R.id.imv_preview_arrow_right);
        btnArrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at index getCount() - 1. For example, with a count of 5, the right arrow does nothing
                // on page 4.
                if (viewPager.getCurrentItem() < thumbnailAdapter.getCount() - 1) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
            }
        });

        // Assigned after the arrow listeners are set up; they read viewPager only when clicked, by
        // which time it is set.
        viewPager = rootView.findViewById(R.id.vpg_preview_img);
        viewPager.setAdapter(thumbnailAdapter);
        viewPager.setCurrentItem(position);

        // The page listener is added below, so the arrows for the start page are set here
        // directly.
        updateArrowVisibility(position, btnArrowLeft, btnArrowRight);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {
                // setCurrentItem from the arrow taps also lands here, so both swipes and taps
                // update the arrows.
                updateArrowVisibility(i, btnArrowLeft, btnArrowRight);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void dismissPreview() {
        // Uses the activity captured in onCreateView; commitAllowingStateLoss lets the removal go
        // through after the state is saved.
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.remove(ThumbnailPreviewFragment.this);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Page 0 hides the left arrow and page getCount() - 1 hides the right one. With a single page, both
     * are hidden. INVISIBLE keeps their layout space.
     */
    private void updateArrowVisibility(int position, View leftArrow, View rightArrow) {
        if (position == 0) {
            leftArrow.setVisibility(View.INVISIBLE);
        } else {
            leftArrow.setVisibility(View.VISIBLE);
        }

        if (position == thumbnailAdapter.getCount() - 1) {
            rightArrow.setVisibility(View.INVISIBLE);
        } else {
            rightArrow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Downloads one pack, with a listener that updates the pack's status, its page label and the
     * host once the download completes; autoOpenPreview controls only whether an interstitial
     * follows.
     */
    private void startDownload(final StickerItem sticker, final int position, boolean autoOpenPreview) {
        Downloader.DownloadListener listener = new Downloader.DownloadListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFailed() {

            }

            @Override
            public void onComplete(List<String> files) {
                // After status 2 is set, later taps no longer match status 1, so they select the
                // pack instead of downloading it again.
                sticker.setStatus(2);

                // The lookup uses the tag "preview" plus the position; when no view with that tag
                // is found, only the label update is skipped.
                View view = viewPager.findViewWithTag("preview" + position);
                if (view != null) {
                    TextView button = view.findViewById(R.id.txt_preview_download);
                    if (button != null) {
                        button.setText("USE");
                    }
                }

                if (activityListener != null) {
                    activityListener.onPackDownloaded(position);
                }

                // Shows an interstitial only after downloads started by a tap, where the flag is
                // true, and only for non-premium users.
                if (autoOpenPreview && !UserPrefs.isPremium(activity)) {
                    AdHelper.showInterstitial(activity, null);
                }
            }
        };

        // The two branches differ only in the final download flag, true for frames and false for
        // stickers, and in the analytics label.
        if (isFrame) {
            downloader.download(
                    activity,
                    sticker.getDownloadUrl(),
                    sticker.getFileName(),
                    sticker.getName(),
                    sticker.getName(),
                    listener,
                    true);

            Analytics.logEventDetail(activity, "ShopDownload", "Frame: " + sticker.getName());
        } else {
            downloader.download(
                    activity,
                    sticker.getDownloadUrl(),
                    sticker.getFileName(),
                    sticker.getName(),
                    sticker.getName(),
                    listener,
                    false);

            Analytics.logEventDetail(activity, "ShopDownload", "Sticker: " + sticker.getName());
        }
    }

    public void setStickers(List<StickerItem> stickers) {
        this.stickers = stickers;
    }

    class ThumbnailClickListener implements ThumbnailAdapter.OnThumbnailClickListener {
        @Override
        public void onItemClick(View v, final StickerItem sticker, final int position) {
            // Status 1 starts a download. A locked item needs premium or the reward dialog, and an
            // unlocked one downloads at once.
            if (sticker.getStatus() == 1) {
                if (sticker.isLocked() && !UserPrefs.isPremium(activity)) {
                    AdHelper.showRewardDialog(activity, new ConfirmCallback() {
                        @Override
                        public void onDeferred() {
                            // Stores the item so the reward callback can download it later, once a
                            // reward result arrives.
                            selectedItem = sticker;
                            selectedPosition = position;
                        }

                        @Override
                        public void onProceed() {
                            startDownload(sticker, position, true);
                        }
                    });
                } else {
                    startDownload(sticker, position, true);
                }
            } else if (activityListener != null) {
                // Any other status hands the item to the host; when there is no listener, the tap
                // does nothing.
                activityListener.onPackSelected(sticker, position);
            }
        }

        @Override
        public void onCloseClick(View v) {
            // The close button on a page removes the whole preview fragment.
            dismissPreview();
        }
    }
}
