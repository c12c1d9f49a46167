/*
 * Provides the control panel for a cut-out eraser: size and hardness sliders, undo and redo
 * buttons, and a choice among eraser, redraw and zoom tools. User actions go out through a
 * CutEraserListener and an optional UndoRedoListener. The listener receives this fragment through
 * attachView and can call back into setUndoEnabled and setRedoEnabled. The current tool is kept
 * only as the selected state of the three tool buttons, and exactly one is set after each select
 * call. A local broadcast carrying an isToggle flag swaps which listener callback the eraser and
 * redraw controls fire, then replays a click on the current tool so the listener picks up the new
 * mapping.
 */
package com.fennolor.art.studio.eraser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cas.flower.photo.frames.photo.editor.R;

public class CutEraserFragment extends Fragment implements CutEraserView {

    View rootView;
    SeekBar sizeSeekBar, hardnessSeekBar;
    ImageView undoButton, redoButton;
    TextView hardnessCount, sizeCount;
    ImageButton zoomButton, eraserButton, redrawButton;
    LinearLayout zoomLayout, eraserLayout, redrawLayout;
    TextView eraserLabel, redrawLabel;
    /**
     * Starting slider positions, read from the arguments in onCreate and applied in onCreateView;
     * both stay 0 when no arguments were given.
     */
    int size, hardness;
    private FragmentActivity activity;
    /**
     * Receives tool, slider and erase-enabled events; most handlers call it without a null check,
     * so it must be set before the view is built.
     */
    CutEraserListener listener;
    UndoRedoListener undoRedoListener;
    private ToggleReceiver toggleReceiver;

