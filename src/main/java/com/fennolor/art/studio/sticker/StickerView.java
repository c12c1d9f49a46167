/*
 * Draws the sticker bitmap through the data's matrix and keeps that matrix, which onSizeChanged
 * sets once and touches and setMatrix change later. A down on the bitmap or the scale icon sets a
 * mode, move applies a translation or a scale and rotation about the centre, and up may enter edit
 * mode and passes the data to the touch-up listener. Hit tests and corner positions both go
 * through the same matrix, so they stay correct after turns and scales. Selection is kept in a
 * field: the selected listener deselects the others, and deselecting ends edit mode and tells the
 * edit-mode listener.
 */
package com.fennolor.art.studio.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.fennolor.art.studio.text.DecorateData;
import com.fennolor.art.studio.text.DecorateMatrix;
import com.fennolor.art.studio.text.DecorateView;

/**
 * A sticker on the canvas. It fills its container and draws its bitmap through the data's matrix.
 * A touch on the bitmap selects it and drags it; the scale icon turns and scales it about its
 * centre; the remove icon asks to delete it; a tap on the selected sticker enters edit mode,
 * which lasts until it is deselected.
 */
public class StickerView extends DecorateView {

    public interface StickerEditModeListener {
        void onEditModeExited(StickerView sticker);

        void onEditModeEntered(StickerView sticker);
    }

    /**
     * A gesture's mode, set on down: none ignores the moves, drag moves the sticker, scale scales
     * and turns it.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_SCALE = 2;

    public Bitmap stickerBitmap;
    public Paint stickerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Bitmap removeIcon;
    final Bitmap scaleIcon;
    private final StickerData data;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * True once the matrix holds a place, either restored or set by the first sizing.
     */
    private boolean placed;
    private boolean selected;
    private boolean editMode;
    private StickerSelector.SelectedListener selectedListener;
    private StickerEditModeListener editModeListener;
    private int mode = MODE_NONE;
    private float lastX, lastY, downX, downY;
    private boolean moved;
    /**
     * The selection state before this down, so only a tap on an already selected sticker enters
     * edit mode.
     */
    private boolean wasSelected;
    /**
     * Screen coordinates of the four corners as x, y pairs, filled by mapCorners for drawing and
     * icon hit tests.
     */
    private final float[] points = new float[8];

    /**
     * A null data places the sticker anew in the middle of the container; a restored one keeps
     * its matrix.
     */
    public StickerView(Context context, Bitmap bitmap, StickerData restoredData, Bitmap removeIcon,
                       Bitmap scaleIcon, String assetPath, String filePath) {
        super(context);
        stickerBitmap = bitmap;
        this.removeIcon = removeIcon;
        this.scaleIcon = scaleIcon;
        placed = restoredData != null;
        data = restoredData != null ? restoredData : new StickerData();
        data.assetPath = assetPath;
        data.filePath = filePath;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs only once and only with a real size, as centring needs the container's width and
        // height.
        if (!placed && w > 0 && h > 0) {
            placed = true;
            // A third of the container's width at most, centred.
            float scale = Math.min(1f, w / 3f / stickerBitmap.getWidth());
            // Example: a 600 pixel bitmap in a 900 pixel wide container scales to min(1, 300 /
            // 600) = 0.5 and starts at x = (900 - 300) / 2 = 300; a 200 pixel bitmap keeps scale
            // 1.
            data.getMatrix().setScale(scale, scale);
            data.getMatrix().postTranslate((w - stickerBitmap.getWidth() * scale) / 2f,
                    (h - stickerBitmap.getHeight() * scale) / 2f);
        }
    }

    public StickerData getStickerData() {
        return data;
    }

    @Override
    public DecorateData getData() {
        return data;
    }

    /**
     * applyMatricesToStickers first passes the parent matrix recorded at the last touch-up, then
     * the sticker's matrix followed by the photo transform. The first call therefore puts the
     * sticker back to its place relative to the photo, the second one sets the new screen matrix.
     */
    @Override
    public void setMatrix(DecorateMatrix matrix) {
        // An identity comparison: only the object stored as the parent matrix gives this branch.
        if (matrix == data.getParentMatrix()) {
            data.placeInParent();
        } else {
            data.getMatrix().set(matrix);
        }
        invalidate();
    }

    public void setBitmapAlpha(int alpha) {
        stickerPaint.setAlpha(alpha);
        invalidate();
    }

    public int getBitmapAlpha() {
        return stickerPaint.getAlpha();
    }

    public boolean isViewSelected() {
        return selected;
    }

    /**
     * Deselecting also leaves edit mode.
     */
    public void setViewSelected(boolean selected) {
        this.selected = selected;
        // Ends edit mode only on deselection and reports it once; selecting does not enter edit
        // mode.
        if (!selected && editMode) {
            editMode = false;
            if (editModeListener != null) {
                editModeListener.onEditModeExited(this);
            }
        }
        invalidate();
    }

    @Override
    public void setDecorateViewSelected(boolean selected) {
        setViewSelected(selected);
    }

    public void setTextAndStickerSelectedListner(StickerSelector.SelectedListener listener) {
        selectedListener = listener;
    }

    public void setStickerViewEditModeListener(StickerEditModeListener listener) {
        editModeListener = listener;
    }

