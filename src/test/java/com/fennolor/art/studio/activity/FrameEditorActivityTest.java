package com.fennolor.art.studio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import com.fennolor.art.studio.image.loader.BitmapLoader;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fennolor.art.studio.text.TextStickerView;
import com.fennolor.art.studio.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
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

    /** Lets the save task's background work finish and its result reach the main thread. */
    static void settle(FrameEditorActivity activity) throws InterruptedException {
        for (int i = 0; i < 200 && shadowOf(activity).peekNextStartedActivity() == null && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void saveWritesTheImageUnderTheAppFolderAndOpensTheSaveScreen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = editorIntent(photo(400, 300), 400);
        intent.putExtra("saveMessage", "#meme");
        FrameEditorActivity activity = open(intent);

        activity.findViewById(R.id.button_save_pip_image).performClick();
        settle(activity);

        Intent saveScreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), saveScreen.getComponent().getClassName());
        assertEquals("#meme", saveScreen.getStringExtra("saveMessage"));
        File saved = new File(saveScreen.getStringExtra("imagePath"));
        assertTrue(saved.isFile());
        assertEquals("PhotoFrames", saved.getParentFile().getName());
        Bitmap written = BitmapLoader.loadFromFile(saved.getPath(), -1);
        assertEquals(AppUtils.getMaxImageSize(activity, 1280), Math.max(written.getWidth(), written.getHeight()));
    }

    @Test
    public void saveAndQuitFinishesAndCancelAsksToDiscard() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FrameEditorActivity quitting = open(editorIntent(photo(400, 300), 400));
        quitting.saveImage(quitting.saveQuitAction);
        settle(quitting);
        assertTrue(quitting.isFinishing());

        FrameEditorActivity cancelling = open(editorIntent(photo(400, 300), 400));
        cancelling.findViewById(R.id.button_cancel_pip_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.discard_unsave_change),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelling.isFinishing());
    }

    /** Two fingers 100 px apart, the second one turned in 10 degree steps to the given angle. */
    static void turn(View view, float degrees) {
        long t = SystemClock.uptimeMillis();
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, cx, cy));
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, cx + 100, cy));
        for (int step = 10; step < Math.abs(degrees); step += 10) {
            view.dispatchTouchEvent(move(t, cx, cy, Math.signum(degrees) * step));
        }
        view.dispatchTouchEvent(move(t, cx, cy, degrees));
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, cx, cy));
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_UP, cx, cy));
    }

    static MotionEvent move(long time, float cx, float cy, float degrees) {
        double r = Math.toRadians(degrees);
        return event(time, MotionEvent.ACTION_MOVE, cx, cy, cx + (float) (100 * Math.cos(r)), cy - (float) (100 * Math.sin(r)));
    }

    static MotionEvent event(long time, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void twoFingerRotationSnapsToMinus90AndMinus180() throws IOException {
        FrameEditorActivity activity = open(editorIntent(photo(400, 300), 400));
        turn(activity.editorView, -87);
        assertEquals(-90, activity.editorView.getRotationAngle(activity.imageMatrix), 0);

        activity.editorView.applyTransform(0);
        turn(activity.editorView, -177);
        assertEquals(180, Math.abs(activity.editorView.getRotationAngle(activity.imageMatrix)), 0);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void theCentreButtonPutsThePhotoInTheMiddleOfTheFrame() throws IOException {
        FrameEditorActivity activity = open(editorIntent(photo(400, 300), 400));
        activity.findViewById(R.id.button_straighten_rotate_right).performClick();
        activity.imageMatrix.postTranslate(50, 80);
        activity.findViewById(R.id.nocrop_center).performClick();

        PointF photoCentre = new PointF(activity.editorView.getRotationCenter().x, activity.editorView.getRotationCenter().y);
        float[] frameCentre = activity.editorView.getFrameCenter();
        assertEquals(frameCentre[0], photoCentre.x, 0.5f);
        assertEquals(frameCentre[1], photoCentre.y, 0.5f);
    }
}
