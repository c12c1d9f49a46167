/*
 * Base view for decorations placed on the canvas. It supplies a delete-confirmation dialog and a
 * slot for a touch-up listener. The remaining methods are neutral defaults for subclasses to
 * override: no data, no matrix handling, no hit on any point, never locked.
 */
package com.fennolor.art.studio.text;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import cas.flower.photo.frames.photo.editor.R;

public class DecorateView extends View {

    /**
     * Stored by setOnDecorateViewTouchUp; this class only keeps the reference and never invokes it
     * itself.
     */
    protected OnTouchUpListener touchUpListener;

    public interface OnTouchUpListener {
        void onTouchUp(DecorateData decorateData);
    }

    public DecorateView(Context context) {
        super(context);
    }

    public void showDeleteDialog(Context context, final View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.delete_image_message)
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.positive_dialog_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The parent is looked up when the button is pressed, not when the dialog
                        // opens. If the view has already been detached by then, nothing is removed
                        // and onRemoved is not called.
                        ViewGroup viewGroup = (ViewGroup) view.getParent();
                        if (viewGroup != null) {
                            viewGroup.removeView(view);
                            onRemoved();
                        }
                    }
                })
                .setNegativeButton(context.getString(R.string.negative_dialog_button), new CancelClickListener());

        builder.create().show();
    }

    public void setOnDecorateViewTouchUp(OnTouchUpListener listener) {
        touchUpListener = listener;
    }

    public void setMatrix(DecorateMatrix matrix) {

    }

    public DecorateData getData() {
        return null;
    }

    public float getSnapAngle(float deltaY, float deltaX) {
        return -2;
    }

    public void setDecorateViewSelected(boolean selected) {
    }

    public void onRemoved() {
    }

    public boolean containsPoint(float x, float y) {
        return false;
    }

    public boolean isLocked() {
        return false;
    }

    /**
     * Negative-button handler that does nothing, so the dialog just closes and the view stays in
     * place.
     */
    class CancelClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // nothing
        }
    }
}
