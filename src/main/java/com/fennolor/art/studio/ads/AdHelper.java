/*
 * Wraps several ad SDKs behind static calls whose callers only learn whether an ad loaded or
 * failed. Each call first asks adsEnabled, which also hands AdManager a context. When ads are off,
 * the caller is answered straight away with a failure or a close. The native ad loads race a
 * ten-second timer through a Once object, so the caller is answered once, by whichever comes
 * first. Full-screen ads come from the AdManager singleton, and the rewarded video's result goes
 * to one static callback set beforehand by setRewardCallback.
 */
package com.fennolor.art.studio.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.art.studio.ads.facebook.FacebookNativeAds;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.squareup.picasso.Picasso;
import com.startapp.sdk.ads.nativead.NativeAdDetails;
import com.startapp.sdk.ads.nativead.NativeAdPreferences;
import com.startapp.sdk.ads.nativead.StartAppNativeAd;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

import cas.flower.photo.frames.photo.editor.R;

/**
 * Loads and shows the app's ads. Premium users get none: nothing is requested for them, and a
 * caller waiting for an ad is answered at once. A load that gets no answer in time counts as
 * failed, so the caller's fallback runs.
 */
public class AdHelper {

    /**
     * Ten seconds, in milliseconds, before a native load is treated as failed.
     */
    static final long LOAD_TIMEOUT_MS = 10000;

    /**
     * Only one reward callback is held at a time; each setRewardCallback replaces the previous
     * one.
     */
    private static BooleanCallback rewardCallback;

    private static boolean adsEnabled(Context context) {
        AdManager manager = AdManager.getInstance();
        // init runs on every check, so isAdsEnabled, which is false without a context, works even
        // if nothing called init before.
        manager.init(context);
        return manager.isAdsEnabled();
    }

    /** Runs the timeout once, unless the load answered first. */
    private static abstract class Once implements Runnable {
        /**
         * Set by whichever of the timer or the load callback calls finish first; later callers get
         * false and do nothing.
         */
        private boolean done;

        boolean finish() {
            if (done) return false;
            done = true;
            return true;
        }

        void startTimer() {
            // The timer is never removed; after a load has answered, its run finds done set and
            // does nothing. Example: a load answering at 3 s is reported then, and the run at 10 s
            // is ignored.
            new Handler(Looper.getMainLooper()).postDelayed(this, LOAD_TIMEOUT_MS);
        }
    }

    /** The Facebook native ad, added into the container. */
    public static void loadNativeAd(Activity activity, ViewGroup container, final AdLoadListener listener) {
        if (!adsEnabled(activity)) {
            // Answered at once with an error so the caller can move on to its fallback.
            if (listener != null) listener.onError("ads off");
            return;
        }
        final Once once = new Once() {
            @Override
            public void run() {
                if (finish() && listener != null) listener.onError("timeout");
            }
        };
        FacebookNativeAds.showNativeAd(activity, container, activity.getString(R.string.fb_native_id), new AdLoadListener() {
            @Override
            public void onLoaded() {
                if (once.finish() && listener != null) listener.onLoaded();
            }

            @Override
            public void onError(String message) {
                if (once.finish() && listener != null) listener.onError(message);
            }
        });
        once.startTimer();
    }

    /** The StartApp native ad, shown in the container, for when the Facebook one fails. */
    public static void loadFallbackNativeAd(final Activity activity, final ViewGroup container, int imageSize, final FallbackNativeAdListener listener) {
        if (!adsEnabled(activity)) {
            if (listener != null) listener.onAdFailed();
            return;
        }
        final Once once = new Once() {
            @Override
            public void run() {
                if (finish() && listener != null) listener.onAdFailed();
            }
        };
        final StartAppNativeAd nativeAd = new StartAppNativeAd(activity);
        NativeAdPreferences preferences = new NativeAdPreferences()
                .setAdsNumber(1)
                .setAutoBitmapDownload(true)
                .setPrimaryImageSize(imageSize);
        nativeAd.loadAd(preferences, new AdEventListener() {
            @Override
            public void onReceiveAd(Ad ad) {
                // An ad arriving after the timeout is dropped, so a caller already told of the
                // failure is not told again.
                if (!once.finish()) return;
                // A received batch with no ad in it counts as a failure.
                if (nativeAd.getNativeAds().isEmpty()) {
                    if (listener != null) listener.onAdFailed();
                    return;
                }
                showFallbackAd(activity, container, nativeAd.getNativeAds().get(0));
                if (listener != null) listener.onAdLoaded();
            }

            @Override
            public void onFailedToReceiveAd(Ad ad) {
                if (once.finish() && listener != null) listener.onAdFailed();
            }
        });
        once.startTimer();
    }

    private static void showFallbackAd(Activity activity, ViewGroup container, NativeAdDetails ad) {
        View adView = LayoutInflater.from(activity).inflate(R.layout.native_ad_fallback, container, false);
        // The secondary image URL fills the icon view.
        Picasso.with(activity).load(ad.getSecondaryImageUrl()).into((ImageView) adView.findViewById(R.id.ad_app_icon));
        ((TextView) adView.findViewById(R.id.ad_headline)).setText(ad.getTitle());
        ((TextView) adView.findViewById(R.id.ad_body)).setText(ad.getDescription());
        ((TextView) adView.findViewById(R.id.ad_call_to_action)).setText(ad.isApp() ? "Install" : "Open");
        // Earlier content is removed so the container holds only this ad, and the view is
        // registered for clicks only once it is in place.
        container.removeAllViews();
        container.addView(adView);
        ad.registerViewForInteraction(adView);
    }

