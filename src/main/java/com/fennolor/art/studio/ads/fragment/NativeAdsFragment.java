/*
 * Shows a single ad inside a rounded card, first asking AdHelper for an AdMob ad and falling back
 * to house ads fetched through ApiClient when that fails. The fallback is also taken directly when
 * enableNetworkAds was called. A returned AdView goes into the banner container and hides the
 * native frame. A UnifiedNativeAd is bound by populateNativeAd, and a house AdItem is bound by
 * bindAdData, which loads its images with Picasso and turns a tap into a store or web link.
 * cornerRadius and preferNetworkAds are read only in onCreateView, so their setters take effect
 * only when called before the view is created; the load callbacks rely on the view fields found
 * there.
 */
package com.fennolor.art.studio.ads.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import cas.flower.photo.frames.photo.editor.R;

import com.fennolor.art.studio.ads.AdHelper;
import com.fennolor.art.studio.ads.AdLoadCallback;
import com.fennolor.art.studio.util.AppUtils;
import com.fennolor.art.studio.model.AdItem;
import com.fennolor.art.studio.model.AdsResponse;
import com.fennolor.art.studio.network.ApiClient;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;

public class NativeAdsFragment extends BaseFragment {

    /**
     * Holds both the AdMob asset views and the house-ad views. populateNativeAd and bindAdData
     * fill the same layout and toggle coverImage and mediaView between the two cases.
     */
    private UnifiedNativeAdView nativeAdView;
    private MediaView mediaView;
    private FrameLayout bannerContainer;
    private CardView rootCard;
    private ImageView coverImage;
    private Button callToActionButton;
    private View clickItem;
    private View nativeAdFrame;
    /**
     * Measured in dp and converted to pixels by AppUtils.dpToPx when applied. The default of 0
     * gives square corners.
     */
    private  int cornerRadius = 0;

    /**
     * Cached in onCreate so the network callback can reach the application context for this app's
     * package name.
     */
    private androidx.fragment.app.FragmentActivity parentActivity;

