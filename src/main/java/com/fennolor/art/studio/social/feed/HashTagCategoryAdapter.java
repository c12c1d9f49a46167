/*
 * Shows each HashTagCategory's name in a TextView row, colors it from the category's own selected
 * flag, and passes taps to the listener. Selection state lives in the model objects rather than in
 * the adapter, so setSelectedPosition rewrites every flag and rebinds every row. A tap alone
 * changes no highlight; the owner moves it by calling setSelectedPosition.
 */
package com.fennolor.art.studio.social.feed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cas.flower.photo.frames.photo.editor.R;

import com.fennolor.art.studio.social.model.HashTagCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of hash tag categories; the selected one is highlighted. Tapping one reports it with its
 * position in this row.
 */
public class HashTagCategoryAdapter extends RecyclerView.Adapter<HashTagCategoryAdapter.CategoryHolder> {

    public interface OnCategoryClickListener {
        void onCategorySelected(HashTagCategory category, int index);
    }

    private final Context context;
    private List<HashTagCategory> items = new ArrayList<>();
    private OnCategoryClickListener listener;

    public HashTagCategoryAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<HashTagCategory> items) {
        // A null list becomes an empty one, so getItemCount and setSelectedPosition never see
        // null; a non-null list is kept by reference, not copied.
        this.items = items != null ? items : new ArrayList<HashTagCategory>();
        notifyDataSetChanged();
    }

    public void setListener(OnCategoryClickListener listener) {
        this.listener = listener;
    }

    /** Marks the category at this position selected and every other one not. */
    public void setSelectedPosition(int position) {
        // A position outside the list, for example -1, clears every category.
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setSelected(i == position);
        }
        notifyDataSetChanged();
    }

    @Override
    public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_hash_tag_category, parent, false);
        return new CategoryHolder(view);
    }

    @Override
    public void onBindViewHolder(final CategoryHolder holder, int position) {
        final HashTagCategory category = items.get(position);
        holder.name.setText(category.name);
        boolean selected = category.isSelected();
        // Both colors are set on every bind because holders are reused; a row recycled from a
        // selected category would otherwise keep its highlight.
        holder.name.setBackgroundColor(ContextCompat.getColor(context,
                selected ? R.color.hash_tag_highlight : R.color.place_holder_even));
        holder.name.setTextColor(ContextCompat.getColor(context, selected ? R.color.white : R.color.black));
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than taken from bind, so the index stays
                // right after items move; it can be NO_POSITION (-1) while the row is being
                // removed.
                if (listener != null) listener.onCategorySelected(category, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class CategoryHolder extends RecyclerView.ViewHolder {
        final TextView name;

        CategoryHolder(View itemView) {
            super(itemView);
            // The cast requires the item layout's root view to be the TextView itself.
            name = (TextView) itemView;
        }
    }
}
