/*
 * Builds the editor's frame list, a RecyclerView adapter in which positions 0 and 1 are fixed
 * entries (no frame, open the colour list) and every later position maps into the frames list by
 * subtracting FIRST_FRAME. setup must run first: it fills frames and the parallel packNames list
 * and creates the adapter that every select call checks against. Taps and the public select
 * methods all end in select, which loads the chosen frame at full size and reports it. Taps in the
 * colour list go to selectPattern, which draws a bordered frame bitmap. The selected positions
 * live in this object and drive the highlight colour in both adapters.
 */
package com.fennolor.art.studio.adapter.pattern;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fennolor.art.studio.favorite.FavoriteCatalog;
import com.fennolor.art.studio.image.loader.BitmapLoader;
import com.fennolor.art.studio.sticker.StickerItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cas.flower.photo.frames.photo.editor.R;

/**
 * The frame list of the editor. Position 0 is "no frame", position 1 opens the colour and
 * pattern list, then come the frames of the built-in "_default_frame" pack and of every
 * downloaded frame pack (a folder under the app's files "f" folder, the "/f/" of the shop lists).
 * Picking a frame hands a fresh bitmap of it to the listener; picking a colour or pattern makes a
 * frame of that colour or pattern (a border around a transparent window) and hands that over.
 */
public class PatternManager {

    public interface PatternSelectionListener {
        void onPatternSelected(int position);

        void onFrameChanged(int position, Bitmap bitmap);

        void onPatternCleared();

        void onPatternLoaded(Bitmap bitmap);
    }

    public static final String FRAME_PACK_FOLDER = "f";
    /**
     * Index of the first real frame in the list: frames.get(i) shows at position i + 2.
     */
    private static final int FIRST_FRAME = 2;
    private static final int[] COLORS = {Color.WHITE, Color.BLACK, 0xFFE53935, 0xFFFFB300, 0xFF43A047,
            0xFF1E88E5, 0xFF8E24AA};
    private static final String[] PATTERNS = {"patterns/pattern_1.png", "patterns/pattern_2.png"};
    /**
     * A generated frame is 600 by 800 px with a 48 px border, which leaves a 504 by 704 px
     * transparent window.
     */
    private static final int PATTERN_FRAME_WIDTH = 600;
    private static final int PATTERN_FRAME_HEIGHT = 800;
    private static final int PATTERN_BORDER = 48;

    /**
     * Recreated by each setup call, so a host that attaches it to a RecyclerView must do so after
     * setup.
     */
    public FrameAdapter adapter;
    /**
     * The last frame drawn by selectPattern, kept after it is handed to the listener.
     */
    public Bitmap patternBitmap;

    private final Activity activity;
    private final PatternSelectionListener listener;
    private final LinearLayout patternContainer;
    private final LinearLayout colorContainer;
    private final RecyclerView colorRecycler;
    private int backgroundColor;
    private int selectedColor;
    /**
     * frames and packNames are parallel lists: packNames.get(i) is the pack folder name of
     * frames.get(i), and selectFrame searches that name.
     */
    private final List<StickerItem> frames = new ArrayList<>();
    private final List<String> packNames = new ArrayList<>();
    /**
     * -1 means nothing is highlighted in that list.
     */
    private int selectedPosition = -1;
    private int selectedPattern = -1;

    public PatternManager(Activity activity, PatternSelectionListener listener, LinearLayout patternContainer,
                          LinearLayout colorContainer, RecyclerView colorRecycler, int backgroundColor,
                          int selectedColor) {
        this.activity = activity;
        this.listener = listener;
        this.patternContainer = patternContainer;
        this.colorContainer = colorContainer;
        this.colorRecycler = colorRecycler;
        this.backgroundColor = backgroundColor;
        this.selectedColor = selectedColor;
    }

