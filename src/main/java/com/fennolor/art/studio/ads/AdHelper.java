package com.fennolor.art.studio.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Banner and interstitial ads of Google Mobile Ads. A banner that fails to load leaves its
 * container empty.
 */
public class AdHelper {

    static final String BANNER_UNIT = "ca-app-pub-3940256099942544/6300978111";

    public static void loadBanner(Activity activity, ViewGroup container, int type) {
        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(BANNER_UNIT);
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Minimal form until the ads area writes the interstitial: none is kept loaded, so the caller
     * goes on at once.
     */
    public static void showInterstitial(Activity activity, AdActionListener listener) {
        listener.onAdCompleted();
    }
}
