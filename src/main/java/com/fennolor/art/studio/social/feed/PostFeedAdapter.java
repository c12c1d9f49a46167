/*
 * Turns a mixed list of objects into the rows of a social feed: posts, native and rectangle ads
 * from three ad SDKs, horizontal hash-tag strips, and an optional loading footer after the last
 * element. resolveItemType picks a row kind number from each element's runtime class.
 * getItemViewType, onCreateViewHolder and onBindViewHolder all branch on that same number, so
 * every holder cast matches the layout built for it. Post rows load still images with Picasso and
 * the animated GIF on tap with Glide, and pass every tap to a single Listener. The GIF state lives
 * on the Post itself and is shared by binding, toggleGif, the Glide listener and stopGifAnimation.
 */
package com.fennolor.art.studio.social.feed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cas.flower.photo.frames.photo.editor.R;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.fennolor.art.studio.ads.AdManager;
import com.fennolor.art.studio.social.model.HashTagCategory;
import com.fennolor.art.studio.social.model.Post;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.timeformat.AppSession;
import com.fennolor.art.studio.timeformat.TimeFormatter;
import com.fennolor.art.studio.widget.SpaceItemDecoration;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.startapp.sdk.ads.banner.Mrec;
import com.startapp.sdk.ads.nativead.NativeAdDetails;
import com.volokh.danylo.hash_tag_helper.HashTagHelper;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import java.util.ArrayList;
import java.util.List;

