package com.fennolor.art.studio.ads;

/**
 * Result of a rewarded video: true when the reward was earned.
 */
public interface BooleanCallback {

    void onResult(boolean playAd);
}