    /**
     * Reads the frame packs and builds the lists; withColors adds the colour and pattern list.
     */
    public void setup(Activity activity, int backgroundColor, int selectedColor, boolean withColors) {
        this.backgroundColor = backgroundColor;
        this.selectedColor = selectedColor;
        // Both lists are cleared so that a repeated setup rebuilds them instead of appending.
        frames.clear();
        packNames.clear();
        for (StickerItem item : FavoriteCatalog.items) {
            frames.add(item);
            packNames.add(FavoriteCatalog.DEFAULT_FRAME_PACK);
        }
        // The activity passed here is only used for its files folder. listFiles returns null when
        // the f folder is missing, and then only the built-in frames are listed.
        File[] packs = new File(activity.getFilesDir(), FRAME_PACK_FOLDER).listFiles(File::isDirectory);
        if (packs != null) {
            // Packs and their files are sorted by path, so the order, and with it every position
            // and frameRes index, stays the same from run to run.
            Arrays.sort(packs);
            for (File pack : packs) {
                File[] files = pack.listFiles(File::isFile);
                if (files == null) {
                    continue;
                }
                Arrays.sort(files);
                for (File file : files) {
                    StickerItem item = new StickerItem(file.getName(), 2, false, null, true);
                    item.filePath = file.getAbsolutePath();
                    frames.add(item);
                    packNames.add(pack.getName());
                }
            }
        }
        adapter = new FrameAdapter();
        if (withColors && colorRecycler != null) {
            colorRecycler.setAdapter(new ColorAdapter());
        }
    }

    /**
     * The frame with index frameRes within the pack; the pack's first one when it has fewer.
     */
    public void selectFrame(String packFolder, int frameRes) {
        // This relies on each pack's frames being contiguous in packNames. Example: with three
        // built-in frames and a pack A holding two, first is 3 and last is 4. frameRes 1 selects
        // position 2 + 4 = 6, while frameRes 5 falls back to position 5.
        int first = packNames.indexOf(packFolder);
        if (first < 0) {
            return;
        }
        int last = packNames.lastIndexOf(packFolder);
        select(FIRST_FRAME + (frameRes >= 0 && first + frameRes <= last ? first + frameRes : first));
    }

    public void selectPack(String packName) {
        selectFrame(packName, 0);
    }

    /**
     * A list position; a negative one picks the frame numbered defaultFrame instead.
     */
    public void selectFrameAt(int frameIndex, int defaultFrame) {
        // Example: frameIndex -1 with defaultFrame 0 selects position 2, the first built-in frame.
        select(frameIndex >= 0 ? frameIndex : FIRST_FRAME + defaultFrame);
    }

    private void select(int position) {
        // Out-of-range positions are ignored. adapter is dereferenced here, so setup must have
        // run.
        if (position < 0 || position >= adapter.getItemCount()) {
            return;
        }
        int previous = selectedPosition;
        selectedPosition = position;
        // Both rows are redrawn so the old highlight goes away and the new one appears.
        adapter.notifyItemChanged(previous);
        adapter.notifyItemChanged(position);
        // Position 0 reports a cleared pattern and a null frame. Position 1 only shows the colour
        // list and reports nothing until a colour or pattern is tapped.
        if (position == 0) {
            listener.onPatternCleared();
            listener.onFrameChanged(0, null);
        } else if (position == 1) {
            showColors(true);
        } else {
            StickerItem frame = frames.get(position - FIRST_FRAME);
            // The frame is loaded at full size (-1) from its asset path when that is set, else
            // from the downloaded file. When loading returns null, no frame is reported.
            Bitmap bitmap = frame.assetPath != null
                    ? BitmapLoader.loadFromAsset(activity.getResources(), frame.assetPath, -1)
                    : BitmapLoader.loadFromFile(frame.filePath, -1);
            if (bitmap != null) {
                listener.onFrameChanged(position, bitmap);
            }
        }
    }

