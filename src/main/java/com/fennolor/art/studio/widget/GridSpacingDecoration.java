/*
 * Sets the outer rectangle of each grid cell so that gaps between columns come out equal. Each
 * cell takes its column and span from GridLayoutManager's layout params when present, and falls
 * back to the adapter position modulo spanCount otherwise. Both gap modes split one spacing
 * between the two neighbours in proportion to the column index.
 */
package com.fennolor.art.studio.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Equal gaps between the cells of a grid of spanCount columns; with includeEdge also along the
 * outer edges. Cells that span the whole row (titles) get the edge gaps only.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount;
    private final int spacing;
    private final boolean includeEdge;

    public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Views being removed or not yet bound have no adapter position, and they keep whatever
        // offsets they had.
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) return;
        int column = position % spanCount;
        int spanSize = 1;
        if (view.getLayoutParams() instanceof GridLayoutManager.LayoutParams) {
            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            column = params.getSpanIndex();
            spanSize = params.getSpanSize();
        }
        int endColumn = column + spanSize;
        if (includeEdge) {
            // With spanCount 3 and spacing 30, columns 0, 1 and 2 get left/right 30/10, 20/20 and
            // 10/30. Each inner gap is 10+20 or 20+10, which is 30, the same as the outer edges.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = endColumn * spacing / spanCount;
            // Half a spacing above and below gives a full spacing between rows, but only half at
            // the list's top and bottom.
            outRect.top = spacing / 2;
            outRect.bottom = spacing / 2;
        } else {
            // With spanCount 3 and spacing 30 this gives left/right 0/20, 10/10 and 20/0, so the
            // inner gaps are 20 and the edges are 0. A full-width cell gets 0 on both sides.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - endColumn * spacing / spanCount;
            outRect.bottom = spacing;
        }
    }
}
