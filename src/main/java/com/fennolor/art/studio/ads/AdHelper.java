package com.fennolor.art.studio.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Banner and interstitial ads of Google Mobile Ads. A banner that fails to load leaves its
 * container empty; the interstitial listener hears onAdCompleted when the ad closes or when no
 * ad loads.
 */
public class AdHelper {

    static final String BANNER_UNIT = "ca-app-pub-3940256099942544/6300978111";
    static final String INTERSTITIAL_UNIT = "ca-app-pub-3940256099942544/1033173712";

    public static void loadBanner(Activity activity, ViewGroup container, int type) {
        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(BANNER_UNIT);
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    public static void showInterstitial(Activity activity, AdActionListener listener) {
        final InterstitialAd interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(INTERSTITIAL_UNIT);
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitial.show();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                listener.onAdCompleted();
            }

            @Override
            public void onAdClosed() {
                listener.onAdCompleted();
            }
        });
        interstitial.loadAd(new AdRequest.Builder().build());
    }
}
