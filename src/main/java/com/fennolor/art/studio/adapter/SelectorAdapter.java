/*
 * Shows a fixed array of drawable resources as square thumbnails built in code, with no layout
 * file. Selection is one index, changed by a tap on an unlocked thumbnail or by
 * setSelectedPosition. Each change rebinds the old and the new thumbnail, so only their background
 * colours change. The click listener hears every tap, locked or not, after any selection. The
 * select listener hears only selections made by tap.
 */
package com.fennolor.art.studio.adapter;

import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cas.flower.photo.frames.photo.editor.R;

/**
 * A row of thumbnails with one selected. The selected one is framed in the selected colour.
 * Items past freeItemLimit are locked unless everything is unlocked: they show a lock, and a tap
 * on one only reaches the click listener, without selecting it.
 */
public class SelectorAdapter extends RecyclerView.Adapter<SelectorAdapter.ThumbHolder> {

    public interface ClickListener {
        void onClicked(int position);
    }

    public interface SelectListener {
        void onSelected(int position);
    }

    /**
     * Public and not final, so callers can raise it. Thumbnails already bound show the new lock
     * state only after they are rebound.
     */
    public int freeItemLimit = 2;

    private final int[] thumbResIds;
    private final ClickListener clickListener;
    private final int normalColorRes;
    private final int selectedColorRes;
    private final int maxThumbSize;
    private final boolean allUnlocked;
    private SelectListener selectListener;
    /**
     * Starts at 0, so the first thumbnail shows as selected until changed.
     */
    private int selectedPosition;

    public SelectorAdapter(int[] thumbResIds, ClickListener clickListener, int normalColorRes,
                           int selectedColorRes, int maxThumbSize, boolean allUnlocked) {
        this.thumbResIds = thumbResIds;
        this.clickListener = clickListener;
        this.normalColorRes = normalColorRes;
        this.selectedColorRes = selectedColorRes;
        this.maxThumbSize = maxThumbSize;
        this.allUnlocked = allUnlocked;
    }

    public void setSelectListener(SelectListener listener) {
        selectListener = listener;
    }

    public void setSelectedPosition(int position) {
        int old = selectedPosition;
        selectedPosition = position;
        notifyItemChanged(old);
        notifyItemChanged(position);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * A position equal to freeItemLimit is still free. With the default 2, positions 0 to 2 are
     * free and 3 onward are locked.
     */
    boolean isLocked(int position) {
        return !allUnlocked && position > freeItemLimit;
    }

    @Override
    public int getItemCount() {
        return thumbResIds.length;
    }

    @Override
    public ThumbHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        float density = parent.getResources().getDisplayMetrics().density;
        // Thumbnail and lock sizes are dp scaled by density, e.g. 64 dp at density 2 is 128 px.
        // The margins are plain pixels.
        int size = Math.round(64 * density);
        FrameLayout frame = new FrameLayout(parent.getContext());
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
        params.setMargins(4, 4, 4, 4);
        frame.setLayoutParams(params);
        int pad = Math.round(3 * density);
        // The padding lets the frame's background colour show as a border around the cropped
        // thumbnail.
        frame.setPadding(pad, pad, pad, pad);
        ImageView thumb = new ImageView(parent.getContext());
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(thumb, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView lock = new ImageView(parent.getContext());
        lock.setImageResource(R.drawable.ic_item_lock);
        int lockSize = Math.round(18 * density);
        // The lock sits in the top end corner over the thumbnail; each bind shows or hides it.
        frame.addView(lock, new FrameLayout.LayoutParams(lockSize, lockSize, Gravity.TOP | Gravity.END));
        return new ThumbHolder(frame, thumb, lock);
    }

    @Override
    public void onBindViewHolder(final ThumbHolder holder, int position) {
        // Only the bounds are read first, to pick a sample size before the real decode.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(holder.itemView.getResources(), thumbResIds[position], bounds);
        if (bounds.outWidth > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The sample is the longest side divided by maxThumbSize, at least 1. A 1000 x 600
            // drawable with maxThumbSize 256 gets 1000/256 = 3, and one smaller than maxThumbSize
            // gets 1.
            options.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / maxThumbSize);
            holder.thumb.setImageBitmap(BitmapFactory.decodeResource(holder.itemView.getResources(), thumbResIds[position], options));
        } else {
            holder.thumb.setImageResource(thumbResIds[position]);
        }
        // Both are colour resource ids, resolved to colours on the next line.
        int color = position == selectedPosition ? selectedColorRes : normalColorRes;
        holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), color));
        holder.lock.setVisibility(isLocked(position) ? ImageView.VISIBLE : ImageView.GONE);
        holder.itemView.setOnClickListener(v -> {
            int index = holder.getAdapterPosition();
            if (index == RecyclerView.NO_POSITION) {
                return;
            }
            // A locked tap changes no selection but still reaches the click listener below.
            if (!isLocked(index)) {
                setSelectedPosition(index);
                if (selectListener != null) {
                    selectListener.onSelected(index);
                }
            }
            if (clickListener != null) {
                clickListener.onClicked(index);
            }
        });
    }

    static class ThumbHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final ImageView lock;

        ThumbHolder(FrameLayout itemView, ImageView thumb, ImageView lock) {
            super(itemView);
            this.thumb = thumb;
            this.lock = lock;
        }
    }
}
