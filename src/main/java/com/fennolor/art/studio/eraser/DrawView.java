/*
 * Erases or blurs a photo by brush. Three bitmaps of the photo's size are kept: a mask painted
 * from the strokes, a scratch layer, and the result that onDraw shows through a view matrix. Every
 * touch either adds to the current stroke, with its point mapped back into photo pixels through
 * the inverse matrix, or moves and zooms the matrix. rebuild replays all strokes into the mask and
 * then calls compose, which merges the photo and the hidden layer through that mask. Undo and redo
 * move strokes between two lists and then rebuild. Every change to the matrix must pass through
 * updateMatrix so the inverse stays in step.
 */
package com.fennolor.art.studio.eraser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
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
 * Brush canvas of the blur/cut eraser. The brush paints a mask over the photo; where the mask is,
 * the hidden layer shows: a blurred copy of the photo in blur mode, nothing (a cut) otherwise.
 * Mode 1 shows the photo with the hidden layer brushed in; mode 2 the reverse, the hidden layer
 * with the photo brushed in. Restore strokes take the mask away again. Every finished stroke can
 * be undone and redone. With erasing off, one finger moves the view and two fingers zoom it.
 */
public class DrawView extends View {

    /**
     * One finger gesture in photo pixel coordinates. Its width, hardness and restore flag are
     * fixed when it starts, so later setter calls do not alter strokes already drawn.
     */
    private static class Stroke {
        final Path path = new Path();
        final float width;
        final int hardness;
        final boolean restore;

        Stroke(float width, int hardness, boolean restore) {
            this.width = width;
            this.hardness = hardness;
            this.restore = restore;
        }
    }

    /**
     * The photo is drawn from but never changed or recycled by this view. The caller keeps
     * ownership of it.
     */
    private final Bitmap sourceBitmap;
    private final boolean blurMode;
    /**
     * Only its alpha matters: strokes paint it opaque black with soft edges, and restore strokes
     * clear it.
     */
    private final Bitmap maskBitmap;
    /**
     * A scratch bitmap that compose refills each time with the top image clipped to the mask.
     */
    private final Bitmap layerBitmap;
    /**
     * The bitmap that onDraw paints and that getResultBitmap copies.
     */
    private final Bitmap resultBitmap;
    /**
     * The blurred photo is made lazily by hiddenLayer and kept until setBlurLevel drops it.
     */
    private Bitmap blurredBitmap;
    private int blurLevel = 10;

    /**
     * Finished strokes in the order they were drawn. The order matters because restore strokes
     * clear whatever came before them.
     */
    private final List<Stroke> strokes = new ArrayList<>();
    /**
     * Undone strokes, with the most recently undone at the end. Any new finished stroke empties
     * this list.
     */
    private final List<Stroke> redoStrokes = new ArrayList<>();
    private Stroke currentStroke;
    /**
     * Measured in screen pixels. It is converted to photo pixels when a stroke starts.
     */
    private int strokeWidth = 50;
    private int hardness = 50;
    private boolean restore;
    private boolean eraseEnabled = true;
    /**
     * The value 1 puts the hidden layer over the photo. compose treats any other value as the
     * reverse arrangement.
     */
    private int mode = 1;

    /**
     * matrix maps photo pixels to view pixels, and inverse maps touch points back the other way.
     */
    private final Matrix matrix = new Matrix();
    private final Matrix inverse = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private float lastX, lastY, lastSpacing;

    private CutEraserView undoStateListener;
    /**
     * Both calls do nothing when their source list is empty. Otherwise they move the last stroke
     * across and repaint the whole mask, so the result matches the remaining strokes.
     */
    private final UndoRedoListener undoRedoListener = new UndoRedoListener() {
        @Override
        public void onUndo() {
            if (!strokes.isEmpty()) {
                redoStrokes.add(strokes.remove(strokes.size() - 1));
                rebuild();
            }
        }

        @Override
        public void onRedo() {
            if (!redoStrokes.isEmpty()) {
                strokes.add(redoStrokes.remove(redoStrokes.size() - 1));
                rebuild();
            }
        }
    };

