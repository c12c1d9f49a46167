/*
 * Lets the user pick a crop rectangle on a bitmap. onMeasure sets scale, the factor from bitmap
 * pixels to view pixels. onDraw multiplies the box by it and onTouchEvent divides touches by it,
 * so the box never leaves bitmap coordinates. scale stays 1 until the first measure pass. setMode
 * resets the box to the largest centred box of the mode's ratio. Touches then resize from a corner
 * or move the whole box, each clamped to the bitmap. Callers read the result through the four
 * get…Pos methods.
 */
package com.fennolor.art.studio.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the bitmap fitted into the screen size with a crop box over it. The mode fixes the box's
 * aspect ratio (mode 0 is free); a drag inside the box moves it, a drag near a corner resizes it.
 * The box is kept in bitmap pixels.
 */
public class CropView extends View {

    /** Width and height of each mode's ratio; mode 0 (free) has none. */
    static final int[][] RATIOS = {
            null, {1, 1}, {2, 3}, {3, 2}, {3, 4}, {4, 3}, {4, 5}, {5, 4}, {9, 16}, {16, 9}, {1, 2}
    };

    /**
     * Is drawn, never changed, and bounds the box.
     */
    private final Bitmap bitmap;
    /**
     * Upper bounds on the view's size in pixels; the parent's limits can shrink them further.
     */
    private final int maxWidth;
    private final int maxHeight;
    private final RectF box = new RectF();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    /**
     * A corner's touch reach on screen, 24 dp. Twice this is also the smallest box side while
     * resizing.
     */
    private final float handleSize;
    private float scale = 1f;
    private int mode;
    /**
     * Index of the corner being dragged, as returned by findCorner; -1 when none is.
     */
    private int dragCorner = -1;
    private boolean dragging;
    /**
     * The previous touch point in bitmap pixels, so moveBy receives deltas in bitmap pixels too.
     */
    private float lastX, lastY;