    /**
     * Runs after onCreateView has set the initial progress, so those setProgress calls do not
     * reach the listener; from then on every progress change, programmatic or by the user
     * (fromUser is ignored), updates the count label and then notifies the listener.
     */
    private void setupSeekBarListeners() {

        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sizeCount.setText(String.valueOf(progress));
                listener.onSizeChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Fires once per drag, after the stream of onSizeChanged calls for that drag.
                listener.onSizeTrackingStopped();
            }
        });

        hardnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                hardnessCount.setText(String.valueOf(progress));
                listener.onHardnessChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onHardnessTrackingStopped();
            }
        });
    }

    /**
     * Stores the starting slider values as fragment arguments, so onCreate reads them back, also
     * when the framework recreates the fragment.
     */
    public static CutEraserFragment newInstance(int size, int hardness) {

        CutEraserFragment fragment = new CutEraserFragment();
        Bundle args = new Bundle();
        // These keys must match the ones onCreate reads.
        args.putInt("size", size);
        args.putInt("hardness", hardness);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * A new receiver replaces the field on each view creation. onDestroyView unregisters the one
     * currently stored, through the same activity reference.
     */
    private void registerToggleReceiver() {

        toggleReceiver = new ToggleReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("toggle-broadcastintent");
        LocalBroadcastManager.getInstance(activity)
                .registerReceiver(toggleReceiver, intentFilter);
    }

    @Override
    public void setRedoEnabled(boolean enabled) {

        // The null check covers calls made before onCreateView assigns the button, such as ones
        // triggered by attachView from setListener.
        if (redoButton != null) {
            redoButton.setEnabled(enabled);
        }
    }

    @Override
    public void setUndoEnabled(boolean enabled) {

        if (undoButton != null) {
            undoButton.setEnabled(enabled);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, size and hardness keep their default 0; with arguments, a missing key
        // also reads as 0.
        if (getArguments() != null) {
            size = getArguments().getInt("size");
            hardness = getArguments().getInt("hardness");
        }

        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.cut_eraser_fragment, container, false);

        // initializing view
        hardnessCount = (TextView) rootView.findViewById(R.id.tvHardnessCount);
        sizeCount = (TextView) rootView.findViewById(R.id.tvSizeCount);

        sizeSeekBar = (SeekBar) rootView.findViewById(R.id.seekbar_size_cut);
        hardnessSeekBar = (SeekBar) rootView.findViewById(R.id.seekbar_hardness_cut);

        // Progress is set before setupSeekBarListeners runs, so the two labels are filled by hand
        // below rather than through onProgressChanged.
        sizeSeekBar.setProgress(size);
        hardnessSeekBar.setProgress(hardness);

        sizeCount.setText(String.valueOf(size));
        hardnessCount.setText(String.valueOf(hardness));

        undoButton = (ImageView) rootView.findViewById(R.id.btn_eraser_undo_cut);
        redoButton = (ImageView) rootView.findViewById(R.id.btn_eraser_redo_cut);

        eraserLayout = (LinearLayout) rootView.findViewById(R.id.layout_eraser);
        redrawLayout = (LinearLayout) rootView.findViewById(R.id.layout_redraw);
        zoomLayout = (LinearLayout) rootView.findViewById(R.id.layout_zoom);

        zoomButton = (ImageButton) rootView.findViewById(R.id.btn_zoom_cut);
        eraserButton = (ImageButton) rootView.findViewById(R.id.btn_eraser_cut);
        redrawButton = (ImageButton) rootView.findViewById(R.id.btn_redraw_cut);

        eraserLabel = (TextView) rootView.findViewById(R.id.tvEraser);
        redrawLabel = (TextView) rootView.findViewById(R.id.tvRedraw);

        // Eraser is the starting tool; this goes through resetToolSelection, which calls
        // listener.setEraseEnabled, so the listener must already be non-null here.
        selectEraser();

        // Undo and redo start disabled until setUndoEnabled or setRedoEnabled enables them.
        undoButton.setEnabled(false);
        redoButton.setEnabled(false);

        // listeners

        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (undoRedoListener != null) undoRedoListener.onUndo();
            }
        });

        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (undoRedoListener != null) undoRedoListener.onRedo();
            }
        });

        // listener

        if (listener != null) {
            listener.attachView(this);
        }

        // These four tool handlers are the default mapping, with eraser controls reporting erase
        // and redraw controls reporting redraw; applyToolMode replaces them.
        eraserLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                listener.onEraseSelected();
                selectEraser();
            }
        });

        redrawLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                listener.onRedrawSelected();
                selectRedraw();
            }
        });

        eraserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                listener.onEraseSelected();
                selectEraser();
            }
        });

        redrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                listener.onRedrawSelected();
                selectRedraw();
            }
        });

        zoomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectZoom();
            }
        });

        zoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectZoom();
            }
        });

        setupSeekBarListeners();
        // Registered last, so a toggle broadcast handled after this point finds every button and
        // handler in place.
        registerToggleReceiver();

        return rootView;
    }

    @Override
    public void onDestroyView() {

        // Unregisters the receiver created in the matching onCreateView, so each view lifetime has
        // one live receiver and no toggle reaches a destroyed view.
        LocalBroadcastManager.getInstance(activity)
                .unregisterReceiver(toggleReceiver);
        super.onDestroyView();
    }

    /**
     * With toggled true the handlers are crossed: the redraw controls report onEraseSelected while
     * still selecting the redraw button, and the eraser controls report onRedrawSelected while
     * selecting the eraser button. False restores the mapping set in onCreateView. The highlighted
     * button keeps its place; only the mode sent to the listener changes.
     */
    public void applyToolMode(boolean toggled) {

        if (toggled) {

            redrawButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    listener.onEraseSelected();
                    selectRedraw();
                }
            });

            redrawLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    listener.onEraseSelected();
                    selectRedraw();
                }
            });

            eraserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    listener.onRedrawSelected();
                    selectEraser();
                }
            });

            eraserLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    listener.onRedrawSelected();
                    selectEraser();
                }
            });

        } else {

            eraserLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    listener.onEraseSelected();
                    selectEraser();
                }
            });

            redrawLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    listener.onRedrawSelected();
                    selectRedraw();
                }
            });

            eraserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    listener.onEraseSelected();
                    selectEraser();
                }
            });

            redrawButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    listener.onRedrawSelected();
                    selectRedraw();
                }
            });
        }

        // Replays the current tool through its new handler so the listener switches mode at once.
        // If zoom was selected, the eraser is not, so the redraw button is clicked and the
        // selection moves from zoom to redraw.
        if (eraserButton.isSelected()) {
            eraserButton.performClick();
        } else {
            redrawButton.performClick();
        }

    }

    public void selectEraser() {

        resetToolSelection();
        eraserButton.setSelected(true);
    }

    public void selectRedraw() {

        resetToolSelection();
        redrawButton.setSelected(true);
    }

    /**
     * Clears all three tools and turns erasing on; each caller then selects one button, and
     * selectZoom turns erasing off again afterwards.
     */
    public void resetToolSelection() {

        redrawButton.setSelected(false);
        eraserButton.setSelected(false);
        zoomButton.setSelected(false);
        listener.setEraseEnabled(true);
    }

    /**
     * Attaches the fragment right away, so the listener may call setUndoEnabled or setRedoEnabled
     * before the buttons exist, which those methods tolerate.
     */
    public void setListener(CutEraserListener listener) {

        this.listener = listener;
        listener.attachView(this);
    }

    public void setUndoRedoListener(UndoRedoListener listener) {

        this.undoRedoListener = listener;
    }

    public void selectZoom() {

        // The reset must run before setEraseEnabled(false), because resetToolSelection sends true;
        // in the other order erasing would stay on while zooming.
        resetToolSelection();
        zoomButton.setSelected(true);
        listener.setEraseEnabled(false);
        setUndoEnabled(false);
        setRedoEnabled(false);
    }

    /**
     * onSizeChanged and onHardnessChanged arrive on every progress step, while the
     * tracking-stopped calls come once at the end of a drag.
     */
    public interface CutEraserListener {

        void attachView(CutEraserView eraserView);

        void onRedrawSelected();

        void onEraseSelected();

        /**
         * Receives true from every tool reset and false when zoom is chosen.
         */
        void setEraseEnabled(boolean eraseEnabled);

        void onSizeTrackingStopped();

        void onHardnessTrackingStopped();

        void onSizeChanged(int progress);

        void onHardnessChanged(int progress);
    }

    /**
     * Non-static, so onReceive can call applyToolMode on the fragment that owns it.
     */
    class ToggleReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Also checks the action here, although the registered filter already limits
            // deliveries to this action.
            if (intent != null && !TextUtils.isEmpty(intent.getAction()) && intent.getAction().equals("toggle-broadcastintent")) {
                // A missing isToggle extra reads as false, which restores the default mapping.
                boolean toggled = intent.getBooleanExtra("isToggle", false);
                applyToolMode(toggled);
            }
        }
    }
}
