/*
 * Adds a full-size loading layer with a looping Lottie animation on top of a container and
 * switches it on and off. attach must run first with a non-null container, because until then both
 * views are null and show and hide do nothing.
 */
package com.fennolor.art.studio.social.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cas.flower.photo.frames.photo.editor.R;

import com.airbnb.lottie.LottieAnimationView;

public class LoadingOverlay {
    private View loadingView;
    private LottieAnimationView lottieView;

    /**
     * The view is inflated without a parent and then added as the container's last child, so it is
     * drawn over earlier children. Passing -1 as the colour keeps the layout's own background.
     */
    public void attach(Context context, ViewGroup containView, int backgroundColor) {
        if (containView != null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            loadingView = inflater.inflate(R.layout.layout_loading_view, null);
            loadingView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            if (backgroundColor != -1) {
                loadingView.setBackgroundColor(backgroundColor);
            }
            lottieView = loadingView.findViewById(R.id.lav_loading);
            containView.addView(loadingView);
        }
    }

    public void hide() {
        if (lottieView != null && loadingView != null) {
            lottieView.setVisibility(View.GONE);
            lottieView.cancelAnimation();
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * The loading.json asset is set again on every call and looped until hide cancels it.
     */
    public void show() {
        if (lottieView != null && loadingView != null) {
            lottieView.setAnimation("loading.json");
            lottieView.loop(true);
            lottieView.playAnimation();
            lottieView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.VISIBLE);
        }
    }
}
