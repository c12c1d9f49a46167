package com.fennolor.art.studio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fennolor.art.studio.text.TextStickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import cas.flower.photo.frames.photo.editor.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameEditorActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    static String photo(int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 140, 220));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    static Intent editorIntent(String path, int maxSize) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FrameEditorActivity.class);
        intent.putExtra("selectedImagePath", path);
        intent.putExtra("MAX_SIZE", maxSize);
        return intent;
    }

    static FrameEditorActivity open(Intent intent) {
        FrameEditorActivity activity = Robolectric.buildActivity(FrameEditorActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void opensThePhotoSizedAndTurnedWithTheFirstFrameOnTheFramePage() throws IOException {
        Intent intent = editorIntent(photo(400, 300), 200);
        intent.putExtra("orientationImage", 90);
        FrameEditorActivity activity = open(intent);

        assertEquals(150, activity.originalBitmap.getWidth());
        assertEquals(200, activity.originalBitmap.getHeight());
        assertEquals(1, activity.toolFlipper.getDisplayedChild());
        assertTrue(activity.frameIndex != -1);
        assertNotNull(activity.overlayBitmap);
    }

    @Test
    public void extrasOpenTheirPages() throws IOException {
        String path = photo(400, 300);
        Intent meme = editorIntent(path, 400);
        meme.putExtra("meme", true);
        FrameEditorActivity memeEditor = open(meme);
        assertEquals(7, memeEditor.toolFlipper.getDisplayedChild());
        assertEquals(View.GONE, memeEditor.findViewById(R.id.button_pip).getVisibility());
        assertEquals("TOP TEXT", ((TextStickerView) memeEditor.stickerContainer.getChildAt(0)).getTextData().text);
        assertEquals("BOTTOM TEXT", ((TextStickerView) memeEditor.stickerContainer.getChildAt(1)).getTextData().text);

        Intent sticker = editorIntent(path, 400);
        sticker.putExtra("selectedSticker", "Basic");
        assertEquals(3, open(sticker).toolFlipper.getDisplayedChild());

        Intent noFrame = editorIntent(path, 400);
        noFrame.putExtra("selectedFrameType", -2);
        FrameEditorActivity plain = open(noFrame);
        assertEquals(7, plain.toolFlipper.getDisplayedChild());
        assertEquals(-1, plain.frameIndex);
    }

    @Test
    public void anUnreadablePhotoShowsTheErrorAndFinishes() {
        FrameEditorActivity activity = open(editorIntent(new File(app.getFilesDir(), "missing.jpg").getPath(), 400));
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.save_image_lib_loading_error_message), ShadowToast.getTextOfLatestToast());
    }
}
