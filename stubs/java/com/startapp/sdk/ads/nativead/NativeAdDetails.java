// Stand-in for the StartApp SDK (not served here): one loaded native ad.
package com.startapp.sdk.ads.nativead;

import android.view.View;

public interface NativeAdDetails {

    String getTitle();

    String getDescription();

    String getImageUrl();

    String getSecondaryImageUrl();

    boolean isApp();

    void registerViewForInteraction(View view);
}