    private void showColors(boolean show) {
        // Each container is null-checked, so a host without the colour views can still use this
        // class.
        if (colorContainer != null) {
            colorContainer.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
        if (patternContainer != null) {
            patternContainer.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Index within the colours first, then the patterns. The border is painted with the colour or
     * tiled with the pattern.
     */
    private void selectPattern(int index) {
        // Example: index 3 paints COLORS[3]; index 7 tiles PATTERNS[0], the first index past the
        // seven colours.
        selectedPattern = index;
        listener.onPatternSelected(index);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (index < COLORS.length) {
            paint.setColor(COLORS[index]);
        } else {
            Bitmap tile = BitmapLoader.loadFromAsset(activity.getResources(), PATTERNS[index - COLORS.length], -1);
            if (tile == null) {
                return;
            }
            // The tile repeats in both directions, so the pattern covers any border size.
            paint.setShader(new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        }
        // The whole bitmap is filled first, then the inner rectangle is cleared with CLEAR, so
        // only the border keeps the colour or pattern.
        patternBitmap = Bitmap.createBitmap(PATTERN_FRAME_WIDTH, PATTERN_FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(patternBitmap);
        canvas.drawRect(0, 0, PATTERN_FRAME_WIDTH, PATTERN_FRAME_HEIGHT, paint);
        Paint clear = new Paint();
        clear.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR));
        canvas.drawRect(PATTERN_BORDER, PATTERN_BORDER, PATTERN_FRAME_WIDTH - PATTERN_BORDER,
                PATTERN_FRAME_HEIGHT - PATTERN_BORDER, clear);
        // The result is reported as the loaded pattern and as the frame at position 1, the colour
        // entry.
        listener.onPatternLoaded(patternBitmap);
        listener.onFrameChanged(1, patternBitmap);
    }

    private static FrameLayout itemView(Activity activity, int size) {
        FrameLayout cell = new FrameLayout(activity);
        cell.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        // Padding is a tenth of the cell, e.g. 12 px for a 120 px cell.
        int padding = size / 10;
        cell.setPadding(padding, padding, padding, padding);
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The image is child 0 and the label child 1; Holder reads them back in that order.
        cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        TextView label = new TextView(activity);
        label.setGravity(Gravity.CENTER);
        cell.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return cell;
    }

    private int itemSize() {
        return (int) activity.getResources().getDimension(R.dimen.frame_list_item_size);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView label;

        Holder(FrameLayout cell) {
            super(cell);
            image = (ImageView) cell.getChildAt(0);
            label = (TextView) cell.getChildAt(1);
        }
    }

    public class FrameAdapter extends RecyclerView.Adapter<Holder> {

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(itemView(activity, itemSize()));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // Image and label are cleared first because holders are reused and would otherwise
            // keep the previous row's content.
            holder.itemView.setBackgroundColor(position == selectedPosition ? selectedColor : backgroundColor);
            holder.image.setImageBitmap(null);
            holder.label.setText(null);
            if (position == 0) {
                holder.label.setText(R.string.frame_none);
            } else if (position == 1) {
                holder.label.setText(R.string.frame_colors);
            } else {
                StickerItem frame = frames.get(position - FIRST_FRAME);
                // Thumbnails are loaded at the list cell size on every bind.
                holder.image.setImageBitmap(frame.assetPath != null
                        ? BitmapLoader.loadFromAsset(activity.getResources(), frame.assetPath, itemSize())
                        : BitmapLoader.loadFromFile(frame.filePath, itemSize()));
            }
            // The position is read when the row is tapped, not when it is bound, so it stays right
            // after rows move.
            holder.itemView.setOnClickListener(v -> select(holder.getAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            // The two fixed entries plus one row per frame.
            return FIRST_FRAME + frames.size();
        }
    }

    class ColorAdapter extends RecyclerView.Adapter<Holder> {

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(itemView(activity, itemSize()));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            holder.itemView.setBackgroundColor(position == selectedPattern ? selectedColor : backgroundColor);
            if (position < COLORS.length) {
                holder.image.setImageBitmap(null);
                // A colour shows as the image's background. The pattern branch resets the
                // background to transparent, so a reused holder does not keep an old swatch.
                holder.image.setBackgroundColor(COLORS[position]);
            } else {
                holder.image.setBackgroundColor(Color.TRANSPARENT);
                holder.image.setImageBitmap(BitmapLoader.loadFromAsset(activity.getResources(),
                        PATTERNS[position - COLORS.length], itemSize()));
            }
            holder.itemView.setOnClickListener(v -> {
                int previous = selectedPattern;
                selectPattern(holder.getAdapterPosition());
                // The old and new highlighted rows are redrawn; selectedPattern now holds the
                // tapped index.
                notifyItemChanged(previous);
                notifyItemChanged(selectedPattern);
            });
        }

        @Override
        public int getItemCount() {
            // Seven colours, then two patterns, nine rows in all, in the same order selectPattern
            // uses.
            return COLORS.length + PATTERNS.length;
        }
    }
}
