package com.fennolor.art.studio.social.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;

import cas.flower.photo.frames.photo.editor.R;

public class TutorialHelper {
    /**
     * isLeft only changes the value passed to the last builder call, 40 instead of 60; every other
     * setting is fixed.
     */
    public static void showTutorial(Activity activity, View view, String contentTitle, String contentText, boolean isLeft) {
        int radius = 60;
        if (isLeft) radius = 40;
        c.c.a.b_2 sequence = c.c.a.b_2
                .l(view, contentTitle, contentText)
                .o(R.color.color_tutorial)
                .n(0.86f)
                .q(R.color.white)
                .y(20)
                .w(R.color.white)
                .f(18)
                .d(R.color.white)
                .t(R.color.white)
                .u(Typeface.SANS_SERIF)
                .h(R.color.black)
                .k(true)
                .b(true)
                .v(false)
                .A(true)
                .s(radius);

        // The listener only calls its super method and adds nothing to the default behaviour.
        c.c.a.c_2.w(activity, sequence, new c.c.a.c_2.m() {
            @Override
            public void c(c.c.a.c_2 btvHideSensitivity) {
                super.c(btvHideSensitivity);

            }
        });
    }

}