    /** An AdMob native ad for the sponsored card; onFailure when none comes. */
    public static void loadAdMobNativeAd(Context context, final AdLoadCallback callback) {
        if (!adsEnabled(context)) {
            // callback is called without a null check, so it must not be null here.
            callback.onFailure();
            return;
        }
        final Once once = new Once() {
            @Override
            public void run() {
                if (finish()) callback.onFailure();
            }
        };
        AdLoader loader = new AdLoader.Builder(context, context.getString(R.string.admob_native_id))
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                        if (once.finish()) callback.onLoaded(ad);
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        if (once.finish()) callback.onFailure();
                    }
                })
                .build();
        loader.loadAd(new AdRequest.Builder().build());
        once.startTimer();
    }

    /** Loads the interstitial again, e.g. after the editor closed; the callback gets the result. */
    public static void reloadInterstitial(Activity activity, AdLoadCallback callback) {
        if (!adsEnabled(activity)) {
            if (callback != null) callback.onFailure();
            return;
        }
        AdManager manager = AdManager.getInstance();
        // loadInterstitial returns at once, and it does nothing when an ad is already loaded or
        // loading. The check below reports only whether one is loaded at this moment, so a load
        // just started gives onFailure.
        manager.loadInterstitial();
        if (callback == null) return;
        if (manager.isInterstitialAvailable()) callback.onLoaded(manager.getInterstitialAd());
        else callback.onFailure();
    }

    /** A banner in the container (type 1 a plain banner, else a medium rectangle). */
    public static void loadBanner(Context context, final ViewGroup container, int type) {
        if (!adsEnabled(context)) {
            // The container is hidden instead of left empty when ads are off, and again when the
            // banner fails to load.
            container.setVisibility(View.GONE);
            return;
        }
        AdView adView = new AdView(context);
        // type 1 gives a standard banner; any other value gives a medium rectangle.
        adView.setAdSize(type == 1 ? AdSize.BANNER : AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(context.getString(R.string.admob_banner_id));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                container.setVisibility(View.GONE);
            }
        });
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the interstitial if one is loaded; the listener is called once it is closed, or at
     * once when there is none. Another one is loaded for next time.
     */
    public static void showInterstitial(Context context, final AdActionListener listener) {
        AdManager manager = AdManager.getInstance();
        // With ads on but nothing loaded, a load is started for next time and the listener still
        // runs at once, so the caller never waits on an ad.
        if (!adsEnabled(context) || !manager.isInterstitialAvailable()) {
            if (adsEnabled(context)) manager.loadInterstitial();
            if (listener != null) listener.onAdClosed();
            return;
        }
        // AdManager clears this listener before calling it when the ad closes, so it runs once.
        manager.setInterstitialListener(new AdListener() {
            @Override
            public void onAdClosed() {
                if (listener != null) listener.onAdClosed();
            }
        });
        manager.getInterstitialAd().show();
    }

    /** The callback that learns whether the rewarded video was watched to its end. */
    public static void setRewardCallback(Context context, BooleanCallback callback) {
        rewardCallback = callback;
        // Loading starts here so a video may be ready by the time showRewardDialog runs.
        if (adsEnabled(context)) AdManager.getInstance().loadRewarded();
    }

    /**
     * Offers a video for a locked pack. With a rewarded video the download waits for the reward
     * (onDeferred); with only an interstitial it goes on (onProceed) and the interstitial follows;
     * with neither the pack stays locked.
     */
    public static void showRewardDialog(final Activity activity, final ConfirmCallback callback) {
        final AdManager manager = AdManager.getInstance();
        boolean ads = adsEnabled(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.reward_dialog_title);
        if (ads && manager.isRewardedAvailable()) {
            builder.setMessage(R.string.reward_dialog_message)
                    .setPositiveButton(R.string.reward_dialog_watch, (dialog, which) -> {
                        // onDeferred runs before the video shows, so the caller holds the download
                        // until rewardCallback answers.
                        callback.onDeferred();
                        manager.getRewardedAd().show(activity, new RewardedAdCallback() {
                            private boolean earned;

                            @Override
                            public void onUserEarnedReward(RewardItem reward) {
                                earned = true;
                            }

                            @Override
                            public void onRewardedAdClosed() {
                                // earned stays false if the video is closed before the reward, and
                                // the callback then gets false. The next video is loaded for a
                                // later offer.
                                if (rewardCallback != null) rewardCallback.onResult(earned);
                                manager.loadRewarded();
                            }
                        });
                    })
                    .setNegativeButton(android.R.string.cancel, null);
        } else if (ads && manager.isInterstitialAvailable()) {
            builder.setMessage(R.string.reward_dialog_message)
                    .setPositiveButton(R.string.reward_dialog_watch, (dialog, which) -> callback.onProceed())
                    .setNegativeButton(android.R.string.cancel, null);
        } else {
            // Loads start so that a later offer may have a video; this time the dialog shows only
            // an OK button.
            if (ads) {
                manager.loadRewarded();
                manager.loadInterstitial();
            }
            builder.setMessage(R.string.reward_dialog_no_video).setPositiveButton(android.R.string.ok, null);
        }
        builder.show();
    }
}
