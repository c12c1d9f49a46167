package com.fennolor.art.studio.ads;

/**
 * Called once the interstitial is closed, or at once when there is none to show.
 */
public interface AdActionListener {

    void onAdClosed();
}
