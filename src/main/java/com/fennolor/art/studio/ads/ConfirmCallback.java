package com.fennolor.art.studio.ads;

/**
 * Answer of the reward dialog: deferred until the rewarded video ends, or go on at once.
 */
public interface ConfirmCallback {

    void onDeferred();

    void onProceed();
}