    public DrawView(Context context, Bitmap bitmap, boolean blurMode) {
        super(context);
        this.sourceBitmap = bitmap;
        this.blurMode = blurMode;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        layerBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        resultBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The mask starts empty, so this first compose fills the result with the plain photo, or
        // with nothing when mode 1 has no hidden layer.
        rebuild();
    }

    public void setOnUndoStateListener(CutEraserView listener) {
        // The listener is told nothing now. It gets the undo and redo states at the next rebuild.
        undoStateListener = listener;
    }

    public UndoRedoListener getUndoRedoListener() {
        return undoRedoListener;
    }

    public void setStrokeWidth(int width) {
        strokeWidth = width;
    }

    /** Edge hardness of the next strokes, 0 (softest) to 100 (hard). */
    public void setHardness(int hardness) {
        this.hardness = hardness;
    }

    /** How strongly the hidden layer is blurred, as a radius in pixels. */
    public void setBlurLevel(int level) {
        blurLevel = level;
        // Clearing the cache makes the following compose blur the photo again at the new radius.
        blurredBitmap = null;
        compose();
    }

    public void setRestore(boolean restore) {
        this.restore = restore;
    }

    /** True lets touches paint; false lets them move and zoom the view. */
    public void setEraseEnabled(boolean eraseEnabled) {
        this.eraseEnabled = eraseEnabled;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        // Only the merge is redone here. The mask stays as it is, so the same strokes now reveal
        // the other image.
        this.mode = mode;
        compose();
    }

    public void setScale(float scale) {
        // This replaces the whole matrix, so any earlier pan is lost.
        matrix.setScale(scale, scale);
        updateMatrix();
    }

    public void setTranslate(float dx) {
        // The shift is applied after the current scale, so dx is measured in view pixels.
        matrix.postTranslate(dx, 0);
        updateMatrix();
    }

    /** Shows the photo dy pixels down, at its own size. */
    public void setTopOffset(float dy) {
        // This replaces the whole matrix, so any zoom is reset to 1.
        matrix.setTranslate(0, dy);
        updateMatrix();
    }

