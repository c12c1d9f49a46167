/*
 * Keeps the list of font asset paths, and as an instance manages the text views inside a
 * decoration container. openEditor adds one TextEditFragment under a fixed tag, and records which
 * text is being changed as a child index in its arguments. The confirm listener reads that index
 * back when OK is pressed, and restoreFragments attaches a new listener after a recreation.
 * saveState and restoreState carry the texts' data through a bundle. The static drawText and
 * textBounds share fittedPaint, so the drawn text and its bounds always use the same shrunken
 * size; TextStickerView calls both for drawing and hit testing.
 */
package com.fennolor.art.studio.text;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fennolor.art.studio.sticker.StickerSelector;

import java.util.ArrayList;

/**
 * The fonts the text editor offers, as asset paths; and, as an instance, the editor's text
 * layers: it adds texts to the decoration container, opens TextEditFragment to write or change
 * one, and saves and restores the texts over a recreation.
 */
public class FontList {

    public static String[] fonts = {
            "fonts/impact.ttf",
            "fonts/roboto_bold.ttf",
            "fonts/serif_italic.ttf",
            "fonts/condensed.ttf",
            "fonts/light.ttf",
            "fonts/mono.ttf"
    };

    private static final String EDITOR_TAG = "text_editor";
    private static final String TEXTS_KEY = "text_layers";
    private static final String EDITED_INDEX = "text_index";

    /**
     * An x below 0 centres the text across the container.
     */
    public void addText(FragmentActivity activity, FrameLayout container, TextItemData data, int containerId,
                        float x, float y) {
        // Before the container is laid out its width is 0, so the screen width stands in for it.
        int width = container.getWidth() > 0 ? container.getWidth()
                : activity.getResources().getDisplayMetrics().widthPixels;
        // Only the block's width is used here, and it does not depend on data.x. For example, a
        // container 1080 wide and a block 400 wide give x = 340.
        data.x = x < 0 ? (width - textBounds(data, width).width()) / 2f : x;
        data.y = y;
        addTextView(activity, container, data, containerId);
    }

    private TextStickerView addTextView(FragmentActivity activity, FrameLayout container, TextItemData data,
                                        int containerId) {
        TextStickerView view = new TextStickerView(activity, data);
        // Each new text reports its selection to the listener StickerSelector builds for this
        // container, and asks for the editor on a tap.
        view.setTextAndStickerSelectedListner(StickerSelector.createSelectedListener(container));
        view.setEditRequestListener(v -> openEditor(activity, container, containerId, v));
        container.addView(view);
        return view;
    }

    public void showTextEditor(FragmentActivity activity, FrameLayout container, int containerId) {
        openEditor(activity, container, containerId, null);
    }

    /**
     * A null target writes a new text; otherwise the editor starts from the target's text and OK
     * changes it. The target is kept as its index in the container, so it is found again after a
     * recreation.
     */
    private void openEditor(FragmentActivity activity, FrameLayout container, int containerId, TextStickerView target) {
        // Any editor already open is removed first, so at most one fragment carries EDITOR_TAG.
        closeEditorFragment(activity);
        TextEditFragment editor = new TextEditFragment();
        Bundle args = new Bundle();
        if (target != null) {
            args.putSerializable("text_data", target.getTextData());
            // A view reference would not outlive a recreation, but the arguments bundle does, so
            // only the child index is stored.
            args.putInt(EDITED_INDEX, container.indexOfChild(target));
        }
        editor.setArguments(args);
        editor.setConfirmListener(confirmListener(activity, container, containerId, editor));
        // Raises the editor's container above its siblings so the fragment shows over the
        // decorations.
        activity.findViewById(containerId).bringToFront();
        activity.getSupportFragmentManager().beginTransaction()
                .add(containerId, editor, EDITOR_TAG).commitAllowingStateLoss();
    }

    private TextEditFragment.OnTextConfirmedListener confirmListener(FragmentActivity activity, FrameLayout container,
                                                                     int containerId, TextEditFragment editor) {
        return data -> {
            // The index is read when OK is pressed, not when the listener is built. Without
            // arguments, or without a stored index, the result is -1, and a new text is added.
            int index = editor.getArguments() == null ? -1 : editor.getArguments().getInt(EDITED_INDEX, -1);
            View target = index >= 0 ? container.getChildAt(index) : null;
            // If the child at the stored index is no longer a text view, the result is treated as
            // a new text rather than changing some other view.
            if (target instanceof TextStickerView) {
                ((TextStickerView) target).setTextData(data);
            } else {
                // The new view gets its own data object, copied from the one the editor hands
                // back. It keeps the x and y in that data rather than being centred as addText
                // does.
                TextItemData added = new TextItemData();
                added.copyFrom(data);
                addTextView(activity, container, added, containerId);
            }
            closeEditorFragment(activity);
        };
    }

