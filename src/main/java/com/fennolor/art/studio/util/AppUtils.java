package com.fennolor.art.studio.util;

import android.content.Context;

public class AppUtils {

    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
