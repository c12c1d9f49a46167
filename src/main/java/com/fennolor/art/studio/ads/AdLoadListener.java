package com.fennolor.art.studio.ads;

/**
 * Result of an ad that is loaded straight into a container view.
 */
public interface AdLoadListener {

    void onLoaded();

    void onError(String message);
}
