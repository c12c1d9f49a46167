/*
 * Binds a list of plain tag strings to TextViews from a layout the caller chooses. Each tag is
 * shown with a '#' prefix, and a tap reports the bare tag. setItems replaces the whole list and
 * rebinds every row.
 */
package com.fennolor.art.studio.social.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of hash tags (stored without '#', shown with it). Tapping one reports the tag.
 */
public class HashTagTextAdapter extends RecyclerView.Adapter<HashTagTextAdapter.TagHolder> {

    public interface OnHashTagClickListener {
        void onHashTagClick(String hashTag);
    }

    private final int itemLayoutResId;
    private List<String> items = new ArrayList<>();
    private OnHashTagClickListener listener;

    /** The item layout's root must be a TextView. */
    public HashTagTextAdapter(int itemLayoutResId) {
        this.itemLayoutResId = itemLayoutResId;
    }

    public void setItems(List<String> items) {
        // A null list becomes an empty one; otherwise the caller's list is used directly, so later
        // changes to it appear only after another notify.
        this.items = items != null ? items : new ArrayList<String>();
        notifyDataSetChanged();
    }

    public void setOnHashTagClickListener(OnHashTagClickListener listener) {
        this.listener = listener;
    }

    @Override
    public TagHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutResId, parent, false);
        return new TagHolder(view);
    }

    @Override
    public void onBindViewHolder(TagHolder holder, int position) {
        final String tag = items.get(position);
        // For example, a stored "flowers" is shown as "#flowers", and the click below still passes
        // "flowers".
        holder.text.setText("#" + tag);
        holder.text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag captured at bind time is reported, so a reused holder reports the tag it
                // was last bound to.
                if (listener != null) listener.onHashTagClick(tag);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class TagHolder extends RecyclerView.ViewHolder {
        final TextView text;

        TagHolder(View itemView) {
            super(itemView);
            // Throws ClassCastException if the layout's root is not a TextView.
            text = (TextView) itemView;
        }
    }
}