public class PostFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Elements of mixed runtime types; the class of each one picks its row kind. A null element
     * counts as an ad slot whose row is inflated but never filled.
     */
    private List<Object> items;
    public Context context;

    private Listener listener;
    /**
     * The display flags from here on are read only inside onBindViewHolder, so a change appears on
     * rows bound afterwards; rows already on screen keep their look until they are rebound.
     */
    private boolean roundCorners = true;
    private boolean animateImages = true;
    private boolean placeholderBackground = true;
    private boolean oddPlaceholder = true;
    /**
     * When true, one extra slot past the end of items holds the loading footer; getItemCount and
     * getItemViewType both depend on it.
     */
    private boolean showFooter;
    private boolean endReached;

    /**
     * Compared against each bound position to show the selection icon; -1 can never equal a
     * position, so it selects nothing.
     */
    private int selectedPosition = -1;
    private boolean colorPlaceholders = true;
    private boolean hahaMode;
    private boolean editable;
    /**
     * Pixel radius read once from resources and handed to RoundedCornersTransformation for post
     * images; a margin of 0 rounds the image's own edges.
     */
    private int cornerRadius;

    /**
     * Receives every user action from the rows. Tap callbacks get the row's position at the moment
     * of the tap, while onPostUnavailable is sent during binding with the position being bound.
     */
    public interface Listener {

        void onPostClick(Post post, int position);

        void onAuthorClick(Post post, int position);

        void onLikeClick(Post post, int position);

        void onLikesCountClick(Post post, int position);

        void onCommentClick(Post post, int position);

        void onFollowClick(Post post, int position);

        void onEditClick(View v, Post post, int position, List<String> hashTags);

        void onHashTagClick(String hashTag);

        void onHahaClick(List<String> hashTag, Post post, int position);

        void onHashTagSelected(String hashTag);

        void onPostUnavailable(Post post, int position);
    }

    /**
     * Keeps a reference to the caller's list, so any later change the caller makes to it must be
     * followed by the matching notify call.
     */
    public PostFeedAdapter(List<Object> postList, Context context) {
        this.items = postList;
        this.context = context;
        this.cornerRadius = (int) context.getResources().getDimension(R.dimen.radius_item_main_list);
    }

    /**
     * The footer stays, so lastIndex() is the footer slot; rebinding it hides its progress bar.
     */
    public void showEndOfFeed() {
        endReached = true;
        notifyItemChanged(lastIndex());
    }

    /**
     * Equals the footer slot only while showFooter is true; otherwise it is the index of the last
     * real element.
     */
    private int lastIndex() {
        return getItemCount() - 1;
    }

    /**
     * Later rows shift down by one, and rebinding from index onward makes their even/odd
     * placeholder colour and selection icon follow their new positions.
     */
    public void removeItem(int index) {
        items.remove(index);
        notifyItemRemoved(index);
        notifyItemRangeChanged(index, items.size());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setPlaceholderBackground(boolean placeholderBackground) {
        this.placeholderBackground = placeholderBackground;
    }

    public void setAnimateImages(boolean animateImages) {
        this.animateImages = animateImages;
    }

    /**
     * Only swaps the reference; nothing is notified here, so the caller has to tell the adapter
     * the data changed.
     */
    public void setItems(List<Object> items) {
        this.items = items;
    }

    public void setHahaMode(boolean hahaMode) {
        this.hahaMode = hahaMode;
    }

    public void setOddPlaceholder(boolean oddPlaceholder) {
        this.oddPlaceholder = oddPlaceholder;
    }

    public void setRoundCorners(boolean roundCorners) {
        this.roundCorners = roundCorners;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * With 10 items and the footer on, this returns 11, and slot 10 is the footer.
     */
    @Override
    public int getItemCount() {
        return showFooter ? items.size() + 1 : items.size();
    }

    /**
     * getItemCount changes at once, so the caller must notify the adapter about the footer slot
     * that appeared or went away.
     */
    public void setShowFooter(boolean showFooter) {
        this.showFooter = showFooter;
    }

    /**
     * Example: 10 items with the footer on gives position 10 the footer kind 2, and positions 0 to
     * 9 go through resolveItemType.
     */
    @Override
    public int getItemViewType(int position) {
        if (showFooter) {
            if (position == getItemCount() - 1) {
                // loading footer
                return 2;
            } else {
                return resolveItemType(position);
            }
        }

        return resolveItemType(position);
    }

    // 1 post, 3 Facebook native, 4 AdMob native, 5 AdMob rectangle, 6 StartApp rectangle,
    // 7 hash tag texts, 8 hash tag categories, 9 StartApp native
    private int resolveItemType(int position) {
        Object item = items.get(position);
        if (item == null) {
            if (AdManager.getInstance().isAdsEnabled()) {
                return 4;
            }
            return 3;
        } else if (item instanceof AdView) {
            return 5;
        } else if (item instanceof Mrec) {
            return 6;
        } else if (item instanceof NativeAdDetails) {
            return 9;
        } else if (item instanceof UnifiedNativeAd) {
            return 4;
        } else if (item instanceof NativeAd) {
            return 3;
        } else if (item instanceof List<?>) {
            List<?> list = (List<?>) item;
            if (list == null || list.size() <= 0 || !(list.get(0) instanceof HashTagCategory)) {
                return 7;
            } else {
                return 8;
            }
        }

        // Every other object, Post included, falls through to kind 1, and onBindViewHolder then
        // casts it to Post.
        return 1;
    }

    /**
     * Holds the native ad's child views, looked up inside the ad_view container; bindStartAppAd
     * fills them and registers that container for clicks.
     */
    public static class StartAppAdHolder extends RecyclerView.ViewHolder {
        private LinearLayout adContainer;
        private ImageView appIcon;
        private TextView headline;
        private TextView body;
        private ImageView media;
        private Button callToAction;


        public StartAppAdHolder(View listItem) {
            super(listItem);
            adContainer = listItem.findViewById(R.id.ad_view);
            appIcon = (ImageView) adContainer.findViewById(R.id.ad_app_icon);
            headline = (TextView) adContainer.findViewById(R.id.ad_headline);
            body = (TextView) adContainer.findViewById(R.id.ad_body);
            media = (ImageView) adContainer.findViewById(R.id.ad_media);
            callToAction = (Button) adContainer.findViewById(R.id.ad_call_to_action);
        }
    }

    /**
     * Caches every view of a post row once, so that binding only sets values, visibility and
     * listeners.
     */
    public static class PostHolder extends RecyclerView.ViewHolder {
        private HashTagHelper hashTagHelper;
        private ImageView image;
        private TextView title;
        private TextView caption;
        private TextView dateTime;
        private RelativeLayout likeButton;
        private RelativeLayout commentButton;
        private TextView likeTotal;
        private TextView commentCount;
        private Button followButton;
        private ImageView avatar;
        private ImageView likeTotalIcon;
        private TextView likeLabel;
        private ImageView likeIcon;
        private TextView dot;
        private ImageButton editButton;
        private ImageView selectedIcon;
        private Switch hideSwitch;
        private ImageView gifLoading;
        private LottieAnimationView loadingView;
        private RelativeLayout notFunnyButton;
        private ImageView notFunnyIcon;
        private LinearLayout notFunnyTotalLayout;
        private TextView notFunnyTotal;
        private LinearLayout adLayout;
        private Button addMoreLikeButton;
        private Switch hideCategorySwitch;
        private LinearLayout hideCategoryLayout;

        /**
         * The listener is captured here for caption hash tags only. If setListener runs after
         * holders exist, their hash-tag taps still reach the old listener. Every other tap reads
         * the adapter's field when it happens.
         */
        public PostHolder(View itemView, final Listener listener) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.imv_item_social_preview);
            title = (TextView) itemView.findViewById(R.id.txt_item_social_title);
            caption = (TextView) itemView.findViewById(R.id.txt_item_social_caption);
            dateTime = (TextView) itemView.findViewById(R.id.txt_social_date_time);
            likeButton = (RelativeLayout) itemView.findViewById(R.id.btn_item_social_like);
            commentButton = (RelativeLayout) itemView.findViewById(R.id.btn_item_social_comment);
            likeTotal = (TextView) itemView.findViewById(R.id.txt_item_social_like_total);
            commentCount = (TextView) itemView.findViewById(R.id.txt_item_social_comment);
            followButton = (Button) itemView.findViewById(R.id.btn_item_social_follow);
            avatar = (ImageView) itemView.findViewById(R.id.imv_social_avatar);
            likeTotalIcon = (ImageView) itemView.findViewById(R.id.imv_item_social_like_total);
            likeLabel = (TextView) itemView.findViewById(R.id.txt_item_social_like_btn);
            likeIcon = (ImageView) itemView.findViewById(R.id.imv_item_social_like_btn);

            dot = (TextView) itemView.findViewById(R.id.txt_item_social_dot);
            editButton = (ImageButton) itemView.findViewById(R.id.imv_item_social_edit_post);
            selectedIcon = (ImageView) itemView.findViewById(R.id.imv_item_selected);
            hideSwitch = (Switch) itemView.findViewById(R.id.swc_item_social_hide);
            gifLoading = (ImageView) itemView.findViewById(R.id.imv_item_social_gif_loading);
            loadingView = (LottieAnimationView) itemView.findViewById(R.id.lav_item_social_loading);
            notFunnyButton = (RelativeLayout) itemView.findViewById(R.id.btn_item_social_not_funny);
            notFunnyIcon = (ImageView) itemView.findViewById(R.id.imv_item_social_not_funny);
            notFunnyTotalLayout = (LinearLayout) itemView.findViewById(R.id.ll_item_social_not_funny_total);
            notFunnyTotal = (TextView) itemView.findViewById(R.id.txt_item_social_not_funny_total);
            adLayout = (LinearLayout) itemView.findViewById(R.id.ll_item_social_ad);
            addMoreLikeButton = (Button) itemView.findViewById(R.id.btn_item_social_add_more_like);
            hideCategorySwitch = (Switch) itemView.findViewById(R.id.swc_item_social_hide_category);
            hideCategoryLayout = (LinearLayout) itemView.findViewById(R.id.ll_item_social_hide_category);

            hashTagHelper = HashTagHelper.Creator
                    .create(ContextCompat.getColor(itemView.getContext(), R.color.hash_tag_highlight), new HashTagHelper.OnHashTagClickListener() {
                        @Override
                        public void onHashTagClicked(String hashTag) {
                            if (listener != null) {
                                listener.onHashTagClick(hashTag);
                            }
                        }
                    });
            // Attaching the helper to the caption highlights tags in any text set later, so one
            // helper per holder serves every post it shows.
            hashTagHelper.handle(caption);
        }

        /**
         * Returns the tags found in the caption currently shown, which the edit and haha callbacks
         * send along with the post.
         */
        private List<String> getHashTags() {

            return hashTagHelper.getAllHashTags();
        }
    }

    /**
     * Footer row; its only dynamic part is the bottom progress bar.
     */
    public static class LoadingHolder extends RecyclerView.ViewHolder {

        private ProgressBar progressBar;

        public LoadingHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.pgb_item_social_bottom);
        }
    }

    /**
     * Dispatches on the row kind. Every ad and hash-tag branch skips null elements, so rows of
     * those kinds stay as inflated when their element is null.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == 2) {
            LoadingHolder loadingHolder = (LoadingHolder) holder;
            // The bar shows while more pages may come and hides once showEndOfFeed has set
            // endReached.
            loadingHolder.progressBar.setVisibility(endReached ? View.GONE : View.VISIBLE);
        } else if (type == 3) {
            if (items.get(position) != null) {
                final NativeAd nativeAd = (NativeAd) items.get(position);
                FacebookAdHolder adHolder = (FacebookAdHolder) holder;
                bindFacebookAd(adHolder, nativeAd);
            }
        } else if (type == 4) {
            if (items.get(position) != null) {
                UnifiedNativeAd nativeAd = (UnifiedNativeAd) items.get(position);
                AdMobAdHolder adMobAdHolder = (AdMobAdHolder) holder;
                // The asset views were registered in the holder's constructor, so binding only
                // fills them and attaches the ad.
                bindAdMobAd(nativeAd, adMobAdHolder.getAdView(), adMobAdHolder);
            }
        } else if (type == 6) {
            if (items.get(position) != null) {
                Mrec mrec = (Mrec) items.get(position);
                RectangleAdHolder rectangleAdHolder = (RectangleAdHolder) holder;
                // A recycled rectangle holder may still hold the previous ad view, so the
                // container is emptied first and ends up with exactly one. A view can have only
                // one parent, so this ad view is first taken out of a container that still holds
                // it, as when the row is rebound into another holder.
                if (rectangleAdHolder.container.getChildCount() > 0) {
                    rectangleAdHolder.container.removeAllViews();
                }
                if (mrec.getParent() != null) {
                    ((ViewGroup) mrec.getParent()).removeView(mrec);
                }
                rectangleAdHolder.container.addView(mrec);
            }
        } else if (type == 9) {
            if (items.get(position) != null) {
                final NativeAdDetails nativeAdDetails = (NativeAdDetails) items.get(position);
                StartAppAdHolder startAppAdHolder = (StartAppAdHolder) holder;
                bindStartAppAd(context, nativeAdDetails, startAppAdHolder);
            }
        } else if (type == 5) {
            if (items.get(position) != null) {
                // Same single-parent handling as the StartApp rectangle. In addition, loadAd sends
                // a new ad request on every bind, including each rebind after scrolling.
                AdView adView = (AdView) items.get(position);
                RectangleAdHolder rectangleAdHolder = (RectangleAdHolder) holder;
                if (rectangleAdHolder.container.getChildCount() > 0) {
                    rectangleAdHolder.container.removeAllViews();
                }
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                rectangleAdHolder.container.addView(adView);
                adView.loadAd(new AdRequest.Builder().build());
            }
        } else if (type == 8) {
            if (items.get(position) != null) {
                HashTagCategoryHolder hashTagHolder = (HashTagCategoryHolder) holder;
                List<HashTagCategory> listData = (List<HashTagCategory>) items.get(position);

                // The horizontal inner adapter receives the category list for this row.
                hashTagHolder.adapter.setItems(listData);
            }
        } else if (type == 7) {
            if (items.get(position) != null) {
                HashTagTextHolder hashTagTextHolder = (HashTagTextHolder) holder;
                List<String> listData = (List<String>) items.get(position);

                // The click listener is set again on each bind and forwards to onHashTagSelected,
                // which is a different callback from the caption's onHashTagClick.
                hashTagTextHolder.adapter.setOnHashTagClickListener(new HashTagTextAdapter.OnHashTagClickListener() {
                    @Override
                    public void onHashTagClick(String hashTag) {
                        if (listener != null) {
                            listener.onHashTagSelected(hashTag);
                        }
                    }
                });
                hashTagTextHolder.adapter.setItems(listData);
            }
        } else if (type == 1) {
            final PostHolder postHolder = (PostHolder) holder;
            final Post post = (Post) items.get(position);
            // These starting values are always replaced by the if/else below.
            int oddResource = R.color.place_holder_even;
            int evenResource = R.drawable.place_holder_item_even;

            // Example with colour placeholders and oddPlaceholder true: position 4 uses
            // place_holder_even and position 3 uses place_holder_odd. With oddPlaceholder false,
            // both parities use the even colour.
            if (colorPlaceholders) {
                oddResource = oddPlaceholder ? R.color.place_holder_odd : R.color.place_holder_even;
                evenResource = R.color.place_holder_even;
            } else {
                oddResource = oddPlaceholder ? R.drawable.place_holder_item_odd : R.drawable.place_holder_item_even;
                evenResource = R.drawable.place_holder_item_even;
            }

            // A rebound row drops the animated load of the post it showed; a GIF row its spinner too.
            Glide.with(context).clear(postHolder.image);
            // For a GIF row the loaded flag is reset, so the first tap goes through toggleGif's
            // load branch. Picasso shows the still image here, and the play overlay stays visible.
            if (post.imageType == 1) {
                post.setIsLoadedGif(false);
                stopLoading(postHolder.loadingView);
                postHolder.gifLoading.setVisibility(View.VISIBLE);
                RequestCreator requestCreator = Picasso.with(context).load(post.imagePath);
                if (requestCreator != null) {
                    // Tagging with the context lets every Picasso request started by this adapter
                    // be paused or cancelled together by that tag.
                    requestCreator.tag(context);
                    // Row parity chooses the placeholder, the error image and, when enabled, the
                    // background behind the image.
                    if (position % 2 == 0) {
                        requestCreator.placeholder(evenResource);
                        requestCreator.error(evenResource);
                        if (placeholderBackground) {
                            postHolder.image.setBackgroundResource(evenResource);
                        }
                    } else {
                        requestCreator.placeholder(oddResource);
                        requestCreator.error(oddResource);
                        if (placeholderBackground) {
                            postHolder.image.setBackgroundResource(oddResource);
                        }
                    }

                    if (roundCorners) {
                        // Rounded corners are applied to the loaded bitmap, using the radius read
                        // in the constructor.
                        requestCreator.transform(new RoundedCornersTransformation(cornerRadius, 0));
                    }

                    if (animateImages) {
                        // fit() makes Picasso resize the image to the ImageView's measured size
                        // before showing it.
                        requestCreator.fit();
                    }

                    requestCreator.into(postHolder.image);
                }
            } else {

                // Non-GIF rows hide both the spinner and the play overlay, which a recycled GIF
                // row may have left showing.
                stopLoading(postHolder.loadingView);
                postHolder.gifLoading.setVisibility(View.GONE);
                RequestCreator requestCreator =
                        Picasso.with(context).load(post.imagePath);

                if (requestCreator != null) {
                    requestCreator.tag(context);
                    if (position % 2 == 0) {

                        requestCreator.placeholder(evenResource);
                        requestCreator.error(evenResource);
                        if (placeholderBackground) {
                            postHolder.image.setBackgroundResource(evenResource);
                        }
                    } else {

                        requestCreator.placeholder(oddResource);
                        requestCreator.error(oddResource);
                        if (placeholderBackground) {
                            postHolder.image.setBackgroundResource(oddResource);
                        }
                    }

                    if (roundCorners) {
                        requestCreator.transform(new RoundedCornersTransformation(cornerRadius, 0));
                    }

                    if (animateImages) {
                        requestCreator.fit();
                    }

                    requestCreator.into(postHolder.image);
                }
            }

            if (post.author != null && post.author.avatarUrl != null
                    && !post.author.avatarUrl.equals("")) {
                // A non-empty avatar URL is loaded and fitted into the avatar view; the default
                // avatar covers both loading and failure.
                RequestCreator creator = Picasso.with(context).load(post.author.avatarUrl);

                creator.placeholder(R.drawable.ic_avatar_user_2);
                creator.error(R.drawable.ic_avatar_user_2);
                creator.fit();
                creator.into(postHolder.avatar);
            } else {
                // a recycled row must not keep the previous author's avatar
                Picasso.with(context).cancelRequest(postHolder.avatar);
                postHolder.avatar.setImageResource(R.drawable.ic_avatar_user_2);
            }

            // The author's name is set, and made tappable, only when the post has an author with a
            // non-null display name.
            if (post.author != null && post.author.getDisplayName() != null) {
                postHolder.title.setText(post.author.getDisplayName());
                postHolder.title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAuthorClick(post, postHolder.getAdapterPosition());
                        }
                    }
                });
            }

            // A post without an author tells the listener at once, from inside binding, using the
            // position being bound rather than a later adapter position.
            if (post.author != null) {
                postHolder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAuthorClick(post, postHolder.getAdapterPosition());
                        }
                    }
                });
            } else {
                if (listener != null) {
                    listener.onPostUnavailable(post, position);
                }
            }

            // A null or empty caption hides the caption view, so it takes no space.
            if (post.caption != null && !post.caption.equals("")) {
                postHolder.caption.setVisibility(View.VISIBLE);
                postHolder.caption.setText(post.caption);
            } else {
                postHolder.caption.setVisibility(View.GONE);
            }

            // Only negative values are shown, and they are negated before formatting. For example,
            // -1000 is formatted as 1000, while 0 or any positive value hides the date.
            if (post.dateTime >= 0) {
                postHolder.dateTime.setVisibility(View.GONE);
            } else {
                postHolder.dateTime.setVisibility(View.VISIBLE);
                postHolder.dateTime.setText(TimeFormatter.formatRelativeTime(context, -post.dateTime));
            }

            // For GIF posts a tap on the image starts or stops the animation instead of opening
            // the post.
            postHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (post.imageType == 1) {
                        toggleGif(post, postHolder, true);
                    } else {
                        if (listener != null) {
                            listener.onPostClick(post, postHolder.getAdapterPosition());
                        }
                    }
                }
            });


            // The selection icon is checked for null before use, so a layout without it is
            // tolerated.
            if (postHolder.selectedIcon != null) {
                if (position == selectedPosition) {
                    postHolder.selectedIcon.setVisibility(View.VISIBLE);
                } else {
                    postHolder.selectedIcon.setVisibility(View.GONE);
                }
            }

            postHolder.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onLikeClick(post, postHolder.getAdapterPosition());
                    }
                }
            });

            postHolder.commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCommentClick(post, postHolder.getAdapterPosition());
                    }
                }
            });

            postHolder.followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onFollowClick(post, postHolder.getAdapterPosition());
                    }
                }
            });


            // Example: 1 like reads "1 like" and 3 read "3 likes"; in haha mode the text is just
            // "3". Both the count and its icon open the likes list.
            if (post.likedList != null && post.likedList.size() > 0) {
                postHolder.likeTotal.setVisibility(View.VISIBLE);
                postHolder.likeTotalIcon.setVisibility(View.VISIBLE);

                if (hahaMode) {
                    postHolder.likeTotalIcon.setImageResource(R.drawable.ic_haha_total);
                    postHolder.likeTotal.setText("" + post.likedList.size());
                } else {
                    postHolder.likeTotalIcon.setImageResource(R.drawable.ic_love_press);
                    postHolder.likeTotal.setText(
                            ""
                                    + post.likedList.size()
                                    + (post.likedList.size() > 1 ? " likes" : " like"));
                }

                postHolder.likeTotal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onLikesCountClick(post, postHolder.getAdapterPosition());
                        }
                    }
                });

                postHolder.likeTotalIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onLikesCountClick(post, postHolder.getAdapterPosition());
                        }
                    }
                });

            } else {
                postHolder.likeTotal.setVisibility(View.GONE);
                postHolder.likeTotalIcon.setVisibility(View.GONE);
            }

            // In haha mode the like button reads Haha and the not-funny controls are shown.
            // Otherwise those controls are hidden, and the like button reads Like or Unlike from
            // post.isLiked().
            if (hahaMode) {
                postHolder.likeLabel.setText("Haha");
                if (post.isLiked()) {
                    postHolder.likeIcon.setImageResource(R.drawable.ic_haha_pressed);
                } else {
                    postHolder.likeIcon.setImageResource(R.drawable.ic_haha);
                }

                postHolder.notFunnyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onHahaClick(postHolder.getHashTags(), post, postHolder.getAdapterPosition());
                        }
                    }
                });
                // The not-funny icon shows as pressed only when someone is signed in, the post has
                // an author, and isNotFunnyBy is true for that user.
                User currentUser = AppSession.currentUser;
                if (currentUser == null) {
                    postHolder.notFunnyIcon.setImageResource(R.drawable.ic_not_funny);
                } else if (post.author == null) {
                    postHolder.notFunnyIcon.setImageResource(R.drawable.ic_not_funny);
                } else if (post.isNotFunnyBy(currentUser.userId)) {
                    postHolder.notFunnyIcon.setImageResource(R.drawable.ic_not_funny_pressed);
                } else {
                    postHolder.notFunnyIcon.setImageResource(R.drawable.ic_not_funny);
                }

                postHolder.notFunnyButton.setVisibility(View.VISIBLE);
                // The total is shown only when it is above zero; a count of 0 hides the whole
                // total layout.
                int notFunnyCount = post.getNotFunnyCount();
                if (notFunnyCount > 0) {
                    postHolder.notFunnyTotal.setText("" + notFunnyCount);
                    postHolder.notFunnyTotalLayout.setVisibility(View.VISIBLE);
                } else {
                    postHolder.notFunnyTotalLayout.setVisibility(View.GONE);
                }
            } else {
                postHolder.notFunnyTotalLayout.setVisibility(View.GONE);
                postHolder.notFunnyButton.setVisibility(View.GONE);
                if (post.isLiked()) {
                    postHolder.likeIcon.setImageResource(R.drawable.ic_loved);
                    postHolder.likeLabel.setText("Unlike");
                } else {
                    postHolder.likeIcon.setImageResource(R.drawable.ic_love);
                    postHolder.likeLabel.setText("Like");
                }
            }

            // Example: 1 reads "1 comment" and 4 read "4 comments". The count and its separator
            // dot are hidden together when the list is null or empty.
            if (post.commentList != null && post.commentList.size() > 0) {
                postHolder.commentCount.setVisibility(View.VISIBLE);
                postHolder.dot.setVisibility(View.VISIBLE);
                postHolder.commentCount.setText(
                        post.commentList.size() + (post.commentList.size() > 1 ? " comments" : " comment"));
                postHolder.commentCount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onCommentClick(post, postHolder.getAdapterPosition());
                        }
                    }
                });
            } else {
                postHolder.commentCount.setVisibility(View.GONE);
                postHolder.dot.setVisibility(View.GONE);
            }

            // With nobody signed in, Follow always shows, so the listener can deal with the tap.
            // The button is hidden for posts without an author and for the user's own posts.
            // Otherwise it reads Following or Follow.
            User currentUser = AppSession.currentUser;
            if (currentUser == null) {
                postHolder.followButton.setVisibility(View.VISIBLE);
                postHolder.followButton.setText(context.getResources().getString(R.string.follow));
            } else {
                if (post.author == null) {
                    postHolder.followButton.setVisibility(View.GONE);
                } else if (post.author.userId.equals(currentUser.userId)) { // Have own id
                    postHolder.followButton.setVisibility(View.GONE);
                } else if (post.author.isFollowedByUser(AppSession.currentUser.userId)) {
                    postHolder.followButton.setVisibility(View.VISIBLE);
                    postHolder.followButton.setText(context.getResources().getString(R.string.following));
                } else {
                    postHolder.followButton.setVisibility(View.VISIBLE);
                    postHolder.followButton.setText(context.getResources().getString(R.string.follow));
                }
            }

            // The edit button needs all four conditions: a signed-in user, an author, the user
            // being that author, and the adapter set as editable.
            if (AppSession.currentUser != null
                    && post.author != null
                    && AppSession.currentUser.userId.equals(post.author.userId)
                    && editable) {
                postHolder.editButton.setVisibility(View.VISIBLE);
                postHolder.editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onEditClick(v, post, postHolder.getAdapterPosition(), postHolder.getHashTags());
                        }
                    }
                });
            } else {
                postHolder.editButton.setVisibility(View.GONE);
            }

            // The ad area inside a post row is always hidden here.
            postHolder.adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The view type numbers match resolveItemType. Kinds 5 and 6 share the rectangle holder, and
     * every unmatched kind, 1 included, builds a post row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 2) {
            View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_social_bottom, parent, false);
            return new LoadingHolder(listItem);
        } else if (viewType == 3) {
            View listItem =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.item_social_ads, parent, false);
            return new FacebookAdHolder(listItem);
        } else if (viewType == 4) {
            View listItem =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.item_social_ads_admob_unified, parent, false);
            return new AdMobAdHolder(listItem);
        } else if (viewType == 5 || viewType == 6) {
            View listItem =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.item_social_ads_rectangle, parent, false);
            return new RectangleAdHolder(listItem);
        } else if (viewType == 9) {
            View listItem =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.item_social_ads_startapp, parent, false);
            return new StartAppAdHolder(listItem);
        } else if (viewType == 8) {
            View listItem =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.item_social_hash_tag_text, parent, false);
            return new HashTagCategoryHolder(listItem);
        } else if (viewType == 7) {
            View listItem =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.item_social_hash_tag_text, parent, false);
            return new HashTagTextHolder(listItem);
        } else {
            View listItem =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.item_social, parent, false);
            return new PostHolder(listItem, listener);
        }
    }

    /**
     * Fills one Facebook native ad into a holder that may have shown another ad before, so the ad
     * is unregistered first and then registered with this holder's views at the end.
     */
    private void bindFacebookAd(FacebookAdHolder holder, final NativeAd ad) {
        // Unregister last ad
        ad.unregisterView();

        // Set the Text.
        holder.title.setText(ad.getAdvertiserName());
        if (holder.body != null) {
            holder.body.setText(ad.getAdBodyText());
        }
        holder.socialContext.setText(ad.getAdSocialContext());
        // INVISIBLE rather than GONE keeps the button's space when the ad has no call to action.
        holder.callToAction.setVisibility(ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        holder.callToAction.setText(ad.getAdCallToAction());
        holder.sponsoredLabel.setText(ad.getSponsoredTranslation());


        // The AdChoices view is added only while the container is empty, so rebinding a holder
        // never stacks a second icon.
        if (holder.choicesContainer.getChildCount() <= 0) {
            // Add the AdChoices icon
            AdChoicesView adChoicesView = new AdChoicesView(holder.itemView.getContext(), ad, true);
            holder.choicesContainer.addView(adChoicesView, 0);
        }

        // Register the Title and CTA button to listen for clicks.
        List<View> clickableViews = new ArrayList<>();
        // Only the title and the call-to-action button are passed as clickable, while the media
        // and icon views are passed so the SDK can fill them.
        clickableViews.add(holder.title);
        clickableViews.add(holder.callToAction);
        ad.registerViewForInteraction(holder.itemView, holder.media, holder.icon, clickableViews);
    }

    /**
     * Loads the secondary image into the icon slot and the main image into the media slot. It then
     * fills the texts and hands the whole container to the ad for click handling. A null ad leaves
     * the holder untouched.
     */
    private static void bindStartAppAd(Context context, NativeAdDetails nativeAd, StartAppAdHolder holder) {
        if (nativeAd != null) {
            try {
                Picasso.with(context).load(nativeAd.getSecondaryImageUrl()).into(holder.appIcon);
                Picasso.with(context).load(nativeAd.getImageUrl()).into(holder.media);

                holder.headline.setText(nativeAd.getTitle());
                holder.body.setText(nativeAd.getDescription());
                // The button text depends only on isApp(): Install for app ads and Open for
                // anything else.
                holder.callToAction.setText(nativeAd.isApp() ? "Install" : "Open");

                // Register adContainer to nativeAd
                nativeAd.registerViewForInteraction(holder.adContainer);

            } catch (Exception e) {
                // Any exception during binding is printed and swallowed, so the row may end up
                // partly filled rather than crashing the list.
                e.printStackTrace();
            }
        }
    }

    /**
     * Its fields are package-private so that bindFacebookAd can reach them directly.
     */
    public static class FacebookAdHolder extends RecyclerView.ViewHolder {
        LinearLayout choicesContainer;
        ImageView icon;
        TextView title;
        com.facebook.ads.MediaView media;
        TextView body;
        TextView socialContext;
        TextView sponsoredLabel;
        Button callToAction;

        public FacebookAdHolder(View listItem) {
            super(listItem);
            choicesContainer = (LinearLayout) listItem.findViewById(R.id.ad_choices_container);
            icon = (ImageView) listItem.findViewById(R.id.native_ad_icon);
            title = (TextView) listItem.findViewById(R.id.native_ad_title);
            media = (com.facebook.ads.MediaView) listItem.findViewById(R.id.native_ad_media);
            socialContext = (TextView) listItem.findViewById(R.id.native_ad_social_context);
            body = (TextView) listItem.findViewById(R.id.native_ad_body);
            sponsoredLabel = (TextView) listItem.findViewById(R.id.native_ad_sponsored_label);
            callToAction = (Button) listItem.findViewById(R.id.native_ad_call_to_action);
        }
    }

    /**
     * The native ad view and its asset views are wired once per holder; every later bind only
     * changes content and visibility.
     */
    public static class AdMobAdHolder extends RecyclerView.ViewHolder {
        private UnifiedNativeAdView adView;
        private TextView dotText;

        public AdMobAdHolder(View listItem) {
            super(listItem);
            adView = (UnifiedNativeAdView) listItem.findViewById(R.id.ad_view);

            MediaView mediaView = adView.findViewById(R.id.ad_media);
            adView.setMediaView(mediaView);

            // Whenever the media view adds an image child, that image is given a fixed height from
            // resources and is centre-cropped. This keeps image ads from growing the row beyond
            // that height.
            mediaView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    if (child instanceof ImageView) {
                        ImageView imageView = (ImageView) child;
                        imageView.getLayoutParams().height = (int) parent.getContext()
                                .getResources()
                                .getDimension(R.dimen.max_height_media_view_admob);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.requestLayout();
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {

                }
            });


            // Register the view used for each individual asset.
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setIconView(adView.findViewById(R.id.ad_app_icon));
            adView.setPriceView(adView.findViewById(R.id.ad_price));
            adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
            adView.setStoreView(adView.findViewById(R.id.ad_store));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

            // The separator between price and store, outside the asset views the ad view manages.
            dotText = (TextView) listItem.findViewById(R.id.txt_item_social_ad_dot);
        }

        public UnifiedNativeAdView getAdView() {
            return adView;
        }
    }

    /**
     * Casts the asset views registered in the holder's constructor to their widget types, fills
     * them, and attaches the ad only after all assets are set.
     */
    private void bindAdMobAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView, AdMobAdHolder adMobAdHolder) {

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        com.google.android.gms.ads.formats.NativeAd.Image icon = nativeAd.getIcon();

        // A missing icon is made INVISIBLE, which keeps its space so the layout around it does not
        // shift.
        if (icon == null) {
            adView.getIconView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // With neither price nor store, all three views become INVISIBLE and keep their space.
        // With only a price, the price shows and the dot and store are GONE. The dot shows only
        // when both values exist.
        if (nativeAd.getPrice() == null && nativeAd.getStore() == null) {
            adMobAdHolder.dotText.setVisibility(View.INVISIBLE);
            adView.getPriceView().setVisibility(View.INVISIBLE);
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            if (nativeAd.getPrice() != null && nativeAd.getStore() != null) {
                adMobAdHolder.dotText.setVisibility(View.VISIBLE);
            } else {
                adMobAdHolder.dotText.setVisibility(View.GONE);
            }

            if (nativeAd.getPrice() == null) {
                adView.getPriceView().setVisibility(View.GONE);
            } else {
                adView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
            }

            if (nativeAd.getStore() == null) {
                adView.getStoreView().setVisibility(View.GONE);
            } else {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
            }
        }

        // A missing rating hides the stars; otherwise the Double rating is converted to the float
        // the RatingBar takes.
        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeAd);
    }

    /**
     * Empty container shared by both rectangle ad kinds; the ad view itself is added during
     * binding.
     */
    public static class RectangleAdHolder extends RecyclerView.ViewHolder {
        LinearLayout container;

        public RectangleAdHolder(View listItem) {
            super(listItem);
            container = (LinearLayout) listItem.findViewById(R.id.ll_item_social_ad_rectangle);
        }
    }

    /**
     * The row view itself is the RecyclerView: a horizontal list of hash-tag strings built with
     * its own adapter, once per holder.
     */
    public static class HashTagTextHolder extends RecyclerView.ViewHolder {

        RecyclerView recyclerView;
        HashTagTextAdapter adapter;

        public HashTagTextHolder(View listItem) {
            super(listItem);
            recyclerView = (RecyclerView) listItem;
            recyclerView.setLayoutManager(new LinearLayoutManager(listItem.getContext(), LinearLayoutManager.HORIZONTAL, false));
            adapter = new HashTagTextAdapter(R.layout.item_feed_hash_tag_text);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Like the text holder, but with a category adapter and horizontal spacing between items taken
     * from a resource dimension.
     */
    public static class HashTagCategoryHolder extends RecyclerView.ViewHolder {

        RecyclerView recyclerView;
        HashTagCategoryAdapter adapter;

        public HashTagCategoryHolder(View listItem) {
            super(listItem);
            recyclerView = (RecyclerView) listItem;
            recyclerView.setLayoutManager(new LinearLayoutManager(listItem.getContext(), LinearLayoutManager.HORIZONTAL, false));
            adapter = new HashTagCategoryAdapter(listItem.getContext());
            recyclerView.setAdapter(adapter);
            int spacing = (int) listItem.getContext().getResources().getDimension(R.dimen.sticker_gllery_grid_item_layout_padding);
            recyclerView.addItemDecoration(new SpaceItemDecoration(spacing, SpaceItemDecoration.HORIZONTAL));
        }
    }

    /**
     * Runs the GIF state machine for one row. The post's loaded flag and the image's current
     * drawable decide between starting a Glide load, pausing, and resuming. The only caller passes
     * pressed as true.
     */
    private void toggleGif(Post post, PostHolder postHolder, boolean pressed) {
        // The flag is reset on every bind, so a freshly bound row takes the else branch and loads
        // on its first tap.
        if (post.isIsLoadedGif()) {

            Drawable drawable = postHolder.image.getDrawable();
            // The flag is set but nothing is drawn yet, as after the view was cleared, so the GIF
            // is loaded again with a placeholder colour.
            if (drawable == null) {
                post.setIsLoadedGif(true);
                postHolder.gifLoading.setVisibility(View.GONE);
                showLoading(postHolder.loadingView);
                RequestBuilder<GifDrawable> requestBuilder = Glide
                        .with(context)
                        .asGif();
                requestBuilder.load(post.imagePath);
                requestBuilder.apply(new RequestOptions()
                        .placeholder(R.color.place_holder_even)
                        .error(R.color.place_holder_even));
                requestBuilder.listener(gifLoadListener(post, postHolder));
                requestBuilder.into(postHolder.image);
            } else if (drawable instanceof GifDrawable) {
                GifDrawable gif = (GifDrawable) drawable;
                if (gif.isRunning()) {
                    // Pausing happens only for a press; the spinner stays hidden and the play
                    // overlay comes back.
                    if (pressed) {
                        gif.stop();
                        hideLoading(postHolder.loadingView);
                        postHolder.gifLoading.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A paused or not yet started GIF resumes whether pressed or not, and the
                    // overlay is hidden.
                    gif.start();
                    hideLoading(postHolder.loadingView);
                    postHolder.gifLoading.setVisibility(View.GONE);
                }
            }
        } else {
            // The flag is set before the load starts, so a second tap during loading goes into the
            // branch above instead of starting another request.
            post.setIsLoadedGif(true);
            showLoading(postHolder.loadingView);
            postHolder.gifLoading.setVisibility(View.GONE);
            RequestBuilder<GifDrawable> requestBuilder = Glide
                    .with(context)
                    .asGif();
            requestBuilder.load(post.imagePath);
            requestBuilder.apply(new RequestOptions()
                    .error(R.color.place_holder_even));
            requestBuilder.listener(gifLoadListener(post, postHolder));
            requestBuilder.into(postHolder.image);
        }
    }

    /**
     * Returning false lets Glide go on to put the resource into the view itself; the listener
     * stops the spinner, and a failed load shows the play overlay again and leaves the post not
     * loaded, so a tap tries again.
     */
    private RequestListener<GifDrawable> gifLoadListener(final Post post, final PostHolder postHolder) {
        return new RequestListener<GifDrawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                stopLoading(postHolder.loadingView);
                post.setIsLoadedGif(false);
                postHolder.gifLoading.setVisibility(View.VISIBLE);
                return false;
            }

            @Override
            public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                stopLoading(postHolder.loadingView);
                return false;
            }
        };
    }

    /**
     * Only hides the view; unlike stopLoading, it does not cancel the animation.
     */
    private void hideLoading(LottieAnimationView lottieAnimationView) {
        if (lottieAnimationView == null) {
            return;
        }
        lottieAnimationView.setVisibility(View.GONE);
    }

    /**
     * Public way to pause a row's GIF, for example when the row scrolls away. It acts only when
     * the post is marked loaded, the holder is a post row, and a GifDrawable is running; then it
     * stops the GIF and shows the play overlay.
     */
    public void stopGifAnimation(Post post, RecyclerView.ViewHolder holder) {
        if (post.isIsLoadedGif() && holder != null && holder instanceof PostHolder) {
            PostHolder postHolder = (PostHolder) holder;
            Drawable drawable = postHolder.image.getDrawable();
            if (drawable != null && drawable instanceof GifDrawable) {
                GifDrawable gif = (GifDrawable) drawable;
                if (gif.isRunning()) {
                    gif.stop();
                    postHolder.gifLoading.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Loads the looping animation from the loading.json asset each time before playing it, then
     * makes the view visible.
     */
    private void showLoading(LottieAnimationView lottieAnimationView) {
        if (lottieAnimationView == null) {
            return;
        }
        lottieAnimationView.setAnimation("loading.json");
        lottieAnimationView.loop(true);
        lottieAnimationView.playAnimation();
        lottieAnimationView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the spinner and also cancels its animation, so nothing keeps playing while the view is
     * hidden; a null view is ignored.
     */
    private void stopLoading(LottieAnimationView lottieAnimationView) {
        if (lottieAnimationView == null) {
            return;
        }
        lottieAnimationView.setVisibility(View.GONE);
        lottieAnimationView.cancelAnimation();
    }
}
