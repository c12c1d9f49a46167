/*
 * Shows a TapTargetView spotlight over a given view with a title and text, in a fixed
 * white-on-tutorial-colour style.
 */
package com.fennolor.art.studio.social.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;

import cas.flower.photo.frames.photo.editor.R;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

public class TutorialHelper {
    /**
     * The target radius is 60, or 40 when isLeft is true. The spotlight can be cancelled by
     * tapping outside it, and the target is left transparent and untinted, so the real view shows
     * through.
     */
    public static void showTutorial(Activity activity, View view, String contentTitle, String contentText, boolean isLeft) {
        int radius = 60;
        if (isLeft) radius = 40;
        TapTarget target = TapTarget
                .forView(view, contentTitle, contentText)
                .outerCircleColor(R.color.color_tutorial)
                .outerCircleAlpha(0.86f)
                .targetCircleColor(R.color.white)
                .titleTextSize(20)
                .titleTextColor(R.color.white)
                .descriptionTextSize(18)
                .descriptionTextColor(R.color.white)
                .textColor(R.color.white)
                .textTypeface(Typeface.SANS_SERIF)
                .dimColor(R.color.black)
                .drawShadow(true)
                .cancelable(true)
                .tintTarget(false)
                .transparentTarget(true)
                .targetRadius(radius);

        TapTargetView.showFor(activity, target, new TapTargetView.Listener() {
            @Override
            public void onTargetClick(TapTargetView tapTargetView) {
                // Only defers to the default listener behaviour; no extra action runs on a target
                // click.
                super.onTargetClick(tapTargetView);

            }
        });
    }

}
