// Stand-in for the StartApp SDK (not served here): the medium-rectangle banner view. It shows
// nothing, as the network has no ad to fill it.
package com.startapp.sdk.ads.banner;

import android.content.Context;
import android.widget.FrameLayout;

public class Mrec extends FrameLayout {

    public Mrec(Context context) {
        super(context);
    }
}
