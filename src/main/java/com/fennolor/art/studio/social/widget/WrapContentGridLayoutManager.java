package com.fennolor.art.studio.social.widget;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * A vertical grid that measures to its content, so a list with wrap_content height (e.g. inside a
 * scrolling profile) shows all its rows; RecyclerView's auto-measure does the measuring.
 */
public class WrapContentGridLayoutManager extends GridLayoutManager {

    public WrapContentGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
