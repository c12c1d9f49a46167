/*
 * Walks the effect panel through its light and texture pickers, the scale or fit style,
 * transparency, OK, cancel and reset, checking each rendered result against the earlier ones.
 * Results arrive asynchronously: every result passed to the callback is copied into results, and
 * the click, pick and waitForResult helpers poll that list until it holds the expected count. The
 * host activity forwards button clicks to the fragment, so its fragment field must be set before
 * any click. A screenshot with the latest result drawn over the screen is written to the target
 * folder.
 */
package com.fennolor.art.studio.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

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
public class EffectFragmentTest {

    /** The host hands the panel's button clicks on, as the editor does with myClickHandler. */
    public static class HostActivity extends AppCompatActivity {
        /**
         * The test sets this before the fragment is added; a click routed here while it is null
         * throws NullPointerException.
         */
        EffectFragment fragment;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        public void myClickHandler(View view) {
            fragment.onModeClicked(view.getId());
        }
    }

    private final List<Bitmap> results = new ArrayList<>();
    private HostActivity activity;

    @Test
    public void lightAndTexturePickersFitTransparencyResetOkAndCancel() throws Exception {
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        Bitmap photo = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(100, 100, 100));
        EffectFragment fragment = new EffectFragment();
        activity.fragment = fragment;
        fragment.setSourceBitmap(photo);
        // Each result is copied, so later changes to the passed bitmap cannot alter what earlier
        // entries hold.
        fragment.setResultCallback(bitmap -> results.add(bitmap.copy(Bitmap.Config.ARGB_8888, false)));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        // the first Light press picks light 1 and renders it over the photo
        Bitmap light1 = click(R.id.button_light, 1);
        assertFalse(light1.sameAs(photo));
        Bitmap light2 = pick(R.id.overlay_RecyclerView, 2);
        assertFalse(light2.sameAs(light1));
        // light 3 is locked: nothing is rendered and light 2 stays chosen
        clickItem(R.id.overlay_RecyclerView, 3);
        // clickItem does not wait for a render, since a locked item must produce none; the check
        // reads the chosen index instead.
        assertEquals(2, fragment.effectParams.overlayIndex);

        Button style = activity.findViewById(R.id.btn_filter_change_style);
        assertEquals("Scale", style.getText().toString());
        // The expected count is one more than the results so far, so the style change must trigger
        // exactly one new render.
        click(R.id.btn_filter_change_style, results.size() + 1);
        assertEquals("Fit", style.getText().toString());

        SeekBar transparency = activity.findViewById(R.id.skb_filter_transparent);
        transparency.setProgress(100);
        // setProgress only calls onProgressChanged, so onStopTrackingTouch, which would end a
        // user's drag, is called by hand.
        shadowOf(transparency).getOnSeekBarChangeListener().onStopTrackingTouch(transparency);
        Bitmap faint = waitForResult(results.size() + 1);
        assertFalse(faint.sameAs(light2));

        ViewSwitcher switcher = activity.findViewById(R.id.viewswitcher);
        activity.findViewById(R.id.button_lib_ok).performClick();
        // After OK the switcher must show its second child, index 1.
        assertEquals(1, switcher.getDisplayedChild());

        activity.findViewById(R.id.button_texture).performClick();
        Bitmap textured = pick(R.id.texture_RecyclerView, 1);
        assertFalse(textured.sameAs(faint));
        shot();
        // cancel drops the texture again
        assertTrue(click(R.id.button_lib_cancel, results.size() + 1).sameAs(faint));
        assertEquals(0, fragment.effectParams.textureIndex);

        activity.findViewById(R.id.button_light).performClick();
        assertTrue(click(R.id.button_filter_reset, results.size() + 1).sameAs(photo));
        assertEquals(0, fragment.effectParams.overlayIndex);
    }

    private Bitmap click(int id, int expectedResults) throws InterruptedException {
        activity.findViewById(id).performClick();
        return waitForResult(expectedResults);
    }

    private void clickItem(int listId, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(listId);
        // findViewHolderForAdapterPosition returns null for an item that has not been laid out
        // yet, hence the idle before the lookup.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private Bitmap pick(int listId, int position) throws InterruptedException {
        // The count is taken before the click, so a result delivered during the click itself is
        // still awaited correctly.
        int expected = results.size() + 1;
        clickItem(listId, position);
        return waitForResult(expected);
    }

    private Bitmap waitForResult(int count) throws InterruptedException {
        // Makes up to 1500 checks 10 ms apart, about 15 seconds, idling the main looper each time;
        // the exact-count assertion also fails on an extra render.
        for (int i = 0; i < 1500 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, results.size());
        return results.get(count - 1);
    }

    private void shot() throws Exception {
        View root = activity.findViewById(android.R.id.content);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        root.draw(canvas);
        // Draws the newest result at x 10, 100 pixels above the bottom edge, so the file shows
        // both the panel and the render.
        canvas.drawBitmap(results.get(results.size() - 1), 10, shot.getHeight() - 100, null);
        try (FileOutputStream out = new FileOutputStream("target/effects.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
