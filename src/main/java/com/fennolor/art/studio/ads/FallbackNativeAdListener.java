package com.fennolor.art.studio.ads;

/**
 * Result of the fallback native ad.
 */
public interface FallbackNativeAdListener {

    void onAdFailed();

    void onAdLoaded();
}