    public CropView(Context context, String tag, int width, int height, Bitmap bitmap, int borderWidthDp) {
        super(context);
        setTag(tag);
        this.bitmap = bitmap;
        this.maxWidth = width;
        this.maxHeight = height;
        float density = context.getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        // The border is drawn twice as thick as the given dp value.
        borderPaint.setStrokeWidth(borderWidthDp * 2 * density);
        shadePaint.setColor(0x99000000);
        handleSize = 24 * density;
        // Until setMode is called, the box covers the whole bitmap, as in free mode.
        box.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Replaces any box the user made. A mode outside 0 to 10 throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setMode(int mode) {
        this.mode = mode;
        int[] ratio = RATIOS[mode];
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        if (ratio == null) {
            box.set(0, 0, w, h);
        } else {
            float boxW = w;
            // Tries full width first and falls back to full height. For 4000x3000 in mode 8
            // (9:16), boxH = 7111 is too tall, so the box becomes 1687.5x3000 with its left edge
            // at 1156.25.
            float boxH = w * ratio[1] / ratio[0];
            if (boxH > h) {
                boxH = h;
                boxW = h * ratio[0] / ratio[1];
            }
            box.set((w - boxW) / 2f, (h - boxH) / 2f, (w + boxW) / 2f, (h + boxH) / 2f);
        }
        invalidate();
    }

    public int getLeftPos() {
        return Math.round(box.left);
    }

    public int getTopPos() {
        return Math.round(box.top);
    }

    public int getRightPos() {
        return Math.round(box.right);
    }

    public int getBottomPos() {
        return Math.round(box.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availW = maxWidth;
        int availH = maxHeight;
        // An UNSPECIFIED spec has no size to respect, so only maxWidth and maxHeight apply.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            availW = Math.min(availW, MeasureSpec.getSize(widthMeasureSpec));
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            availH = Math.min(availH, MeasureSpec.getSize(heightMeasureSpec));
        }
        // Fits the whole bitmap while keeping its aspect. 4000x3000 in 1080x1500 gives scale =
        // 0.27 and a view of 1080x810.
        scale = Math.min(availW / (float) bitmap.getWidth(), availH / (float) bitmap.getHeight());
        setMeasuredDimension(Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Stretches the bitmap to the measured size, which already has its aspect.
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
        float l = box.left * scale, t = box.top * scale, r = box.right * scale, b = box.bottom * scale;
        // Four bands shade everything outside the box. Top and bottom span the full width, while
        // left and right span only between them, so no area is darkened twice.
        canvas.drawRect(0, 0, getWidth(), t, shadePaint);
        canvas.drawRect(0, b, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, t, l, b, shadePaint);
        canvas.drawRect(r, t, getWidth(), b, shadePaint);
        canvas.drawRect(l, t, r, b, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() / scale;
        float y = event.getY() / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragCorner = findCorner(x, y);
                // A corner takes priority over the inside. A touch outside both returns false, so
                // this view receives none of the later events of that gesture.
                dragging = dragCorner >= 0 || box.contains(x, y);
                lastX = x;
                lastY = y;
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (dragCorner >= 0) {
                    resizeTo(x, y);
                } else if (dragging) {
                    moveBy(x - lastX, y - lastY);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            // Up, cancel and any other action end the drag.
            default:
                dragging = false;
                dragCorner = -1;
                return true;
        }
    }

    /** 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left, -1 none. */
    private int findCorner(float x, float y) {
        // Dividing by scale keeps the touch target the same size on screen. At density 3 and scale
        // 0.27, reach is about 267 bitmap pixels.
        float reach = handleSize / scale;
        float[][] corners = {{box.left, box.top}, {box.right, box.top}, {box.right, box.bottom}, {box.left, box.bottom}};
        // Corners are tried in order and the first in reach wins, which matters when the box is
        // small enough for reaches to overlap.
        for (int i = 0; i < corners.length; i++) {
            if (Math.abs(corners[i][0] - x) < reach && Math.abs(corners[i][1] - y) < reach) {
                return i;
            }
        }
        return -1;
    }

    private void moveBy(float dx, float dy) {
        // Shortens the step so the box stays inside the bitmap. With left = 100, a step of -150
        // becomes -100.
        dx = Math.max(-box.left, Math.min(dx, bitmap.getWidth() - box.right));
        dy = Math.max(-box.top, Math.min(dy, bitmap.getHeight() - box.bottom));
        box.offset(dx, dy);
    }

    /** Moves the dragged corner; the opposite corner stays, and a fixed ratio is kept. */
    private void resizeTo(float x, float y) {
        float minSize = handleSize * 2 / scale;
        // The anchor is the corner opposite the dragged one: corners 1 and 2 keep the left edge,
        // and corners 2 and 3 keep the top edge.
        float anchorX = dragCorner == 1 || dragCorner == 2 ? box.left : box.right;
        float anchorY = dragCorner >= 2 ? box.top : box.bottom;
        x = Math.max(0, Math.min(x, bitmap.getWidth()));
        y = Math.max(0, Math.min(y, bitmap.getHeight()));
        // Size is the distance from the anchor on either side of it, and the box stays on the
        // dragged corner's side.
        float w = Math.max(minSize, Math.abs(x - anchorX));
        float h = Math.max(minSize, Math.abs(y - anchorY));
        int[] ratio = RATIOS[mode];
        if (ratio != null) {
            // Height follows width, then both shrink to fit the room beyond the anchor. For 1:1 on
            // 4000x3000, anchor (1000,500) and finger (3500,2000), the box becomes
            // (1000,500)-(3500,3000).
            h = w * ratio[1] / ratio[0];
            float maxH = anchorY == box.top ? bitmap.getHeight() - anchorY : anchorY;
            float maxW = anchorX == box.left ? bitmap.getWidth() - anchorX : anchorX;
            if (h > maxH) {
                h = maxH;
                w = h * ratio[0] / ratio[1];
            }
            if (w > maxW) {
                w = maxW;
                h = w * ratio[1] / ratio[0];
            }
        }
        // The box grows away from the anchor: rightward when the anchor is the left edge, and
        // leftward otherwise.
        float left = anchorX == box.left ? anchorX : anchorX - w;
        float top = anchorY == box.top ? anchorY : anchorY - h;
        box.set(left, top, left + w, top + h);
    }
}
