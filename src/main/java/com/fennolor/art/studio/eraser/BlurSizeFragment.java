/*
 * Shows a seek bar for the blur level with a label of its value, starting at 10. Each progress
 * change updates the label and passes the value to the BlurListener given through setListener,
 * which has to be set before the bar is moved.
 */
package com.fennolor.art.studio.eraser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cas.flower.photo.frames.photo.editor.R;

public class BlurSizeFragment extends Fragment {

    BlurListener listener;
    View rootView;
    SeekBar seekBar;
    TextView countText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.cut_blur_fragment, container, false);
        seekBar = rootView.findViewById(R.id.seekbar_blur_cut);
        int progress = 10;
        countText = rootView.findViewById(R.id.tvBlurCount);
        countText.setText(String.valueOf(progress));
        // The progress is set before the change listener is attached, so the starting value of 10
        // never reaches the BlurListener.
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                countText.setText(String.valueOf(progress));
                // Fires for programmatic changes as well as user drags; the listener is called
                // without a null check.
                listener.onBlurChanged(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        return rootView;
    }

    public void setListener(BlurListener listener) {
        this.listener = listener;
    }

    public void setSize(int size) {

    }

    public interface BlurListener {
        void onBlurChanged(int progress);
    }
}
