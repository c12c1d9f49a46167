package com.fennolor.art.studio.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Even space between the items of a list: orientation 1 is a horizontal list, 2 a vertical one.
 * With includeEdge the first and last items also get the space on their outer side.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    public static final int HORIZONTAL = 1;
    public static final int VERTICAL = 2;

    private final int space;
    private final int orientation;
    private boolean includeEdge = true;

    public SpaceItemDecoration(int space, int orientation) {
        this.space = space;
        this.orientation = orientation;
    }

    public void setIncludeEdge(boolean includeEdge) {
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int count = state.getItemCount();
        int before = position == 0 && !includeEdge ? 0 : (position == 0 ? space : space / 2);
        int after = position == count - 1 && !includeEdge ? 0 : (position == count - 1 ? space : space / 2);
        if (orientation == HORIZONTAL) {
            outRect.set(before, 0, after, 0);
        } else {
            outRect.set(0, before, 0, after);
        }
    }
}
