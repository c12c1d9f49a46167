/*
 * Exercises the blur eraser screen on a striped photo: brush strokes, undo and redo, the invert
 * toggle with erase and restore, saving, closing, and the size and hardness settings kept in
 * shared preferences. The show helper adds a fresh fragment whose callback appends every saved
 * bitmap to saved and every close flag to closes, so the test reads results from the ends of those
 * lists. Strokes are fed as touch events straight into the DrawView found in the layout. The save
 * helper presses the save button and returns the bitmap that press produced.
 */
package com.fennolor.art.studio.eraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import cas.flower.photo.frames.photo.editor.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlurEraserFragmentTest {

    /**
     * Both lists are filled by the callback set in show and are shared by the first and second
     * fragment of the test.
     */
    private final List<Bitmap> saved = new ArrayList<>();
    private final List<Boolean> closes = new ArrayList<>();
    private AppCompatActivity activity;

    @Test
    public void brushStrokesUndoRedoToggleSaveCloseAndStoredSettings() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        android.graphics.Paint stripe = new android.graphics.Paint();
        canvas.drawColor(Color.WHITE);
        stripe.setColor(Color.rgb(200, 30, 30));
        // Stripes 4 pixels wide every 8 pixels give the photo detail; a blur of one flat colour
        // would leave it unchanged, and the strokes would show no difference.
        for (int x = 0; x < 320; x += 8) {
            canvas.drawRect(x, 0, x + 4, 240, stripe);
        }
        BlurEraserFragment fragment = show(photo);
        DrawView drawView = findDrawView();

        ((SeekBar) activity.findViewById(R.id.seekbar_size_cut)).setProgress(30);
        ((SeekBar) activity.findViewById(R.id.seekbar_hardness_cut)).setProgress(60);
        // Moving the seek bars must store the values at once under size and hardness; a missing
        // key reads as 0 and fails the checks.
        SharedPreferences settings = activity.getSharedPreferences("setting", Context.MODE_PRIVATE);
        assertEquals(30, settings.getInt("size", 0));
        assertEquals(60, settings.getInt("hardness", 0));

        View undo = activity.findViewById(R.id.btn_eraser_undo_cut);
        // Undo starts disabled because no stroke exists yet; the first stroke must enable it.
        assertFalse(undo.isEnabled());
        Bitmap afterOne = strokeAndSave(drawView, fragment, 0.4f);
        assertFalse(afterOne.sameAs(photo));
        assertTrue(undo.isEnabled());
        Bitmap afterTwo = strokeAndSave(drawView, fragment, 0.6f);
        assertFalse(afterTwo.sameAs(afterOne));

        undo.performClick();
        // Undo must bring back exactly the one-stroke picture and redo the two-stroke one,
        // compared pixel for pixel with sameAs.
        assertTrue(save().sameAs(afterOne));
        activity.findViewById(R.id.btn_eraser_redo_cut).performClick();
        assertTrue(save().sameAs(afterTwo));

        shot("target/blur_eraser.png");

        // the toggle inverts the picture; the eraser button keeps blurring, so on an already
        // blurred part it changes nothing, while restore brings the sharp photo back there
        activity.findViewById(R.id.btn_toggle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap inverted = save();
        assertFalse(inverted.sameAs(afterTwo));
        assertTrue(strokeAndSave(drawView, fragment, 0.1f).sameAs(inverted));
        activity.findViewById(R.id.layout_redraw).performClick();
        assertFalse(strokeAndSave(drawView, fragment, 0.9f).sameAs(inverted));

        // The back button reports a close without action, and notifyClose then reports one with
        // action, giving the false-then-true order checked below.
        activity.findViewById(R.id.btnBack).performClick();
        fragment.notifyClose();
        assertEquals(2, closes.size());
        assertFalse(closes.get(0));
        assertTrue(closes.get(1));

        // a new eraser screen starts from the stored size and hardness
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        // The second fragment reads the stored settings, so its seek bars must start at 30 and 60.
        show(photo);
        assertEquals(30, ((SeekBar) activity.findViewById(R.id.seekbar_size_cut)).getProgress());
        assertEquals(60, ((SeekBar) activity.findViewById(R.id.seekbar_hardness_cut)).getProgress());
    }

    private BlurEraserFragment show(Bitmap photo) {
        BlurEraserFragment fragment = BlurEraserFragment.newInstance("blur");
        fragment.setBitmap(photo);
        fragment.setCallback(new BlurEraserFragment.EraserCallback() {
            @Override
            public void onSave(Bitmap bitmap) {
                saved.add(bitmap);
            }

            @Override
            public void onClose(boolean doAction) {
                closes.add(doAction);
            }
        });
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    private DrawView findDrawView() {
        // Searches only the direct children of the linear container, and fails the test with an
        // AssertionError when none is a DrawView.
        ViewGroup linear = activity.findViewById(R.id.linear);
        for (int i = 0; i < linear.getChildCount(); i++) {
            if (linear.getChildAt(i) instanceof DrawView) {
                return (DrawView) linear.getChildAt(i);
            }
        }
        throw new AssertionError("no DrawView");
    }

    /** A horizontal stroke across the view at the given fraction of the photo's height. */
    private Bitmap strokeAndSave(DrawView view, BlurEraserFragment fragment, float heightFraction) {
        // Assumes the photo is drawn at its own 240-pixel height, centred vertically in the view:
        // in a view 400 pixels tall, top is (400 - 240) / 2 = 80, and a fraction of 0.4 puts the
        // stroke at y = 80 + 96 = 176.
        float top = (view.getHeight() - 240) / 2f;
        float y = top + 240 * heightFraction;
        // Down, move and up events at x 40, 160 and 280, 10 ms apart, form one stroke across most
        // of the 320-pixel width.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 160, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 280, y, 0));
        return save();
    }

    private Bitmap save() {
        // Relies on the save button calling onSave before performClick returns, since the last
        // list entry is read at once.
        activity.findViewById(R.id.btnSave).performClick();
        return saved.get(saved.size() - 1);
    }

    private void shot(String path) throws Exception {
        View root = activity.findViewById(android.R.id.content);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(path)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
