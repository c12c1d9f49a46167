package com.fennolor.art.studio.ads;

/**
 * Result of the fallback native ad.
 */
public interface NativeAdListener2 {

    void onAdFailed();

    void onAdLoaded();
}
