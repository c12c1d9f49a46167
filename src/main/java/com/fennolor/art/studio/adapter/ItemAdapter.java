/*
 * Binds a list of StickerItem rows into whatever layout resource the caller passes. Each holder
 * view is looked up by id and may be missing, so every part of a bind checks for it. Setters
 * choose behaviour before or between binds: status taps, selection colouring, fade-in, and a final
 * ItemBinder hook that can change a row after the standard bind. Taps read the holder's current
 * adapter position at tap time and are dropped while that position is unknown. Setters other than
 * setSelectedPosition and refreshItem notify nothing, so their effect shows on the next bind.
 */
package com.fennolor.art.studio.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.fennolor.art.studio.image.loader.BitmapLoader;
import com.fennolor.art.studio.social.ui.UserPrefs;
import com.fennolor.art.studio.sticker.StickerItem;

import java.util.List;

import cas.flower.photo.frames.photo.editor.R;

/**
 * List of frame or sticker items in the row layout the caller names. A row shows the item's name,
 * its action label and, for a locked item without premium, a lock. A tap on the row goes to the
 * click listener; with status shown, a tap on the action label goes to the use listener.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {

    public interface ItemClickListener {
        void onItemClick(StickerItem item, int index);
    }

    public interface OnStickerSelectedListener {
        void onStickerSelected(StickerItem item, int index);
    }

    public interface OnItemDismissListener {
        void onItemDismiss(StickerItem item);
    }

    public interface ItemBinder {
        void bind(StickerItem item, ItemViewHolder holder);
    }

    /**
     * May be null, which counts as an empty list.
     */
    private List<StickerItem> items;
    private final Context context;
    private final int layoutRes;
    private boolean showStatus;
    private boolean placeholderVisible = true;
    private ItemClickListener clickListener;
    private OnStickerSelectedListener selectedListener;
    private ItemBinder itemBinder;
    private boolean editMode;
    private boolean selectable;
    /**
     * -1 means no row is selected.
     */
    private int selectedPosition = -1;
    private boolean enabledItems = true;
    private boolean animated;
    private OnItemDismissListener dismissListener;

    public ItemAdapter(List<StickerItem> items, Context context, int layoutRes) {
        this.items = items;
        this.context = context;
        this.layoutRes = layoutRes;
    }

    public void setShowStatus(boolean showStatus) {
        this.showStatus = showStatus;
    }

    public void setOnStickerSelectedListener(OnStickerSelectedListener listener) {
        selectedListener = listener;
    }

    public void setPlaceholderVisible(boolean visible) {
        placeholderVisible = visible;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        clickListener = listener;
    }

    /** Disabled items ignore taps. */
    public void setEnabledItems(boolean enabled) {
        this.enabledItems = enabled;
    }

    /** Rows fade in as they are shown. */
    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    /** Swiping a row up or down reports it here; the row stays in the list. */
    public void setOnItemDismissListener(OnItemDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The swipe helper is only attached when the dismiss listener was set before the adapter
        // was attached to its list. Setting the listener later adds no swipe handling.
        if (dismissListener == null)
            return;
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.UP | ItemTouchHelper.DOWN) {
            @Override
            public boolean onMove(RecyclerView view, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                int index = holder.getAdapterPosition();
                // Rebinding the swiped row brings it back instead of leaving it swiped away.
                notifyItemChanged(index);
                if (index != RecyclerView.NO_POSITION)
                    dismissListener.onItemDismiss(items.get(index));
            }
        }).attachToRecyclerView(recyclerView);
    }

    public void setItemBinder(ItemBinder binder) {
        itemBinder = binder;
    }

    /** In edit mode taps on rows are not reported. */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /** A selectable list marks the selected row with the accent colour. */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Both the old and the new row are rebound, so only those two change colour.
     */
    public void setSelectedPosition(int position) {
        int previous = selectedPosition;
        selectedPosition = position;
        notifyItemChanged(previous);
        notifyItemChanged(position);
    }

    /**
     * Swaps the list without notifying; the caller must refresh the adapter itself.
     */
    public void setItems(List<StickerItem> items) {
        this.items = items;
    }

    public void refreshItem(int index) {
        notifyItemChanged(index);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(layoutRes, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        final StickerItem item = items.get(position);
        if (holder.nameText != null) {
            holder.nameText.setText(item.getName());
        }
        if (holder.thumb != null) {
            // The thumbnail size is the row's layout width, or -1 when the row has no layout
            // params. An item with an asset path loads from assets; otherwise it loads from its
            // file path.
            int size = holder.itemView.getLayoutParams() == null ? -1 : holder.itemView.getLayoutParams().width;
            holder.thumb.setImageBitmap(item.assetPath != null
                    ? BitmapLoader.loadFromAsset(context.getResources(), item.assetPath, size)
                    : BitmapLoader.loadFromFile(item.filePath, size));
        }
        // The background is only set in a selectable list; a non-selectable list keeps the
        // layout's background.
        if (selectable) {
            holder.itemView.setBackgroundColor(position == selectedPosition
                    ? ContextCompat.getColor(context, R.color.red_main) : Color.TRANSPARENT);
        }
        if (holder.placeholder != null) {
            holder.placeholder.setVisibility(placeholderVisible ? View.VISIBLE : View.GONE);
        }
        if (holder.lockIcon != null) {
            // The lock shows only for a locked item while the user is not premium.
            boolean locked = item.isLocked() && !UserPrefs.isPremium(context);
            holder.lockIcon.setVisibility(locked ? View.VISIBLE : View.GONE);
        }
        // Rows are recycled and may keep an earlier listener. Without status, the label's listener
        // is therefore cleared and the label made unclickable.
        if (holder.actionText != null && showStatus) {
            holder.actionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = holder.getAdapterPosition();
                    if (selectedListener != null && index != RecyclerView.NO_POSITION) {
                        selectedListener.onStickerSelected(items.get(index), index);
                    }
                }
            });
        } else if (holder.actionText != null) {
            holder.actionText.setOnClickListener(null);
            holder.actionText.setClickable(false);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = holder.getAdapterPosition();
                // A row tap is reported only when a listener is set, items are enabled, edit mode
                // is off and the row still has a position.
                if (clickListener != null && enabledItems && !editMode && index != RecyclerView.NO_POSITION) {
                    clickListener.onItemClick(items.get(index), index);
                }
            }
        });
        // Runs after the standard bind, so whatever the binder sets overrides it.
        if (itemBinder != null) {
            itemBinder.bind(item, holder);
        }
        // Each bind starts the row transparent and fades it in over 300 ms, so a rebound row fades
        // in again too.
        if (animated) {
            holder.itemView.setAlpha(0f);
            holder.itemView.animate().alpha(1f).setDuration(300).start();
        }
    }

    /**
     * Each view field is null when the row layout lacks that id.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView actionText;
        final ImageView lockIcon;
        final View placeholder;
        final ImageView thumb;

        ItemViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.txt_item_name);
            actionText = itemView.findViewById(R.id.txt_item_action);
            lockIcon = itemView.findViewById(R.id.imv_item_lock);
            placeholder = itemView.findViewById(R.id.imv_item_placeholder);
            thumb = itemView.findViewById(R.id.imv_item_thumb);
        }

        /**
         * Lets an ItemBinder change the action label.
         */
        public TextView getActionText() {
            return actionText;
        }
    }
}