    /** The photo with every stroke applied, at the photo's size. */
    public Bitmap getResultBitmap() {
        // A separate immutable copy, so later strokes or recycle do not change what the caller
        // holds.
        return resultBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * sourceBitmap is not recycled here. onDraw checks resultBitmap afterwards and draws nothing.
     */
    public void recycle() {
        maskBitmap.recycle();
        layerBitmap.recycle();
        resultBitmap.recycle();
        if (blurredBitmap != null) {
            blurredBitmap.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a size limit the view takes the photo's width. Under EXACTLY or AT_MOST it takes
        // the whole offered size.
        int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? sourceBitmap.getWidth() : MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? sourceBitmap.getHeight() : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (resultBitmap.isRecycled()) {
            return;
        }
        canvas.save();
        canvas.concat(matrix);
        canvas.drawBitmap(resultBitmap, 0, 0, bitmapPaint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!eraseEnabled) {
            return moveOrZoom(event);
        }
        // Touches are mapped into photo pixels, so strokes stay on the same part of the photo at
        // any zoom or pan.
        float[] point = {event.getX(), event.getY()};
        inverse.mapPoints(point);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Dividing by the zoom keeps the brush the same size on screen. For example, a
                // width of 50 at scale 2 becomes a 25-pixel stroke in the photo.
                currentStroke = new Stroke(strokeWidth / matrixScale(), hardness, restore);
                currentStroke.path.moveTo(point[0], point[1]);
                // The extra lineTo gives the path a segment even if the finger never moves.
                currentStroke.path.lineTo(point[0], point[1]);
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentStroke != null) {
                    currentStroke.path.lineTo(point[0], point[1]);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (currentStroke != null) {
                    currentStroke.path.lineTo(point[0], point[1]);
                    strokes.add(currentStroke);
                    // A new stroke makes the undone strokes unreachable, so redo is cleared.
                    redoStrokes.clear();
                    currentStroke = null;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is dropped without being saved. The rebuild below removes
                // its partly drawn paint.
                currentStroke = null;
                break;
            default:
                // Other actions, such as a second finger going down, return early and skip the
                // costly rebuild.
                return true;
        }
        // The mask is repainted from every stroke on each down, move and up event, so the work
        // grows with the number of strokes.
        rebuild();
        return true;
    }

    private boolean moveOrZoom(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // The starting spacing of the two fingers. Later moves scale the view by how much
                // this spacing changes.
                lastSpacing = spacing(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    float spacing = spacing(event);
                    // After a finger lifts, lastSpacing is 0, so the next two-finger move only
                    // records a spacing and does not jump. For example, a spacing that goes from
                    // 200 to 300 zooms by 1.5 about the point between the fingers.
                    if (lastSpacing > 0) {
                        float factor = spacing / lastSpacing;
                        matrix.postScale(factor, factor, (event.getX(0) + event.getX(1)) / 2,
                                (event.getY(0) + event.getY(1)) / 2);
                    }
                    lastSpacing = spacing;
                } else {
                    // One finger pans the view by its movement since the last event. ACTION_DOWN
                    // records the start point through the default branch below.
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                }
                updateMatrix();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                lastSpacing = 0;
                // If pointer 0 lifts, tracking moves to pointer 1, otherwise to pointer 0. The
                // early return below skips the lines after the switch, which would read pointer 0
                // even when that is the finger that lifted.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                return true;
            default:
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    private static float spacing(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    /**
     * The matrix is only ever scaled evenly and translated, so its x scale is the current zoom.
     */
    private float matrixScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void updateMatrix() {
        // The inverse is refreshed on every matrix change. If it went stale, touches would land at
        // the old mapping.
        matrix.invert(inverse);
        invalidate();
    }

    private Paint strokePaint(Stroke stroke) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(stroke.width);
        if (stroke.hardness < 100) {
            // The blur grows as hardness falls. Width 50 at hardness 50 gives 50 × 50 × 1.8 / 200
            // = 22.5, and hardness 0 gives 45. A hardness of 100 or more gets no blur filter, and
            // a negative value is treated as 0.
            float radius = stroke.width * (100 - Math.max(0, stroke.hardness)) * 1.8f / 200f;
            paint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
        }
        if (stroke.restore) {
            // CLEAR wipes the mask under a restore stroke, including earlier strokes, which is why
            // rebuild replays the strokes in order.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        return paint;
    }

    /** Paints the mask from all strokes again, then the result. */
    private void rebuild() {
        // The mask is cleared first so that undone or cancelled strokes disappear.
        maskBitmap.eraseColor(Color.TRANSPARENT);
        Canvas maskCanvas = new Canvas(maskBitmap);
        for (Stroke stroke : strokes) {
            maskCanvas.drawPath(stroke.path, strokePaint(stroke));
        }
        if (currentStroke != null) {
            // The stroke still being drawn is painted over the finished ones, so it shows while
            // the finger moves.
            maskCanvas.drawPath(currentStroke.path, strokePaint(currentStroke));
        }
        if (undoStateListener != null) {
            undoStateListener.setUndoEnabled(!strokes.isEmpty());
            undoStateListener.setRedoEnabled(!redoStrokes.isEmpty());
        }
        compose();
    }

    /** Result = base layer, with the top layer replacing it as far as the mask covers. */
    private void compose() {
        Bitmap hidden = hiddenLayer();
        // In mode 1 the photo is the base and the hidden layer the top; other modes swap them.
        // Without blur the hidden layer is null, so mode 1 cuts holes and mode 2 shows only the
        // photo inside the mask.
        Bitmap base = mode == 1 ? sourceBitmap : hidden;
        Bitmap top = mode == 1 ? hidden : sourceBitmap;
        layerBitmap.eraseColor(Color.TRANSPARENT);
        Canvas layerCanvas = new Canvas(layerBitmap);
        layerCanvas.drawBitmap(maskBitmap, 0, 0, null);
        if (top != null) {
            Paint inPaint = new Paint();
            inPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // SRC_IN keeps the top image only where the mask is, scaled by the mask's alpha, so
            // soft brush edges fade the image out.
            layerCanvas.drawBitmap(top, 0, 0, inPaint);
        } else {
            // With no top image the layer is emptied, because otherwise the black mask drawn above
            // would show as black strokes.
            layerBitmap.eraseColor(Color.TRANSPARENT);
        }
        resultBitmap.eraseColor(Color.TRANSPARENT);
        Canvas resultCanvas = new Canvas(resultBitmap);
        if (base != null) {
            resultCanvas.drawBitmap(base, 0, 0, null);
        }
        Paint outPaint = new Paint();
        outPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        // DST_OUT removes the base in proportion to the mask's alpha. The layer drawn next fills
        // the same pixels, so soft edges blend the two images.
        resultCanvas.drawBitmap(maskBitmap, 0, 0, outPaint);
        resultCanvas.drawBitmap(layerBitmap, 0, 0, null);
        invalidate();
    }

    private Bitmap hiddenLayer() {
        if (!blurMode) {
            return null;
        }
        if (blurredBitmap == null) {
            // The blur is computed once per blur level and reused by every compose, including mode
            // changes.
            blurredBitmap = blur(sourceBitmap, blurLevel);
        }
        return blurredBitmap;
    }

    /** Three box-blur passes each way, close to a gaussian blur of the given radius. */
    static Bitmap blur(Bitmap source, int radius) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        // A radius of 0 or less returns an unblurred copy. Each pass blurs the rows first, then
        // the columns.
        if (radius > 0) {
            for (int pass = 0; pass < 3; pass++) {
                boxBlur(pixels, w, h, radius, true);
                boxBlur(pixels, w, h, radius, false);
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * A running-sum box blur over each row or each column. step is the index distance between
     * neighbours along a line: 1 for a row, w for a column.
     */
    private static void boxBlur(int[] pixels, int w, int h, int radius, boolean horizontal) {
        int length = horizontal ? w : h;
        int lines = horizontal ? h : w;
        int step = horizontal ? 1 : w;
        // The number of pixels in the window, for example 21 when the radius is 10.
        int count = 2 * radius + 1;
        // Results go into out and are copied back only once the line is done. Writing in place
        // would feed blurred pixels into the running sums.
        int[] out = new int[length];
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * w : line;
            int a = 0, r = 0, g = 0, b = 0;
            for (int k = -radius; k <= radius; k++) {
                // Window indices are clamped to the line, so past the edges the first or last
                // pixel is counted repeatedly.
                int c = pixels[start + Math.max(0, Math.min(k, length - 1)) * step];
                // The unsigned shift keeps alpha between 0 and 255 even though the packed colour
                // is a negative int.
                a += c >>> 24;
                r += (c >> 16) & 0xFF;
                g += (c >> 8) & 0xFF;
                b += c & 0xFF;
            }
            for (int i = 0; i < length; i++) {
                // Each channel is the integer mean of the window, rounded down.
                out[i] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
                // The window slides by one pixel: the pixel at i+radius+1 enters and the one at
                // i-radius leaves, both clamped. With radius 1, the window for i=0 covers indices
                // 0,0,1; afterwards index 2 enters and index 0 leaves, giving 0,1,2.
                int in = pixels[start + Math.min(i + radius + 1, length - 1) * step];
                int gone = pixels[start + Math.max(i - radius, 0) * step];
                a += (in >>> 24) - (gone >>> 24);
                r += ((in >> 16) & 0xFF) - ((gone >> 16) & 0xFF);
                g += ((in >> 8) & 0xFF) - ((gone >> 8) & 0xFF);
                b += (in & 0xFF) - (gone & 0xFF);
            }
            for (int i = 0; i < length; i++) {
                pixels[start + i * step] = out[i];
            }
        }
    }
}
