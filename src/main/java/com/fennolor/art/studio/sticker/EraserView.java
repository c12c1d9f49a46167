/*
 * Keeps a mutable ARGB_8888 copy of the sticker's bitmap and paints each finger stroke onto it
 * with a CLEAR paint, so the erased pixels become transparent. Touches are mapped through the
 * inverse of the sticker's matrix into the bitmap's own coordinates, and onDraw maps back with the
 * same matrix, so the copy lies exactly over the sticker. Finished strokes go into a list. Undo
 * and redo move strokes between that list and a redo list, then rebuild the copy from the
 * untouched original by replaying the list. After every change the listener is told the new undo
 * and redo states.
 */
package com.fennolor.art.studio.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Erases parts of a sticker's bitmap with a brush. It shows a copy of the bitmap where the
 * sticker is; each finger stroke clears pixels with the current stroke width (screen pixels) and
 * blur radius (a softer edge). Strokes can be undone and redone; getSourceBitmap is the result.
 */
public class EraserView extends View {

    public interface EraserStageListener {
        void onUndoEnabled();

        void onUndoDisabled();

        void onRedoEnabled();

        void onRedoDisabled();
    }

    /**
     * Each stroke keeps its own width and blur in bitmap units, so a replay after undo draws it as
     * it was first drawn, whatever the current settings are.
     */
    private static class Stroke {
        final Path path = new Path();
        final float width;
        final float blur;

        Stroke(float width, float blur) {
            this.width = width;
            this.blur = blur;
        }
    }

    /**
     * Never drawn on, so redraw can copy it afresh as the base for replaying the remaining
     * strokes.
     */
    private final Bitmap originalBitmap;
    /**
     * Undo and redo replace this with a new object, so getSourceBitmap should be read only after
     * editing ends.
     */
    private Bitmap sourceBitmap;
    private final Matrix matrix;
    private final Matrix inverse = new Matrix();
    private final float left;
    private final float top;
    private final int bitmapAlpha;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final List<Stroke> strokes = new ArrayList<>();
    private final List<Stroke> undone = new ArrayList<>();
    /**
     * The stroke under the finger, null between gestures, so a move or up without a seen down is
     * ignored.
     */
    private Stroke current;
    private float lastX, lastY;
    private int strokeWidth = 40;
    private int blurRadius;
    private EraserStageListener listener;

    public EraserView(Context context, StickerView sticker) {
        super(context);
        originalBitmap = sticker.stickerBitmap;
        // The copy is mutable, so CLEAR can draw into it while the original stays intact for
        // replays.
        sourceBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        StickerData data = sticker.getStickerData();
        matrix = new Matrix(data.getMatrix());
        matrix.invert(inverse);
        left = data.left;
        top = data.top;
        bitmapAlpha = sticker.getBitmapAlpha();
        bitmapPaint.setAlpha(bitmapAlpha);
    }

    public void setUndoRedoStageChangeListener(EraserStageListener listener) {
        this.listener = listener;
    }

    public Bitmap getSourceBitmap() {
        return sourceBitmap;
    }

    /**
     * The sticker's alpha from before the eraser opened.
     */
    public int getBitmapAlpha() {
        return bitmapAlpha;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        // Only strokes started after this call use the new value; finished strokes keep theirs.
        this.strokeWidth = Math.max(1, strokeWidth);
    }

    public int getBlurRadius() {
        return blurRadius;
    }

    public void setBlurRadius(int blurRadius) {
        this.blurRadius = Math.max(0, blurRadius);
    }

    public void undo() {
        if (!strokes.isEmpty()) {
            // The last stroke goes on top of the redo list, so redo brings strokes back in the
            // reverse order of undo.
            undone.add(strokes.remove(strokes.size() - 1));
            redraw();
        }
    }

    public void redo() {
        if (!undone.isEmpty()) {
            strokes.add(undone.remove(undone.size() - 1));
            redraw();
        }
    }

    private void redraw() {
        // Erasing cannot be reversed on the bitmap itself, so the result is rebuilt from the
        // original with only the strokes still in the list.
        sourceBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(sourceBitmap);
        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.path, erasePaint(stroke));
        }
        notifyStages();
        invalidate();
    }

    private void notifyStages() {
        if (listener == null) {
            return;
        }
        if (strokes.isEmpty()) {
            listener.onUndoDisabled();
        } else {
            listener.onUndoEnabled();
        }
        if (undone.isEmpty()) {
            listener.onRedoDisabled();
        } else {
            listener.onRedoEnabled();
        }
    }

    private static Paint erasePaint(Stroke stroke) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(stroke.width);
        // BlurMaskFilter needs a radius above zero, so a blur of 0 gives a hard edge with no
        // filter.
        if (stroke.blur > 0) {
            paint.setMaskFilter(new BlurMaskFilter(stroke.blur, BlurMaskFilter.Blur.NORMAL));
        }
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(matrix);
        // Uses the same matrix, offset and alpha as the sticker, so the copy covers it exactly.
        canvas.drawBitmap(sourceBitmap, left, top, bitmapPaint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float[] point = {event.getX(), event.getY()};
        inverse.mapPoints(point);
        float x = point[0] - left;
        float y = point[1] - top;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Widths are given in screen pixels and drawn in bitmap pixels.
                float scale = inverse.mapRadius(1f);
                // Example: a sticker shown at half size gives mapRadius 2, so a width of 40
                // becomes 80 bitmap pixels and still looks 40 pixels wide.
                current = new Stroke(strokeWidth * scale, blurRadius * scale);
                current.path.moveTo(x, y);
                // The tiny segment gives the path some length, so a tap without movement still
                // erases a round dot with the round cap.
                current.path.lineTo(x + 0.1f, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (current == null) {
                    return false;
                }
                // The previous point is the control point and the midpoint is the end, which
                // smooths the line; the final lineTo on up reaches the finger.
                current.path.quadTo(lastX, lastY, (x + lastX) / 2f, (y + lastY) / 2f);
                break;
            case MotionEvent.ACTION_UP:
                if (current == null) {
                    return false;
                }
                current.path.lineTo(x, y);
                // The stroke is erased into the bitmap once more before it is recorded, with its
                // last segment included.
                new Canvas(sourceBitmap).drawPath(current.path, erasePaint(current));
                strokes.add(current);
                // A new stroke ends the redo history, as redoing past it would replay strokes out
                // of order.
                undone.clear();
                current = null;
                notifyStages();
                invalidate();
                return true;
            default:
                return true;
        }
        // Down and move erase the whole path so far straight into the bitmap, so the erase shows
        // during the stroke.
        Path segment = new Path(current.path);
        new Canvas(sourceBitmap).drawPath(segment, erasePaint(current));
        // Set on down too, so the first move has a start point for its curve.
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }
}
