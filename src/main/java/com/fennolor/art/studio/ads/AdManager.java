package com.fennolor.art.studio.ads;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;

/**
 * Holds the interstitial and rewarded ads once the ad network has served them.
 */
public class AdManager {

    private static AdManager instance;

    private InterstitialAd interstitialAd;
    private RewardedAd rewardedAd;

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public boolean isRewardedAvailable() {
        return rewardedAd != null && rewardedAd.isLoaded();
    }

    public boolean isInterstitialAvailable() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }
}
