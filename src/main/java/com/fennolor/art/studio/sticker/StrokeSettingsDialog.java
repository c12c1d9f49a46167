/*
 * show builds a label, a seek bar and an AlertDialog in one call and returns at once. The seek bar
 * always starts at 0, so the value shown and handed back is its progress plus the mode's minimum.
 */
package com.fennolor.art.studio.sticker;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cas.flower.photo.frames.photo.editor.R;

/**
 * A small dialog with one seek bar for the eraser's stroke size (1 to 100) or hardness (the blur
 * radius, 0 to 50). OK hands the value to the listener; cancel changes nothing.
 */
public class StrokeSettingsDialog {

    public enum StrokeMode {
        SIZE, HARDNESS
    }

    public interface ValueListener {
        void onValueChanged(int value);
    }

    public static void show(Activity activity, StrokeMode mode, int currentValue, ValueListener listener) {
        final int min = mode == StrokeMode.SIZE ? 1 : 0;
        final int max = mode == StrokeMode.SIZE ? 100 : 50;
        final TextView valueText = new TextView(activity);
        final SeekBar seekBar = new SeekBar(activity);
        // Example: size has min 1 and max 100, so the bar runs from 0 to 99 and a progress of 39
        // means 40.
        seekBar.setMax(max - min);
        // A value above the max is shown as the max, and one below the min as the min.
        seekBar.setProgress(Math.max(0, Math.min(max, currentValue) - min));
        valueText.setText(String.valueOf(min + seekBar.getProgress()));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // The label tracks the bar while it moves; the listener hears only the value taken
                // on OK.
                valueText.setText(String.valueOf(min + progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, 0);
        layout.addView(valueText);
        layout.addView(seekBar);
        new AlertDialog.Builder(activity)
                .setTitle(mode == StrokeMode.SIZE ? R.string.eraser_size : R.string.eraser_hardness)
                .setView(layout)
                .setPositiveButton(R.string.positive_dialog_button,
                        (dialog, which) -> listener.onValueChanged(min + seekBar.getProgress()))
                .setNegativeButton(R.string.negative_dialog_button, null)
                .show();
    }
}
