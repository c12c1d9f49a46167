/*
 * Each view wraps one TextItemData. It draws and hit-tests that data under the data's matrix,
 * through FontList's drawing helpers with the display width as the fitting limit. A down on the
 * text selects it and starts a drag that post-translates the matrix. On release, distance past the
 * touch slop and time held decide among a plain drag, a tap and a long press.
 */
package com.fennolor.art.studio.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.fennolor.art.studio.sticker.StickerSelector;

/**
 * A text on the canvas. It fills its container and draws its text through the data's matrix. A
 * touch on the text selects and drags it; a tap on the selected text asks for the editor; a long
 * press asks to delete it.
 */
public class TextStickerView extends DecorateView {

    public interface EditRequestListener {
        void onEditRequested(TextStickerView view);
    }

    private TextItemData textData;
    /**
     * The same width is used for drawing and for containsPoint, so the touch area matches the
     * drawn, possibly shrunken text.
     */
    private final int screenWidth;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean selected;
    private boolean dragging;
    private boolean moved;
    /**
     * The selection from before this touch. A first tap only selects, and only a tap on text
     * already selected asks for the editor.
     */
    private boolean wasSelected;
    private float lastX, lastY, downX, downY;
    private long downTime;
    private StickerSelector.SelectedListener selectedListener;
    private EditRequestListener editRequestListener;

    public TextStickerView(Context context, TextItemData textData) {
        super(context);
        this.textData = textData;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public TextItemData getTextData() {
        return textData;
    }

    /**
     * Takes the edited words, paint and background and keeps the place on the canvas.
     */
    public void setTextData(TextItemData edited) {
        // copyFrom also overwrites x and y, so they are kept here and written back.
        float x = textData.x;
        float y = textData.y;
        textData.copyFrom(edited);
        textData.x = x;
        textData.y = y;
        invalidate();
    }

    @Override
    public DecorateData getData() {
        return textData;
    }

    /**
     * The same two calls as for a sticker: the parent matrix puts the text back to its place
     * relative to the photo, the next matrix is the new screen matrix.
     */
    @Override
    public void setMatrix(DecorateMatrix matrix) {
        // Compares references: only the data's own parent matrix object restores the placement,
        // and any other matrix is copied in as the screen matrix.
        if (matrix == textData.getParentMatrix()) {
            textData.placeInParent();
        } else {
            textData.getMatrix().set(matrix);
        }
        invalidate();
    }

    public void setTextAndStickerSelectedListner(StickerSelector.SelectedListener listener) {
        selectedListener = listener;
    }

    public void setEditRequestListener(EditRequestListener listener) {
        editRequestListener = listener;
    }

    public boolean isViewSelected() {
        return selected;
    }

    @Override
    public void setDecorateViewSelected(boolean selected) {
        this.selected = selected;
        invalidate();
    }

    @Override
    public boolean containsPoint(float x, float y) {
        RectF bounds = FontList.textBounds(textData, screenWidth);
        float[] point = {x, y};
        Matrix inverse = new Matrix();
        // The touch point is mapped back into the text's own coordinates, where textBounds is
        // expressed. A matrix that can't be inverted leaves the inverse as identity.
        textData.getMatrix().invert(inverse);
        inverse.mapPoints(point);
        return bounds.contains(point[0], point[1]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(textData.getMatrix());
        FontList.drawText(canvas, textData, screenWidth);
        if (selected) {
            // Drawn under the same matrix as the text, so the border moves, scales and rotates
            // with it.
            canvas.drawRect(FontList.textBounds(textData, screenWidth), borderPaint);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!containsPoint(x, y)) {
                    // Returning false lets a touch outside the text reach the views beneath.
                    return false;
                }
                wasSelected = selected;
                selected = true;
                if (selectedListener != null) {
                    selectedListener.onSelected(this);
                }
                dragging = true;
                moved = false;
                downX = lastX = x;
                downY = lastY = y;
                downTime = event.getEventTime();
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    return false;
                }
                // moved becomes true once the finger strays past the slop from the down point, and
                // stays true for the rest of the touch. The matrix still follows even smaller
                // movements.
                if (Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    moved = true;
                }
                // Moves by the change since the previous event, in screen coordinates.
                textData.getMatrix().postTranslate(x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    return false;
                }
                dragging = false;
                // A long press is judged only on release, by time held without moving. With a 500
                // ms timeout, 600 ms held still opens the delete dialog instead of the editor.
                if (!moved && event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout()) {
                    showDeleteDialog(getContext(), this);
                } else if (!moved && wasSelected && editRequestListener != null) {
                    editRequestListener.onEditRequested(this);
                }
                // Called after every drag, tap or long press that began on this text.
                if (touchUpListener != null) {
                    touchUpListener.onTouchUp(textData);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled touch ends the drag without a tap or long-press action.
                dragging = false;
                return true;
        }
        return false;
    }
}
