package com.fennolor.art.studio.ads;

/**
 * Result of an ad load that hands the loaded ad object to the caller (an AdMob AdView or
 * UnifiedNativeAd, or a Facebook NativeAd).
 */
public interface AdLoadCallback {

    void onFailure();

    void onLoaded(Object ad);
}
