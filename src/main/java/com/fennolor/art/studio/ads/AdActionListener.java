package com.fennolor.art.studio.ads;

/**
 * Told when an interstitial ad is over, or when none could show.
 */
public interface AdActionListener {
    void onAdCompleted();
}
