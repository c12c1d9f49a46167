/*
 * Holds one interstitial and one rewarded video in a lazily created singleton, loading each ahead
 * of use and loading the next interstitial whenever one closes. Nothing loads until init has
 * supplied a context, and nothing loads for premium users. AdHelper reads availability here and
 * registers the listener that a closing interstitial calls.
 */
package com.fennolor.art.studio.ads;

import android.content.Context;

import com.fennolor.art.studio.social.ui.UserPrefs;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import cas.flower.photo.frames.photo.editor.R;

/**
 * Keeps the full-screen ads (interstitial, rewarded video) loaded ahead of their use.
 */
public class AdManager {

    private static AdManager instance;

    private Context context;
    private InterstitialAd interstitialAd;
    private RewardedAd rewardedAd;
    private AdListener interstitialListener;

    public static synchronized AdManager getInstance() {
        if (instance == null) instance = new AdManager();
        return instance;
    }

    public void init(Context context) {
        // The application context is kept, so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    /** Ads are off for premium users. */
    public boolean isAdsEnabled() {
        // False before init has run.
        return context != null && !UserPrefs.isPremium(context);
    }

    public boolean isInterstitialAvailable() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    public boolean isRewardedAvailable() {
        return rewardedAd != null && rewardedAd.isLoaded();
    }

    InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }

    RewardedAd getRewardedAd() {
        return rewardedAd;
    }

    /** The listener of the interstitial being shown; reset by each load. */
    void setInterstitialListener(AdListener listener) {
        interstitialListener = listener;
    }

    void loadInterstitial() {
        // Skips when ads are off, an ad is ready or one is still loading, so repeated calls start
        // at most one request.
        if (!isAdsEnabled() || isInterstitialAvailable() || (interstitialAd != null && interstitialAd.isLoading())) return;
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.admob_interstitial_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // The listener is taken and cleared before it is called, so each shown ad's
                // listener fires once and a later close does not call a stale one.
                AdListener listener = interstitialListener;
                interstitialListener = null;
                if (listener != null) listener.onAdClosed();
                // The next interstitial starts loading right after a close.
                loadInterstitial();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    void loadRewarded() {
        if (!isAdsEnabled() || isRewardedAvailable()) return;
        rewardedAd = new RewardedAd(context, context.getString(R.string.admob_rewarded_id));
        // The load callback overrides nothing; availability is checked later through isLoaded.
        rewardedAd.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback());
    }
}
