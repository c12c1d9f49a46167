/*
 * Checks the crop screen's aspect modes and its OK and cancel buttons on a flat 400 by 200 photo.
 * The callback records each box passed to onCrop and counts onCancel calls. The test selects each
 * of the eleven mode buttons in turn, confirms with OK, and requires eleven different boxes. It
 * also writes a screenshot of the screen in one mode to the target folder.
 */
package com.fennolor.art.studio.crop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cas.flower.photo.frames.photo.editor.R;

/**
 * Native graphics mode makes Bitmap and Canvas operations produce real pixels, which the
 * screenshot needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropFragmentTest {

    @Test
    public void cropModesOkAndCancel() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        Bitmap photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(60, 140, 200));
        final List<int[]> crops = new ArrayList<>();
        final int[] cancels = {0};
        CropFragment fragment = new CropFragment();
        fragment.setBitmap(photo);
        fragment.setCropCallback(new CropFragment.CropCallback() {
            @Override
            public void onCrop(int left, int top, int right, int bottom) {
                crops.add(new int[]{left, top, right, bottom});
            }

            @Override
            public void onCancel() {
                cancels[0]++;
            }
        });
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        int[] buttons = {R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6,
                R.id.button7, R.id.button8, R.id.button9, R.id.button10, R.id.button11};
        Set<String> boxes = new HashSet<>();
        for (int id : buttons) {
            activity.findViewById(id).performClick();
            activity.findViewById(R.id.button_ok).performClick();
            // Reads the box from the OK press just made; if a press did not call onCrop, the
            // previous box would be read again and the set would fall short of 11.
            int[] box = crops.get(crops.size() - 1);
            boxes.add(box[0] + "," + box[1] + "," + box[2] + "," + box[3]);
        }
        assertEquals(11, boxes.size());
        // free mode takes the whole photo, 1:1 the centred square
        assertArrayEquals(new int[]{0, 0, 400, 200}, crops.get(0));
        // For 1:1 the square's side is the shorter edge, 200, and centring it in a width of 400
        // gives left (400 - 200) / 2 = 100 and right 300.
        assertArrayEquals(new int[]{100, 0, 300, 200}, crops.get(1));

        activity.findViewById(R.id.button2).performClick();
        // Idling lets layout and drawing for the newly chosen mode finish before the screen is
        // captured.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.findViewById(android.R.id.content);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(shot));
        // The target folder must already exist under the working directory, because
        // FileOutputStream does not create missing folders.
        try (FileOutputStream out = new FileOutputStream("target/crop.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        activity.findViewById(R.id.button_cancel_action).performClick();
        assertEquals(1, cancels[0]);
    }
}
