// Stand-in for the StartApp SDK (com.startapp:inapp-sdk, not served here): an ad that never
// loads, since this build has no ad network. Only the members the app calls.
package com.startapp.sdk.adsbase;

import android.content.Context;

public abstract class Ad {

    protected final Context context;

    protected Ad(Context context) {
        this.context = context;
    }
}
