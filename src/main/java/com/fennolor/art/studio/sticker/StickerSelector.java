/*
 * Tracks the selected sticker in a static field, which the listener from createSelectedListener
 * sets and onBackPressed reads and clears. saveStickers records each sticker's bitmap, icons, data
 * and alpha into a static list. restoreStickers builds new StickerViews from that list, gives them
 * the selection and edit-mode listeners, and empties the list. Because both fields are static,
 * they are shared by every instance and outlive a recreated activity.
 */
package com.fennolor.art.studio.sticker;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.fennolor.art.studio.text.DecorateView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one decoration selected at a time and carries the stickers over a recreation of the
 * editor: their bitmaps stay in memory between saveStickers and restoreStickers.
 */
public class StickerSelector {

    public interface SelectedListener {
        void onSelected(DecorateView view);
    }

    /**
     * A static field, so the selection set by the listener is seen by whichever instance handles
     * back.
     */
    private static StickerView selectedSticker;
    private static final List<SavedSticker> savedStickers = new ArrayList<>();

    /**
     * Selecting one decoration in the container deselects every other one.
     */
    public static SelectedListener createSelectedListener(final FrameLayout container) {
        return view -> {
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                if (child != view && child instanceof DecorateView) {
                    ((DecorateView) child).setDecorateViewSelected(false);
                }
            }
            // Any decoration other than a sticker, such as a text, leaves no sticker selected.
            selectedSticker = view instanceof StickerView ? (StickerView) view : null;
        };
    }

    /**
     * Deselects the selected sticker; false when none is selected.
     */
    public boolean onBackPressed() {
        StickerView sticker = selectedSticker;
        // Cleared before the checks, so a second back press returns false.
        selectedSticker = null;
        // The parent check skips a sticker already removed from the container.
        if (sticker != null && sticker.isViewSelected() && sticker.getParent() != null) {
            sticker.setViewSelected(false);
            return true;
        }
        return false;
    }

    public static void saveStickers(FrameLayout container) {
        // Only stickers are kept; other decorations in the container are skipped.
        savedStickers.clear();
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof StickerView) {
                savedStickers.add(new SavedSticker((StickerView) child));
            }
        }
    }

    /** The restored stickers report their edit mode to editListener, as the added ones do. */
    public void restoreStickers(FragmentActivity activity, FrameLayout container,
                                StickerView.StickerEditModeListener editListener) {
        for (SavedSticker saved : savedStickers) {
            // Non-null data makes the view keep its saved matrix instead of being centred again on
            // its first size change.
            StickerView sticker = new StickerView(activity, saved.bitmap, saved.data, saved.removeIcon,
                    saved.scaleIcon, saved.data.assetPath, saved.data.filePath);
            sticker.setBitmapAlpha(saved.alpha);
            sticker.setTextAndStickerSelectedListner(createSelectedListener(container));
            sticker.setStickerViewEditModeListener(editListener);
            container.addView(sticker);
        }
        // Emptied after use, so each save is restored only once.
        savedStickers.clear();
    }

    private static class SavedSticker {
        final Bitmap bitmap;
        final Bitmap removeIcon;
        final Bitmap scaleIcon;
        final StickerData data;
        final int alpha;

        SavedSticker(StickerView sticker) {
            bitmap = sticker.stickerBitmap;
            removeIcon = sticker.removeIcon;
            scaleIcon = sticker.scaleIcon;
            data = sticker.getStickerData();
            alpha = sticker.getBitmapAlpha();
        }
    }
}