    @Override
    public void onRemoved() {
        setViewSelected(false);
    }

    @Override
    public boolean containsPoint(float x, float y) {
        // The point is mapped back into the sticker's own coordinates and tested against its
        // unturned bounds, so the test follows rotation and scale.
        RectF bounds = new RectF(data.left, data.top, data.left + stickerBitmap.getWidth(),
                data.top + stickerBitmap.getHeight());
        float[] point = {x, y};
        android.graphics.Matrix inverse = new android.graphics.Matrix();
        data.getMatrix().invert(inverse);
        inverse.mapPoints(point);
        return bounds.contains(point[0], point[1]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (stickerBitmap == null || stickerBitmap.isRecycled()) {
            return;
        }
        canvas.save();
        canvas.concat(data.getMatrix());
        canvas.drawBitmap(stickerBitmap, data.left, data.top, stickerPaint);
        canvas.restore();
        if (selected) {
            mapCorners();
            for (int i = 0; i < 8; i += 2) {
                // The modulo joins the last corner back to the first, closing the border.
                canvas.drawLine(points[i], points[i + 1], points[(i + 2) % 8], points[(i + 3) % 8], borderPaint);
            }
            // The remove icon sits on the top left corner and the scale icon on the bottom right.
            drawIcon(canvas, removeIcon, points[0], points[1]);
            drawIcon(canvas, scaleIcon, points[4], points[5]);
        }
    }

    private void drawIcon(Canvas canvas, Bitmap icon, float x, float y) {
        if (icon != null) {
            canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight() / 2f, null);
        }
    }

    /**
     * Corners in screen coordinates, clockwise from the top left.
     */
    private void mapCorners() {
        float right = data.left + stickerBitmap.getWidth();
        float bottom = data.top + stickerBitmap.getHeight();
        float[] corners = {data.left, data.top, right, data.top, right, bottom, data.left, bottom};
        data.getMatrix().mapPoints(points, corners);
    }

    private boolean onIcon(Bitmap icon, float iconX, float iconY, float x, float y) {
        // The hit area is a circle of half the icon's larger side; a null icon has radius 0.
        float radius = icon == null ? 0 : Math.max(icon.getWidth(), icon.getHeight()) / 2f;
        return Math.hypot(x - iconX, y - iconY) <= radius;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mode = MODE_NONE;
                // Icons are hit tested only on a selected sticker, as only then are they drawn.
                if (selected) {
                    mapCorners();
                    if (onIcon(removeIcon, points[0], points[1], x, y)) {
                        // The remove icon ends the gesture here, without selecting or dragging.
                        showDeleteDialog(getContext(), this);
                        return true;
                    }
                    if (onIcon(scaleIcon, points[4], points[5], x, y)) {
                        mode = MODE_SCALE;
                    }
                }
                if (mode == MODE_NONE) {
                    if (!containsPoint(x, y)) {
                        // Returning false lets a touch outside the bitmap reach the views beneath.
                        return false;
                    }
                    mode = MODE_DRAG;
                }
                // Selection is set straight here, not through setViewSelected, so a down never
                // ends edit mode.
                wasSelected = selected;
                selected = true;
                if (selectedListener != null) {
                    selectedListener.onSelected(this);
                }
                downX = lastX = x;
                downY = lastY = y;
                moved = false;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Movement past the touch slop counts as a drag, which stops this gesture from
                // being a tap.
                if (Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    moved = true;
                }
                if (mode == MODE_DRAG) {
                    data.getMatrix().postTranslate(x - lastX, y - lastY);
                } else if (mode == MODE_SCALE) {
                    // The centre of the bitmap, mapped to the screen, is the pivot for both scale
                    // and turn.
                    float[] center = {data.left + stickerBitmap.getWidth() / 2f, data.top + stickerBitmap.getHeight() / 2f};
                    data.getMatrix().mapPoints(center);
                    double before = Math.hypot(lastX - center[0], lastY - center[1]);
                    double after = Math.hypot(x - center[0], y - center[1]);
                    // A finger resting exactly on the centre would divide by zero, so that move
                    // changes nothing.
                    if (before > 0) {
                        // Example: a finger moving from 100 to 150 pixels from the centre gives
                        // scale 1.5; the turn is the change of its angle around the centre.
                        float scale = (float) (after / before);
                        float turn = (float) Math.toDegrees(Math.atan2(y - center[1], x - center[0])
                                - Math.atan2(lastY - center[1], lastX - center[0]));
                        data.getMatrix().postScale(scale, scale, center[0], center[1]);
                        data.getMatrix().postRotate(turn, center[0], center[1]);
                    }
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // Edit mode comes only from a drag gesture that did not move, on a sticker that
                // was selected before the down.
                if (mode == MODE_DRAG && !moved && wasSelected && !editMode) {
                    editMode = true;
                    if (editModeListener != null) {
                        editModeListener.onEditModeEntered(this);
                    }
                }
                mode = MODE_NONE;
                // The data is handed to the touch-up listener after every up, whatever the mode.
                if (touchUpListener != null) {
                    touchUpListener.onTouchUp(data);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture resets the mode but neither enters edit mode nor reports a
                // touch-up.
                mode = MODE_NONE;
                return true;
        }
        // Other actions are consumed only while a gesture is in progress.
        return mode != MODE_NONE;
    }
}
