package com.fennolor.art.studio.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import cas.flower.photo.frames.photo.editor.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextEditFragmentTest {

    @Test
    public void typedTextWithFontColourOpacityAndAlignmentIsHandedBack() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        final TextItemData[] confirmed = new TextItemData[1];
        TextEditFragment fragment = new TextEditFragment();
        fragment.setArguments(new Bundle());
        fragment.setConfirmListener(new TextEditFragment.OnTextConfirmedListener() {
            @Override
            public void onConfirm(TextItemData data) {
                confirmed[0] = data;
            }
        });
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        // OK without text asks for some and hands nothing back
        activity.findViewById(R.id.text_lib_ok).performClick();
        assertNull(confirmed[0]);
        assertEquals(activity.getString(R.string.canvas_text_enter_text), ShadowToast.getTextOfLatestToast());

        EditText editText = activity.findViewById(R.id.text_lib_edittext);
        editText.setText("Hello");
        assertEquals("Hello", editText.getText().toString());

        activity.findViewById(R.id.text_lib_font).performClick();
        GridView fonts = activity.findViewById(R.id.gridview_font);
        assertEquals(View.VISIBLE, fonts.getVisibility());
        fonts.performItemClick(null, 1, 0);
        assertNotNull(editText.getTypeface());

        activity.findViewById(R.id.text_lib_color).performClick();
        GridView colors = activity.findViewById(R.id.gridViewColor);
        int picked = (Integer) colors.getItemAtPosition(5);
        colors.performItemClick(null, 5, 0);
        ((SeekBar) activity.findViewById(R.id.seekbar_text_color_opacity)).setProgress(128);
        activity.findViewById(R.id.text_lib_align).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.findViewById(android.R.id.content);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/text_edit.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        activity.findViewById(R.id.text_lib_ok).performClick();
        TextItemData data = confirmed[0];
        assertEquals("Hello", data.text);
        assertEquals(FontList.fonts[1], data.getFontName());
        assertEquals(picked & 0xFFFFFF, data.paint.getColor() & 0xFFFFFF);
        assertEquals(128, data.paint.getAlpha());
        assertEquals(Paint.Align.CENTER, data.paint.getTextAlign());
        assertEquals(128, Color.alpha(editText.getCurrentTextColor()));
    }
}