    /**
     * When true, onCreateView skips AdHelper and goes straight to the house-ad request.
     */
    private boolean preferNetworkAds = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parentActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ads_fragment, container, false);

        nativeAdFrame = view.findViewById(R.id.fmlNativeAds);

        bannerContainer = view.findViewById(R.id.bannerAds);

        rootCard = view.findViewById(R.id.rootView);

        nativeAdView = view.findViewById(R.id.tnaRoot);
        mediaView = view.findViewById(R.id.ad_media);
        coverImage = view.findViewById(R.id.imvCover);
        callToActionButton = view.findViewById(R.id.ad_call_to_action);

        clickItem = view.findViewById(R.id.onClickItem);

        // Applied once, when the view is created, so a later setCornerRadius call doesn't change a
        // card that is already shown.
        rootCard.setRadius(AppUtils.dpToPx(view.getContext(), cornerRadius));

        if (preferNetworkAds) {
            loadAdsFromNetwork();
        } else {
            loadAdsFromLoader();
        }
        return view;
    }

    @Override
    public void setCornerRadius(int cornerRadiusInDp) {
        this.cornerRadius = cornerRadiusInDp;
    }



    @Override
    public void enableNetworkAds() {
        preferNetworkAds = true;
    }

    /**
     * Reached from onCreateView or as the AdMob fallback, so the view fields are set by the time
     * either callback runs.
     */
    private void loadAdsFromNetwork() {
        ApiClient.fetchAds(new Callback<AdsResponse>() {
            @Override
            public void onFailure(Call<AdsResponse> call, Throwable t) {
                // On network failure only the native ad frame is hidden; no ad content is shown.
                nativeAdFrame.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(Call<AdsResponse> call, Response<AdsResponse> response) {
                // A null body or a null item list returns without touching any view, and so does
                // a response that arrives after the fragment has left its screen.
                AdsResponse adsResponse = response.body();
                if (adsResponse != null && isAdded()) {
                    ArrayList<AdItem> adsItem = adsResponse.getAds();
                    if (adsItem == null) return;
                    // parentActivity is assigned from getActivity() in onCreate, so this callback relies on onCreate
                    // having run.
                    String appPackageName = parentActivity.getApplicationContext().getPackageName();

                    // Only lists of exactly one or two entries are shown; an empty list or three
                    // or more leaves the views as they were. With two entries whose first
                    // packageId matches this app's package name regardless of case, the second
                    // entry is shown. Otherwise the first entry is shown, even when it is the
                    // second one that names this app.
                    if (adsItem.size() == 1) {
                        NativeAdsFragment.this.bindAdData(adsItem.get(0));
                    } else if (adsItem.size() == 2) {
                        // Skip the entry that promotes this app itself
                        if (appPackageName.equalsIgnoreCase(adsItem.get(0).getPackageId())) {
                            NativeAdsFragment.this.bindAdData(adsItem.get(1));
                        } else {
                            NativeAdsFragment.this.bindAdData(adsItem.get(0));
                        }
                    }
                }
            }
        });
    }

    private void loadAdsFromLoader() {
        AdHelper.loadAdMobNativeAd(getContext(), new AdLoadCallback() {
            @Override
            public void onFailure() {
                // An AdMob failure falls through to the house ads, so a failed request still
                // leaves the frame filled, or hidden if the fetch fails as well.
                loadAdsFromNetwork();
            }

            @Override
            public void onLoaded(Object ad) {
                // The runtime type of the returned object picks the layout, either a banner AdView
                // or a UnifiedNativeAd. An object of any other type is ignored, and both
                // containers keep their visibility.
                if (ad != null) {
                    if (ad instanceof AdView) {
                        AdView adView = (AdView) ad;

                        // A View can have only one parent, and addView throws
                        // IllegalStateException for a view that is already attached. The banner is
                        // therefore detached from any earlier container first.
                        if (adView.getParent() != null) {
                            ((ViewGroup) adView.getParent()).removeView(adView);
                        }

                        bannerContainer.addView(adView);
                        AdRequest adRequest = new AdRequest.Builder().build();
                        // The request is built and loaded only after the banner is attached to
                        // bannerContainer.
                        adView.loadAd(adRequest);

                        bannerContainer.setVisibility(View.VISIBLE);
                        nativeAdFrame.setVisibility(View.GONE);
                    } else if (ad instanceof UnifiedNativeAd) {
                        UnifiedNativeAd nativeAd = (UnifiedNativeAd) ad;
                        populateNativeAd(nativeAd, nativeAdView);

                        bannerContainer.setVisibility(View.GONE);
                        // Visibility is the inverse of the banner branch: the banner container is
                        // hidden and nativeAdFrame is shown.
                        nativeAdFrame.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Tries the market: scheme first. When no installed app handles it, ActivityNotFoundException
     * is caught and the same app id is opened as an http store page.
     */
    private void openMarketLink(String appId) {
        Uri uriUrl = Uri.parse("market://details?id=" + appId);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        try {
            startActivity(launchBrowser);
        } catch (ActivityNotFoundException e) {
            launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appId));
            startActivity(launchBrowser);
        }
    }

    private void openWebLink(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        startActivity(intent);
    }

    /**
     * Reuses the native-ad layout for a house ad. The AdMob MediaView and advertiser row are
     * hidden, while the cover image and sponsor label are shown.
     */
    protected void bindAdData(final AdItem ad) {
        nativeAdFrame.setVisibility(View.VISIBLE);
        RoundedImageView icon = (RoundedImageView) nativeAdView.findViewById(R.id.ad_app_icon);
        TextView headline = (TextView) nativeAdView.findViewById(R.id.ad_headline);
        TextView body = (TextView) nativeAdView.findViewById(R.id.ad_body);
        // The button is made non-clickable so taps reach the clickItem listener set below instead
        // of being consumed by the button.
        callToActionButton.setClickable(false);
        TextView sponsor = (TextView) nativeAdView.findViewById(R.id.ad_sponsor);
        LinearLayout advertiserView = (LinearLayout) nativeAdView.findViewById(R.id.advertiserView);

        mediaView.setVisibility(View.GONE);

        // Picasso loads both images asynchronously, so the text below is set before the images
        // appear.
        Picasso.with(getContext()).load(ad.getIconUrl()).into(icon);
        Picasso.with(getContext()).load(ad.getCoverUrl()).into(coverImage);
        headline.setText(ad.getHeadline());
        body.setText(ad.getBody());

        callToActionButton.setText(ad.getCallToAction());

        coverImage.setVisibility(View.VISIBLE);
        sponsor.setVisibility(View.VISIBLE);
        advertiserView.setVisibility(View.GONE);

        // The listener captures this AdItem, so a later bindAdData call replaces it with the newer
        // ad's link.
        clickItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null or empty package id means there is no store id, so the click opens the link as a web
                // link instead.
                if (ad.getPackageId() == null || ad.getPackageId().isEmpty()) {
                    openWebLink(ad.getLink());
                } else {
                    openMarketLink(ad.getPackageId());
                }
            }
        });
    }

    /**
     * Every asset view is registered with adView and filled before setNativeAd is called last,
     * which ties the ad object to those views.
     */
    private void populateNativeAd(UnifiedNativeAd ad, UnifiedNativeAdView adView) {
        ad.getVideoController().setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {

            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        // Set the media view.
        adView.setMediaView(mediaView);

        // Center-crop any ImageView added to the media view.
        mediaView.setOnHierarchyChangeListener(
                new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        if (child instanceof ImageView) {
                            ImageView imageView = (ImageView) child;
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            // Asks for a new layout pass so the changed scale type takes effect on
                            // the added image.
                            imageView.requestLayout();
                        }
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                    }
                });

        // The cover image is a house-ad element; here the media view supplies the image or video
        // instead.
        coverImage.setVisibility(View.GONE);

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
        ((TextView) adView.getBodyView()).setText(ad.getBody());
        // The call-to-action is the fragment's button field rather than a view looked up inside
        // adView. bindAdData left it non-clickable, and this method does not change that.
        callToActionButton.setText(ad.getCallToAction());
        adView.setCallToActionView(callToActionButton);

        // Only show the icon if an image is returned.
        if (ad.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // Only show the price if the value isn't null.
        if (ad.getPrice() == null) {
            // INVISIBLE keeps the price's space so neighbouring assets stay in place; the store,
            // rating and advertiser views below follow the same rule.
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(ad.getPrice());
        }

        // Only show the store if the value isn't null.
        if (ad.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(ad.getStore());
        }

        // Only show the rating if the rating isn't null.
        if (ad.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(ad.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        // Only show the advertiser if the value isn't null.
        if (ad.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(ad.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Assign native ad object to the native view.
        adView.setNativeAd(ad);

    }
}
