/*
 * Requests a native ad from the Facebook Audience Network SDK for a placement id and reports the
 * outcome asynchronously through a listener. loadNativeAd hands the loaded ad to the caller, while
 * showNativeAd inflates and fills a layout inside a given container before reporting success. Both
 * entry points reject a null or empty id before creating anything; otherwise they build a fresh
 * NativeAd, attach a listener and call loadAd. No state is kept between calls: each call owns its
 * own NativeAd, and populateAdView is reached only from showNativeAd's load callback.
 */
package com.fennolor.art.studio.ads.facebook;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cas.flower.photo.frames.photo.editor.R;

import com.fennolor.art.studio.ads.AdLoadCallback;
import com.fennolor.art.studio.ads.AdLoadListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;

import java.util.ArrayList;
import java.util.List;

public class FacebookNativeAds {

    /**
     * On success the callback receives the NativeAd itself as an Object. onFailure carries no
     * reason, so an empty id and an SDK error look the same to the caller, and a null callback
     * turns both outcomes into no-ops.
     */
    public static void loadNativeAd(Context context, String fbAdsID, final AdLoadCallback callback) {
        if (fbAdsID == null || fbAdsID.equals("")) {
            if (callback != null) callback.onFailure();
        } else {
            final com.facebook.ads.NativeAd nativeAd = new com.facebook.ads.NativeAd(context, fbAdsID);

            nativeAd.setAdListener(new NativeAdListener() {
                @Override
                public void onError(Ad ad, AdError error) {
                    // Ad error callback
                    if (callback != null) callback.onFailure();
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Unregisters the previously registered views
                    if (nativeAd != null) {
                        // Clears any views still registered with this ad before handing it on, so
                        // the receiver can register its own views for interaction.
                        nativeAd.unregisterView();
                    }

                    if (callback != null) callback.onLoaded(nativeAd);
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Ad impression logged callback
                }

                @Override
                public void onMediaDownloaded(Ad ad) {

                }
            });

            // Request an ad
            nativeAd.loadAd();
        }
    }

    /**
     * Each call inflates and adds another ad layout to mView, because nothing is removed first.
     * The AdChoices container is looked up on the activity rather than on the inflated adView, so
     * the activity's current layout must contain R.id.ad_choices_container.
     */
    private static void populateAdView(NativeAd nativeAd, Activity mContext, ViewGroup mView) {
        // Unregisters the previously registered views
        nativeAd.unregisterView();

        // Inflate the Ad view and add it into the ad container.
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // attachToRoot is false so the layout params come from mView's type without attaching; the
        // view is then attached explicitly on the next line.
        RelativeLayout adView = (RelativeLayout) inflater.inflate(R.layout.facebook_native_layout, mView, false);
        mView.addView(adView);

        //Add the AdChoices icon
        LinearLayout adChoicesContainer = mContext.findViewById(R.id.ad_choices_container);
        AdChoicesView adChoicesView = new AdChoicesView(mContext, nativeAd, true);
        // Index 0 puts the AdChoices view before any children the container already holds.
        adChoicesContainer.addView(adChoicesView, 0);

        // Create native UI using the ad metadata.
        AdIconView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        // INVISIBLE rather than GONE keeps the button's space, so the other views don't shift when
        // there is no call to action.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

        // Specify the clickable areas.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdIcon);
        clickableViews.add(nativeAdCallToAction);
        // Only the title, icon and call-to-action button react to taps. The media and icon views
        // are also passed so the SDK can render the ad's media and icon into them.
        nativeAd.registerViewForInteraction(
                adView,
                nativeAdMedia,
                nativeAdIcon,
                clickableViews);
    }

    /**
     * onLoaded takes no arguments because the ad is already on screen by then. onError receives a
     * message string, either a fixed text for a missing id or the SDK's error message.
     */
    public static void showNativeAd(final Activity activity, final ViewGroup container, String fbAdsID, final AdLoadListener listener) {
        if (fbAdsID == null || fbAdsID.equals("")) {
            if (listener != null) listener.onError("adsId = null");
        } else {
            final com.facebook.ads.NativeAd nativeAd = new com.facebook.ads.NativeAd(activity, fbAdsID);

            nativeAd.setAdListener(new NativeAdListener() {
                @Override
                public void onError(Ad ad, AdError error) {
                    // Ad error callback
                    Log.v("Unity", "FB Native error: " + error.getErrorMessage());
                    if (listener != null) listener.onError(error.getErrorMessage());
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // A load event for any Ad other than the one created here is reported as an
                    // error, and nothing is drawn.
                    if (nativeAd == null || nativeAd != ad) {
                        if (listener != null) listener.onError("nativeAd = null");
                        return;
                    }
                    // The views are filled before onLoaded fires, so the listener sees the ad
                    // already in place.
                    FacebookNativeAds.populateAdView(nativeAd, activity, container);
                    if (listener != null) listener.onLoaded();
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Ad clicked callback
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Ad impression logged callback
                }

                @Override
                public void onMediaDownloaded(Ad ad) {

                }
            });

            // Request an ad
            nativeAd.loadAd();
        }
    }
}
