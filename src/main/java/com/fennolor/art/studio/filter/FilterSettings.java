/*
 * Edits brightness, contrast and saturation on a small preview and applies them to the full
 * bitmap. setSource stores the bitmap and copies the caller's values, or resets them when none are
 * given. Each user move of a bar reads all three bars into params and redraws the preview through
 * adjust. setSource may run before or after onCreateView: showParams does nothing until the bars
 * exist, and onCreateView calls it again. Apply passes the listener the full-size adjusted bitmap
 * and a separate copy of the values.
 */
package com.fennolor.art.studio.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.fennolor.art.studio.effect.EffectParams;

import cas.flower.photo.frames.photo.editor.R;

/**
 * The adjustment panel: brightness, contrast and saturation of the source bitmap, previewed as
 * the bars move. Apply hands the adjusted bitmap and the values to the listener; cancel and back
 * drop the changes.
 */
public class FilterSettings extends Fragment {

    public interface EffectListener {
        void onEffectClosed();

        void onEffectApplied(Bitmap bitmap, EffectParams params);
    }

    public interface FilterListener {
        void onModeChanged(int mode);
    }

    public interface SettingListener {
    }

    /**
     * The preview's longest side is capped at this many pixels to keep each redraw cheap.
     */
    private static final int PREVIEW_SIZE = 800;

    private Bitmap source;
    /**
     * A downscaled copy of the source, made lazily. It is reset to null whenever the source
     * changes.
     */
    private Bitmap preview;
    /**
     * The panel's own values, edited in place. Callers receive copies, never this object.
     */
    private final EffectParams params = new EffectParams();
    private EffectListener effectListener;
    private ImageView previewView;
    private SeekBar brightnessBar;
    private SeekBar contrastBar;
    private SeekBar saturationBar;

    public void setSource(Bitmap source, EffectParams params) {
        this.source = source;
        this.preview = null;
        if (params != null) {
            // The values are copied, so the caller's object is unchanged while the bars move.
            this.params.copyFrom(params);
        } else {
            this.params.reset();
        }
        showParams();
    }

    public void setEffectListener(EffectListener listener) {
        effectListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter_settings, container, false);
        // The panel takes the touches, so nothing under it reacts while it shows.
        view.setClickable(true);
        previewView = view.findViewById(R.id.filter_preview);
        brightnessBar = view.findViewById(R.id.seek_brightness);
        contrastBar = view.findViewById(R.id.seek_contrast);
        saturationBar = view.findViewById(R.id.seek_saturation);
        SeekBar.OnSeekBarChangeListener barListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress in showParams also fires this callback. Reading the bars then would
                // store a bar's old value over the new one, for example an outdated contrast while
                // brightness is being set.
                if (fromUser) {
                    readBars();
                    updatePreview();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        brightnessBar.setOnSeekBarChangeListener(barListener);
        contrastBar.setOnSeekBarChangeListener(barListener);
        saturationBar.setOnSeekBarChangeListener(barListener);
        // This pushes any values set by an earlier setSource onto the new bars.
        showParams();
        return view;
    }

    /**
     * The panel's buttons name the activity's myClickHandler in the layout; the activity hands
     * their clicks on to here.
     */
    public void myClickHandler(View view) {
        int id = view.getId();
        if (id == R.id.button_filter_apply) {
            if (effectListener != null && source != null) {
                // The adjustment runs on the full source, not the preview. The texture and overlay
                // indices pass through unchanged.
                effectListener.onEffectApplied(adjust(source, params), new EffectParams(params));
            }
        } else if (id == R.id.button_filter_cancel) {
            if (effectListener != null) {
                effectListener.onEffectClosed();
            }
        } else if (id == R.id.button_filter_reset) {
            // Only the three adjustments are reset; the texture and overlay choices stay.
            // showParams then redraws the preview.
            params.brightness = 0;
            params.contrast = 0;
            params.saturation = 0;
            showParams();
        }
    }

    /**
     * Nothing to step back inside the panel: false, so the host closes it.
     */
    public boolean onBackPressed() {
        return false;
    }

    private void readBars() {
        // A bar's progress maps to its value minus 100, so progress 150 means +50.
        params.brightness = brightnessBar.getProgress() - 100;
        params.contrast = contrastBar.getProgress() - 100;
        params.saturation = saturationBar.getProgress() - 100;
    }

    private void showParams() {
        // The bars are null until onCreateView runs.
        if (brightnessBar == null) {
            return;
        }
        brightnessBar.setProgress(params.brightness + 100);
        contrastBar.setProgress(params.contrast + 100);
        saturationBar.setProgress(params.saturation + 100);
        updatePreview();
    }

    private void updatePreview() {
        if (previewView == null || source == null || source.isRecycled()) {
            return;
        }
        if (preview == null) {
            // The scale is never above 1. A 3200×2400 source gives 0.25 and an 800×600 preview,
            // while a 600×400 source is kept at full size.
            float scale = Math.min(1f, PREVIEW_SIZE / (float) Math.max(source.getWidth(), source.getHeight()));
            // Math.max keeps each side at least one pixel for very thin images.
            preview = Bitmap.createScaledBitmap(source, Math.max(1, (int) (source.getWidth() * scale)),
                    Math.max(1, (int) (source.getHeight() * scale)), true);
        }
        // adjust creates a new bitmap for every bar change.
        previewView.setImageBitmap(adjust(preview, params));
    }

    /**
     * Saturation first, then contrast about mid grey, then brightness as an offset of up to half
     * the range.
     */
    public static Bitmap adjust(Bitmap bitmap, EffectParams params) {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation -100 gives a multiplier of 0, which is grey, and +100 gives 2.
        matrix.setSaturation(1f + params.saturation / 100f);
        float scale = 1f + params.contrast / 100f;
        // The offset keeps mid grey fixed. For example, contrast 50 gives scale 1.5 and offset
        // -64, so 128 maps to 128 × 1.5 − 64 = 128. Brightness adds up to ±127.5.
        float offset = 128f * (1f - scale) + params.brightness * 1.275f;
        matrix.postConcat(new ColorMatrix(new float[]{
                scale, 0, 0, 0, offset,
                0, scale, 0, 0, offset,
                0, 0, scale, 0, offset,
                0, 0, 0, 1, 0}));
        // The result is always a new ARGB_8888 bitmap of the input's size. The input is left
        // untouched, and the matrix's last row keeps alpha as it is.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }
}
