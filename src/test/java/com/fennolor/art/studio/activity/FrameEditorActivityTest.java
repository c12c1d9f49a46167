/*
 * Robolectric tests with native graphics that drive FrameEditorActivity and SaveActivity through
 * intent extras, clicks, seek bars and MotionEvents built here. photo and editorIntent prepare a
 * JPEG and the launch intent, open builds the activity and idles the main looper, and settle and
 * settleBitmap poll while background work finishes. The tests read and set activity fields such as
 * originalBitmap, processedBitmap, overlayBitmap, imageMatrix and frameIndex directly.
 * AppData.shopCatalog and the latest toast are static, so tests that change them put them back.
 */
package com.fennolor.art.studio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fennolor.art.studio.adapter.ItemAdapter;
import com.fennolor.art.studio.model.ShopCatalog;
import com.fennolor.art.studio.sticker.StickerView;
import com.fennolor.art.studio.text.FontList;
import com.fennolor.art.studio.util.AppData;
import com.google.gson.Gson;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import com.fennolor.art.studio.image.loader.BitmapLoader;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Environment;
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

    /**
     * Writes a solid blue-ish JPEG of the given size to photo.jpg in the files folder and returns
     * its absolute path. Each call overwrites the same file.
     */
    static String photo(int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 140, 220));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    /**
     * The image path and the MAX_SIZE limit are the two extras every test sets. The tests add the
     * others as needed.
     */
    static Intent editorIntent(String path, int maxSize) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FrameEditorActivity.class);
        intent.putExtra("selectedImagePath", path);
        intent.putExtra("MAX_SIZE", maxSize);
        return intent;
    }

    static FrameEditorActivity open(Intent intent) {
        // setup() runs create, start and resume. Idling then runs what those steps posted to the
        // main thread.
        FrameEditorActivity activity = Robolectric.buildActivity(FrameEditorActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void opensThePhotoSizedAndTurnedWithTheFirstFrameOnTheFramePage() throws IOException {
        Intent intent = editorIntent(photo(400, 300), 200);
        intent.putExtra("orientationImage", 90);
        FrameEditorActivity activity = open(intent);

        // The asserts expect 400x300 scaled by 200/400 to 200x150, then swapped to 150x200 by the
        // 90 degree turn.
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
        // The meme extra opens page 7 with two captions already placed as the first two sticker
        // layers.
        assertEquals(7, memeEditor.toolFlipper.getDisplayedChild());
        assertEquals(View.GONE, memeEditor.findViewById(R.id.button_pip).getVisibility());
        assertEquals("TOP TEXT", ((TextStickerView) memeEditor.stickerContainer.getChildAt(0)).getTextData().text);
        assertEquals("BOTTOM TEXT", ((TextStickerView) memeEditor.stickerContainer.getChildAt(1)).getTextData().text);

        Intent sticker = editorIntent(path, 400);
        sticker.putExtra("selectedSticker", "Basic");
        assertEquals(3, open(sticker).toolFlipper.getDisplayedChild());

        Intent favourite = editorIntent(path, 400);
        favourite.putExtra("selectedFrameType", 0);
        favourite.putExtra("selectedPackFrame", "_default_frame");
        favourite.putExtra("selectedFrameRes", 2);
        FrameEditorActivity framed = open(favourite);
        assertEquals(1, framed.toolFlipper.getDisplayedChild());
        // Frame type 0 with pack "_default_frame" and resource 2 opens the frame page. The
        // asserted corner colour is the one that frame draws.
        assertEquals(0xFF43A047, framed.overlayBitmap.getPixel(1, 1));

        Intent overlay = editorIntent(path, 400);
        overlay.putExtra("selectedSticker", "_default_overlay");
        overlay.putExtra("selectedStickerPos", 1);
        FrameEditorActivity lit = open(overlay);
        assertEquals(0, lit.toolFlipper.getDisplayedChild());
        assertEquals(1, ((ItemAdapter) ((RecyclerView) lit.findViewById(R.id.rcv_frame_overlay_list)).getAdapter()).getSelectedPosition());

        Intent noFrame = editorIntent(path, 400);
        noFrame.putExtra("selectedFrameType", -2);
        FrameEditorActivity plain = open(noFrame);
        // Frame type -2 opens page 7 with no frame, which the code marks as frameIndex -1.
        assertEquals(7, plain.toolFlipper.getDisplayedChild());
        assertEquals(-1, plain.frameIndex);
    }

    @Test
    public void anUnreadablePhotoShowsTheErrorAndFinishes() {
        FrameEditorActivity activity = open(editorIntent(new File(app.getFilesDir(), "missing.jpg").getPath(), 400));
        assertTrue(activity.isFinishing());
        // A path with no file behind it ends in the loading error toast and the activity
        // finishing.
        assertEquals(app.getString(R.string.save_image_lib_loading_error_message), ShadowToast.getTextOfLatestToast());
    }

    /** Lets the save task's background work finish and its result reach the main thread. */
    static void settle(FrameEditorActivity activity) throws InterruptedException {
        // Stops as soon as a screen is started, the activity finishes or a toast appears, and
        // otherwise gives up after 200 times 20 ms, which is 4 seconds. Sleeping lets background
        // work run, and idling delivers its result.
        for (int i = 0; i < 200 && shadowOf(activity).peekNextStartedActivity() == null && !activity.isFinishing()
                && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void saveWritesTheImageUnderTheAppFolderAndOpensTheSaveScreen() throws Exception {
        // Granting storage write up front keeps the save from stopping at a permission request.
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
        // The saved image's long side equals getMaxImageSize(activity, 1280), not the 400 px of
        // the photo that was opened.
        assertEquals(AppUtils.getMaxImageSize(activity, 1280), Math.max(written.getWidth(), written.getHeight()));
    }

    @Test
    public void saveAndQuitFinishesAndCancelAsksToDiscard() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the save folder's name is taken by a file, so nothing can be written
        File blocked = new File(Environment.getExternalStorageDirectory(), "PhotoFrames");
        assertTrue(blocked.createNewFile());
        FrameEditorActivity failing = open(editorIntent(photo(400, 300), 400));
        // Calls saveImage with the save-and-quit action directly instead of going through a
        // button.
        failing.saveImage(failing.saveQuitAction);
        settle(failing);
        assertEquals(app.getString(R.string.save_image_error_message), ShadowToast.getTextOfLatestToast());
        assertFalse(failing.isFinishing());
        assertNull(shadowOf(failing).getNextStartedActivity());
        // Removing the blocking file lets the next save in this test succeed.
        assertTrue(blocked.delete());
        // Clearing the toast keeps the next settle from stopping early on the old error toast.
        ShadowToast.reset();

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
        // Confirming the discard dialog is what finishes the activity. The cancel button only
        // asks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelling.isFinishing());
    }

    /** Two fingers 100 px apart, the second one turned in 10 degree steps to the given angle. */
    static void turn(View view, float degrees) {
        long t = SystemClock.uptimeMillis();
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, cx, cy));
        // Pointer index 1 is packed into the action with the index shift. The second finger starts
        // 100 px right of the first, so the start angle is 0.
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, cx + 100, cy));
        // For -87 this sends moves at -10, -20 up to -80. The last move below then lands exactly
        // on -87.
        for (int step = 10; step < Math.abs(degrees); step += 10) {
            view.dispatchTouchEvent(move(t, cx, cy, Math.signum(degrees) * step));
        }
        view.dispatchTouchEvent(move(t, cx, cy, degrees));
        // Lifts pointer index 1 before the last finger goes up, in the order a real gesture has.
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, cx, cy));
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_UP, cx, cy));
    }

    static MotionEvent move(long time, float cx, float cy, float degrees) {
        double r = Math.toRadians(degrees);
        // y is subtracted because screen y grows downwards, so positive degrees turn
        // counter-clockwise. At 90 the second finger sits at (cx, cy - 100).
        return event(time, MotionEvent.ACTION_MOVE, cx, cy, cx + (float) (100 * Math.cos(r)), cy - (float) (100 * Math.sin(r)));
    }

    /**
     * The varargs hold x,y pairs, one per pointer, and an odd trailing value is dropped. Pointer
     * ids equal their index, 0 and up, which turn and the pinch code rely on.
     */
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
        // The remaining arguments leave meta state, button state, device, edge flags, source and
        // flags at 0, with precision 1 on both axes.
        return MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void twoFingerRotationSnapsToMinus90AndMinus180() throws IOException {
        FrameEditorActivity activity = open(editorIntent(photo(400, 300), 400));
        // A turn of -87 is expected to land on -90. The -177 turn below must land on 180 with
        // either sign, hence the abs.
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
        // Turning and then shifting the photo by 50,80 moves it away from the frame centre before
        // the centre button is tested.
        activity.imageMatrix.postTranslate(50, 80);
        activity.findViewById(R.id.nocrop_center).performClick();

        PointF photoCentre = new PointF(activity.editorView.getRotationCenter().x, activity.editorView.getRotationCenter().y);
        float[] frameCentre = activity.editorView.getFrameCenter();
        assertEquals(frameCentre[0], photoCentre.x, 0.5f);
        assertEquals(frameCentre[1], photoCentre.y, 0.5f);
    }

    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_UP, x, y));
    }

    static void drag(View view, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2));
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_MOVE, x + dx, y + dy));
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_UP, x + dx, y + dy));
    }

    static float[] stickerCentre(StickerView sticker) {
        // The bitmap centre, offset by the sticker's left and top, is mapped through its matrix
        // into view coordinates, so drags and taps hit the drawn sticker.
        float[] centre = {sticker.getStickerData().left + sticker.stickerBitmap.getWidth() / 2f,
                sticker.getStickerData().top + sticker.stickerBitmap.getHeight() / 2f};
        sticker.getStickerData().getMatrix().mapPoints(centre);
        return centre;
    }

    static StickerView addSticker(FrameEditorActivity activity) {
        // Opens the sticker page and adds the first sticker of the grid. The newest sticker is the
        // container's last child.
        activity.findViewById(R.id.button_pip_sticker).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = activity.findViewById(R.id.rcv_sticker_grid);
        grid.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (StickerView) activity.stickerContainer.getChildAt(activity.stickerContainer.getChildCount() - 1);
    }

    @Test
    public void stickersAreAddedMovedErasedFadedAndDeleted() throws IOException {
        FrameEditorActivity activity = open(editorIntent(photo(400, 300), 400));
        StickerView sticker = addSticker(activity);
        assertTrue(sticker.isViewSelected());

        float[] centre = stickerCentre(sticker);
        // Dragging the centre by 30,20 must move the mapped centre by the same 30 on x.
        drag(sticker, centre[0], centre[1], 30, 20);
        assertEquals(centre[0] + 30, stickerCentre(sticker)[0], 0.5f);
        centre = stickerCentre(sticker);
        tap(sticker, centre[0], centre[1]);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_sticker_edit).getVisibility());

        activity.findViewById(R.id.btn_sticker_eraser).performClick();
        View eraser = ((ViewGroup) activity.findViewById(R.id.fl_eraser_sticker)).getChildAt(0);
        // Erases a 40 px horizontal stroke through the sticker centre. Undo and then redo must
        // restore that stroke, so the bitmap's middle pixel ends fully transparent.
        drag(eraser, centre[0] - 20, centre[1], 40, 0);
        assertTrue(activity.findViewById(R.id.btn_eraser_undo).isEnabled());
        activity.findViewById(R.id.btn_eraser_undo).performClick();
        assertTrue(activity.findViewById(R.id.btn_eraser_redo).isEnabled());
        activity.findViewById(R.id.btn_eraser_redo).performClick();
        activity.findViewById(R.id.btn_eraser_sticker_done).performClick();
        Bitmap erased = sticker.stickerBitmap;
        assertEquals(0, Color.alpha(erased.getPixel(erased.getWidth() / 2, erased.getHeight() / 2)));
        // Erasing clears pixels but leaves the sticker's overall alpha at 255.
        assertEquals(255, sticker.getBitmapAlpha());

        activity.findViewById(R.id.btn_sticker_transparent).performClick();
        ((SeekBar) activity.findViewById(R.id.seekbar_sticker_opacity)).setProgress(100);
        assertEquals(100, sticker.getBitmapAlpha());

        // The top-left corner of the sticker, mapped to the view, is where these tests expect the
        // delete control. It asks first, and the positive button removes the sticker.
        float[] corner = {sticker.getStickerData().left, sticker.getStickerData().top};
        sticker.getStickerData().getMatrix().mapPoints(corner);
        tap(sticker, corner[0], corner[1]);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.stickerContainer.getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.fl_sticker_edit).getVisibility());
    }

    @Test
    public void textIsWrittenThenChangedInTheTextEditor() throws IOException {
        FrameEditorActivity activity = open(editorIntent(photo(400, 300), 400));
        activity.findViewById(R.id.button_pip_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        confirmText(activity, "Hello");
        TextStickerView text = (TextStickerView) activity.stickerContainer.getChildAt(0);
        assertEquals("Hello", text.getTextData().text);

        // Text bounds are worked out at the screen width, so the taps land inside the drawn text.
        RectF bounds = FontList.textBounds(text.getTextData(), app.getResources().getDisplayMetrics().widthPixels);
        tap(text, bounds.centerX(), bounds.centerY());
        // Two taps on existing text reopen the editor for it, and confirming then edits that layer
        // rather than adding one.
        tap(text, bounds.centerX(), bounds.centerY());
        shadowOf(Looper.getMainLooper()).idle();
        confirmText(activity, "World");
        assertEquals(1, activity.stickerContainer.getChildCount());
        assertEquals("World", text.getTextData().text);
        // Confirming removes the editor fragment, not just hides it.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("text_editor"));
    }

    static void confirmText(FrameEditorActivity activity, String words) {
        // The editor is found through its "text_editor" fragment tag. Pressing OK applies the
        // typed words.
        View editor = activity.getSupportFragmentManager().findFragmentByTag("text_editor").getView();
        ((EditText) editor.findViewById(R.id.text_lib_edittext)).setText(words);
        editor.findViewById(R.id.text_lib_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recreatingKeepsTextsAndStickersAndTheirEditing() throws IOException {
        Intent meme = editorIntent(photo(400, 300), 400);
        meme.putExtra("meme", true);
        ActivityController<FrameEditorActivity> controller = Robolectric.buildActivity(FrameEditorActivity.class,
                meme).setup();
        addSticker(controller.get());
        controller.get().findViewById(R.id.button_pip_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        confirmText(controller.get(), "Kept");
        // recreate() tears the activity down and builds a new one from saved state. Every layer
        // must come back exactly once.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        // the sticker, then the two captions and the text, each once
        FrameEditorActivity activity = controller.get();
        ViewGroup layers = activity.stickerContainer;
        assertEquals(4, layers.getChildCount());
        assertEquals("TOP TEXT", ((TextStickerView) layers.getChildAt(1)).getTextData().text);
        assertEquals("Kept", ((TextStickerView) layers.getChildAt(3)).getTextData().text);

        StickerView sticker = (StickerView) layers.getChildAt(0);
        float[] centre = stickerCentre(sticker);
        tap(sticker, centre[0], centre[1]);
        // Two taps are sent here, against one in the sticker test, where the newly added sticker
        // was already selected.
        tap(sticker, centre[0], centre[1]);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_sticker_edit).getVisibility());
        activity.findViewById(R.id.btn_sticker_transparent).performClick();
        ((SeekBar) activity.findViewById(R.id.seekbar_sticker_opacity)).setProgress(100);
        assertEquals(100, sticker.getBitmapAlpha());
    }

    @Test
    public void framesColoursTheNoFrameOptionAndAPackFromTheShop() throws IOException {
        FrameEditorActivity activity = open(editorIntent(photo(400, 300), 400));
        RecyclerView frames = activity.findViewById(R.id.recyclerView_pattern);
        // Cell 0 is the no-frame choice, which sets frameIndex -1 and shows the transparent_photo
        // label. Cell 3 selects frame 3 and switches the label to transparent_frame.
        frames.getChildAt(0).performClick();
        assertEquals(-1, activity.frameIndex);
        assertEquals(app.getString(R.string.transparent_photo),
                ((TextView) activity.findViewById(R.id.txt_frame_transparent_frame)).getText().toString());
        frames.getChildAt(3).performClick();
        assertEquals(3, activity.frameIndex);
        assertEquals(0xFF1E88E5, activity.overlayBitmap.getPixel(1, 1));
        assertEquals(app.getString(R.string.transparent_frame),
                ((TextView) activity.findViewById(R.id.txt_frame_transparent_frame)).getText().toString());

        // Cell 1 opens the colour picker. Colour 2 gives a red border with a fully transparent
        // middle.
        frames.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.color_container).getVisibility());
        ((RecyclerView) activity.findViewById(R.id.recyclerView_color)).getChildAt(2).performClick();
        Bitmap colourFrame = activity.overlayBitmap;
        assertEquals(0xFFE53935, colourFrame.getPixel(1, 1));
        assertEquals(0, Color.alpha(colourFrame.getPixel(colourFrame.getWidth() / 2, colourFrame.getHeight() / 2)));
        activity.findViewById(R.id.hide_color_container).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pattern_container).getVisibility());

        // A one-pack catalog is set so the download button has a frame pack to show, and it opens
        // the shop in frame mode.
        AppData.shopCatalog = new Gson().fromJson("{\"framePacks\":[{\"name\":\"Squares\"}]}", ShopCatalog.class);
        activity.findViewById(R.id.button_collage_pattern_download).performClick();
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
        assertTrue(shop.getBooleanExtra("is_frame_shop", false));

        // A downloaded pack is expected under files/f/<name>. Its 200 px square.png becomes the
        // overlay after the shop result below.
        File pack = new File(app.getFilesDir(), "f/Squares");
        pack.mkdirs();
        Bitmap square = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(pack, "square.png"))) {
            square.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent result = new Intent().putExtra("is_download_completed", true).putExtra("is_use_sticker", "Squares");
        // 2312 is the request code this activity handles for the shop. The extras name the
        // downloaded pack to use.
        activity.onActivityResult(2312, Activity.RESULT_OK, result);
        assertEquals(200, activity.overlayBitmap.getWidth());
        // The catalog is static, so it is cleared for the other tests.
        AppData.shopCatalog = null;
    }

    @Test
    public void toolsTurnFlipAndResetAndTouchesMoveAndScaleThePhotoWithItsStickers() throws IOException {
        FrameEditorActivity activity = open(editorIntent(photo(400, 300), 400));
        // Centring first makes the starting matrix the centred state, which the centre button must
        // restore at the end.
        activity.findViewById(R.id.nocrop_center).performClick();
        Matrix start = new Matrix(activity.imageMatrix);
        activity.findViewById(R.id.button_straighten_rotate_right).performClick();
        assertEquals(-90, activity.editorView.getRotationAngle(activity.imageMatrix), 0);
        activity.findViewById(R.id.button_straighten_flip_horizontal).performClick();
        // The turn right gives -90, and both flips together add a half turn, so -90 + 180 reads as
        // 90.
        activity.findViewById(R.id.button_straighten_flip_vertical).performClick();
        assertEquals(90, activity.editorView.getRotationAngle(activity.imageMatrix), 0);
        activity.findViewById(R.id.nocrop_center).performClick();
        assertEquals(start, activity.imageMatrix);

        StickerView sticker = addSticker(activity);
        float[] stickerAt = stickerCentre(sticker);
        tap(sticker, stickerAt[0], stickerAt[1]);
        PointF photoAt = new PointF(activity.editorView.getRotationCenter().x, activity.editorView.getRotationCenter().y);
        RectF frame = activity.editorView.touchBounds;
        // Dragging from just inside the frame's top-left corner moves the photo and the selected
        // sticker together by 30,20.
        drag(activity.editorView, frame.left + 5, frame.top + 5, 30, 20);
        assertEquals(photoAt.x + 30, activity.editorView.getRotationCenter().x, 0.5f);
        assertEquals(stickerAt[0] + 30, stickerCentre(sticker)[0], 0.5f);
        assertEquals(stickerAt[1] + 20, stickerCentre(sticker)[1], 0.5f);

        float before = activity.imageMatrix.mapRadius(1f);
        long t = SystemClock.uptimeMillis();
        float cx = frame.centerX(), cy = frame.centerY();
        View view = activity.editorView;
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, cx - 50, cy));
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 50, cy, cx + 50, cy));
        // The fingers start 100 px apart and each spread by 20 px per step, ending 300 px apart
        // after 5 steps, a threefold spread. The assert only needs a scale above 1.5.
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(event(t + i * 20, MotionEvent.ACTION_MOVE, cx - 50 - i * 20, cy, cx + 50 + i * 20, cy));
        }
        assertTrue(activity.imageMatrix.mapRadius(1f) > before * 1.5f);
    }

    @Test
    public void transparencyBarsAndTheBlurBar() throws IOException {
        FrameEditorActivity activity = open(editorIntent(photo(400, 300), 400));
        activity.findViewById(R.id.button_pip_blender).performClick();
        ((SeekBar) activity.findViewById(R.id.skb_pip_foreground)).setProgress(100);
        ((SeekBar) activity.findViewById(R.id.skb_pip_background)).setProgress(50);
        // The foreground bar sets the frame paint's alpha and the background bar the background
        // paint's alpha, both to the bar value unchanged.
        assertEquals(100, activity.editorView.framePaint.getAlpha());
        assertEquals(50, activity.editorView.backgroundPaint.getAlpha());

        activity.switchToPage(5);
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar blur = activity.findViewById(R.id.pip_blur_seek_bar);
        tap(blur, blur.getWidth() * 0.6f, blur.getHeight() / 2f);
        // Tapping at 60% of the bar sets a non-zero blur. The label shows the progress divided by
        // 4.
        assertEquals(String.valueOf(blur.getProgress() / 4), ((TextView) activity.findViewById(R.id.pip_blur_text_view)).getText());
        assertTrue(blur.getProgress() > 0);
        assertNotNull(activity.processedBitmap);
    }

    static void settleBitmap(FrameEditorActivity activity) throws InterruptedException {
        // Waits at most 200 times 20 ms for processedBitmap to become non-null.
        for (int i = 0; i < 200 && activity.processedBitmap == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aFavouriteOverlayLightsThePhotoAndItsBarFadesIt() throws Exception {
        FrameEditorActivity activity = open(editorIntent(photo(400, 300), 400));
        int original = activity.originalBitmap.getPixel(200, 150);
        activity.findViewById(R.id.button_frame_overlay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) activity.findViewById(R.id.rcv_frame_overlay_list)).getChildAt(1).performClick();
        settleBitmap(activity);
        int lit = activity.processedBitmap.getPixel(200, 150);
        assertTrue(lit != original);

        // Clearing the bitmap makes settleBitmap wait for the result of the new bar value instead
        // of returning at once.
        activity.processedBitmap = null;
        SeekBar bar = activity.findViewById(R.id.skb_frame_overlay_transparent);
        tap(bar, bar.getWidth() * 0.2f, bar.getHeight() / 2f);
        settleBitmap(activity);
        int faded = activity.processedBitmap.getPixel(200, 150);
        // A lower overlay strength at 20% of the bar must leave less red in the lit pixel.
        assertTrue(Color.red(faded) < Color.red(lit));
    }

    @Test
    public void cropAndTheBlurBrushChangeThePhoto() throws IOException {
        FrameEditorActivity activity = open(editorIntent(photo(400, 300), 400));
        activity.findViewById(R.id.button_pip_crop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("crop_fragment").isVisible());
        // Crop values 10, 20, 110, 70 give 100x50, so the listener takes left, top, right and
        // bottom.
        activity.cropListener.onCrop(10, 20, 110, 70);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, activity.originalBitmap.getWidth());
        assertEquals(50, activity.originalBitmap.getHeight());
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("crop_fragment"));

        activity.findViewById(R.id.button_pip_blur).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("blur_fragment").isVisible());
        Bitmap brushed = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        activity.blurListener.onSave(brushed);
        shadowOf(Looper.getMainLooper()).idle();
        // The brushed bitmap itself becomes the photo, not a copy, and the blur fragment is
        // removed.
        assertTrue(activity.originalBitmap == brushed);
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("blur_fragment"));
    }

    @Test
    public void theAdjustPanelBrightensThePhotoOnApply() throws IOException {
        FrameEditorActivity activity = open(editorIntent(photo(400, 300), 400));
        int original = activity.originalBitmap.getPixel(200, 150);
        activity.findViewById(R.id.button_pip_adj).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment panel = activity.getSupportFragmentManager().findFragmentByTag("FULL_FRAGMENT");
        assertTrue(panel.isVisible());
        SeekBar brightness = panel.getView().findViewById(R.id.seek_brightness);
        // A tap at 90% of the brightness bar, then apply, must raise the pixel's red by more than
        // 40. The panel is only hidden afterwards.
        tap(brightness, brightness.getWidth() * 0.9f, brightness.getHeight() / 2f);
        panel.getView().findViewById(R.id.button_filter_apply).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Color.red(activity.processedBitmap.getPixel(200, 150)) > Color.red(original) + 40);
        assertTrue(panel.isHidden());
    }

    @Test
    public void theSaveScreenShowsAndSharesTheImage() throws IOException {
        Intent intent = new Intent(app, SaveActivity.class);
        intent.putExtra("imagePath", photo(400, 300));
        intent.putExtra("is_save_image", true);
        intent.putExtra("folder", "/PhotoFrames/");
        intent.putExtra("twitter_message", "#PhotoFrames ");
        intent.putExtra("saveMessage", "#meme");
        SaveActivity screen = Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
        assertEquals(String.format(app.getString(R.string.save_image_message), "/PhotoFrames/"),
                ((TextView) screen.findViewById(R.id.txt_save_message)).getText().toString());
        assertNotNull(((ImageView) screen.findViewById(R.id.imv_save_image)).getDrawable());

        screen.findViewById(R.id.btn_save_share).performClick();
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the twitter_message extra followed directly by saveMessage, so
        // "#PhotoFrames " and "#meme" join into "#PhotoFrames #meme". The send intent travels
        // inside a chooser as EXTRA_INTENT.
        assertEquals("#PhotoFrames #meme", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