    /**
     * After a recreation the open editor gets its OK action back.
     */
    public void restoreFragments(FragmentActivity activity, FrameLayout container, int containerId) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(EDITOR_TAG);
        if (fragment instanceof TextEditFragment) {
            TextEditFragment editor = (TextEditFragment) fragment;
            // The listener held by the old instance is lost with the recreation, so a new one is
            // built around this activity and container.
            editor.setConfirmListener(confirmListener(activity, container, containerId, editor));
        }
    }

    /**
     * Closes the open text editor; false when none shows.
     */
    public boolean onBackPressed(FragmentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(EDITOR_TAG);
        // A hidden editor is left alone, and the back press is reported as not handled.
        if (fragment != null && fragment.isVisible()) {
            return closeEditorFragment(activity);
        }
        return false;
    }

    public boolean closeEditorFragment(FragmentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(EDITOR_TAG);
        if (fragment == null) {
            return false;
        }
        // commitNow removes the fragment at once, so a findFragmentByTag right after, as in
        // openEditor, no longer finds it.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        return true;
    }

    /**
     * Deselects every text; false when none was selected.
     */
    public static boolean deselectTexts(FrameLayout container) {
        boolean deselected = false;
        // Every child is checked rather than stopping at the first match, so all selected texts
        // end up deselected.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof TextStickerView && ((TextStickerView) child).isViewSelected()) {
                ((TextStickerView) child).setDecorateViewSelected(false);
                deselected = true;
            }
        }
        return deselected;
    }

    /**
     * The texts go into the bundle under key (a default key when null); the stickers are kept by
     * StickerSelector.
     */
    public void saveState(Bundle outState, FrameLayout container, String key) {
        ArrayList<TextItemData> texts = new ArrayList<>();
        // Texts are gathered in child order, and restoreState adds them back in that order, so
        // their stacking among themselves is kept.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof TextStickerView) {
                texts.add(((TextStickerView) child).getTextData());
            }
        }
        outState.putSerializable(key == null ? TEXTS_KEY : key, texts);
        StickerSelector.saveStickers(container);
    }

    @SuppressWarnings("unchecked")
    public void restoreState(FragmentActivity activity, Bundle savedState, FrameLayout container, int containerId,
                             String key) {
        ArrayList<TextItemData> texts = (ArrayList<TextItemData>) savedState.getSerializable(key == null ? TEXTS_KEY : key);
        // A bundle without the key leaves the container unchanged.
        if (texts == null) {
            return;
        }
        for (TextItemData data : texts) {
            addTextView(activity, container, data, containerId);
        }
    }

    /**
     * The text's lines in its own coordinates: the block's left edge at x and the first baseline
     * at y. Lines are aligned within the widest one, and a block wider than screenWidth is drawn
     * smaller to fit.
     */
    public static void drawText(Canvas canvas, TextItemData data, int screenWidth) {
        Paint paint = fittedPaint(data, screenWidth);
        // split drops trailing empty strings, so newlines at the end of the text add no lines or
        // height.
        String[] lines = data.text.split("\n");
        float blockWidth = blockWidth(paint, lines);
        float lineHeight = paint.getFontSpacing();
        int background = data.getBackgroundColor();
        // The background is drawn before the lines, so the text lies on top of it.
        if (Color.alpha(background) != 0) {
            Paint backgroundPaint = new Paint();
            backgroundPaint.setColor(background);
            canvas.drawRect(textBounds(data, screenWidth), backgroundPaint);
        }
        for (int i = 0; i < lines.length; i++) {
            float lineWidth = paint.measureText(lines[i]);
            float left = data.x;
            if (data.paint.getTextAlign() == Paint.Align.CENTER) {
                left += (blockWidth - lineWidth) / 2f;
            } else if (data.paint.getTextAlign() == Paint.Align.RIGHT) {
                left += blockWidth - lineWidth;
            }
            // Each line's baseline sits one font spacing below the previous one.
            canvas.drawText(lines[i], left, data.y + i * lineHeight, paint);
        }
    }

    public static RectF textBounds(TextItemData data, int screenWidth) {
        Paint paint = fittedPaint(data, screenWidth);
        String[] lines = data.text.split("\n");
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // ascent is negative, so the top lies above the first baseline. With y 100, ascent -40,
        // descent 10, spacing 50 and 3 lines, the box runs from 60 to 210.
        return new RectF(data.x, data.y + metrics.ascent, data.x + blockWidth(paint, lines),
                data.y + (lines.length - 1) * paint.getFontSpacing() + metrics.descent);
    }

    private static Paint fittedPaint(TextItemData data, int screenWidth) {
        // The copy leaves the data's paint, and its alignment, unchanged for the editor and for
        // saving.
        Paint paint = new Paint(data.paint);
        paint.setTextAlign(Paint.Align.LEFT);
        float width = blockWidth(paint, data.text.split("\n"));
        // Width grows roughly in proportion to text size, so scaling by the ratio fits the block.
        // A block 2160 wide on a 1080 screen halves size 80 to 40. A screenWidth of 0 or less
        // turns the fitting off.
        if (screenWidth > 0 && width > screenWidth) {
            paint.setTextSize(paint.getTextSize() * screenWidth / width);
        }
        return paint;
    }

    private static float blockWidth(Paint paint, String[] lines) {
        float width = 0;
        for (String line : lines) {
            // The widest line sets the block width, and every line is aligned within it.
            width = Math.max(width, paint.measureText(line));
        }
        return width;
    }
}
