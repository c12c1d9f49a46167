/*
 * Flattens a meme list into one row list that mixes String category titles with Meme cells, and
 * tells a GridLayoutManager to stretch title rows across every span. The view type comes from the
 * row's class. Each meme cell picks its image source and its progress or download marks from the
 * meme's downloadType, and taps are passed on with the current adapter position.
 */
package com.fennolor.art.studio.social.feed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fennolor.art.studio.social.model.Meme;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import cas.flower.photo.frames.photo.editor.R;

/**
 * The meme grid: a title row (across the grid) before each category, then its memes as square
 * cells showing whether they are downloaded, downloading or still on the server.
 */
public class MemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface MemeClickListener {
        void onItemClick(Meme meme, int pos);

        void onVisibilityChanged(boolean visible, int time);
    }

    private static final int TYPE_TITLE = 0;
    private static final int TYPE_MEME = 1;

    private final Context context;
    private final int titleLayout;
    private final int itemLayout;
    /**
     * Holds String titles and Meme objects in display order; getItemViewType and onBindViewHolder
     * tell them apart by their type.
     */
    private final List<Object> rows = new ArrayList<>();
    private int itemSize;
    private MemeClickListener listener;

    public MemeAdapter(Context context, int titleLayout, int itemLayout) {
        this.context = context;
        this.titleLayout = titleLayout;
        this.itemLayout = itemLayout;
    }

    public void setItemSize(int itemSize) {
        this.itemSize = itemSize;
    }

    public void setListener(MemeClickListener listener) {
        this.listener = listener;
    }

    public void setMemes(List<Meme> memes) {
        rows.clear();
        // A title is added only when the category differs from the previous meme's, so memes must
        // arrive grouped: categories A, A, B, A give titles A, B, A. A meme with a null category
        // gets no title and stays in the previous group.
        String category = null;
        if (memes != null) {
            for (Meme meme : memes) {
                if (meme.getCategory() != null && !meme.getCategory().equals(category)) {
                    category = meme.getCategory();
                    rows.add(category);
                }
                rows.add(meme);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Only a GridLayoutManager gets the lookup; under any other layout manager, titles are
        // ordinary rows.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) recyclerView.getLayoutManager();
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // For example, with 3 spans a title takes all 3 and each meme takes 1, so
                    // every category starts on a new line.
                    return getItemViewType(position) == TYPE_TITLE ? grid.getSpanCount() : 1;
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) instanceof Meme ? TYPE_MEME : TYPE_TITLE;
    }

    @Override
    public long getItemId(int position) {
        return rows.get(position).hashCode();
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(viewType == TYPE_TITLE ? titleLayout : itemLayout, parent, false);
        // Meme cells are made square at itemSize pixels; 0, the default, keeps the layout's own
        // size. Titles are never resized.
        if (viewType == TYPE_MEME && itemSize > 0) {
            view.getLayoutParams().width = itemSize;
            view.getLayoutParams().height = itemSize;
        }
        // An empty anonymous holder is enough, because binding looks up views by id each time.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        Object row = rows.get(position);
        if (!(row instanceof Meme)) {
            ((TextView) holder.itemView.findViewById(R.id.txt_make_meme_title)).setText((String) row);
            return;
        }
        final Meme meme = (Meme) row;
        ImageView image = holder.itemView.findViewById(R.id.imv_make_meme_choose);
        // A stored meme (2) loads from its local file; any other state loads the copy on the
        // server.
        if (meme.getDownloadType() == 2) {
            Picasso.with(context).load(meme.getStorageFile(context)).into(image);
        } else {
            Picasso.with(context).load(meme.getUrl(context, meme.isMeme())).into(image);
        }
        // Both marks are set on every bind because holders are reused: the spinner shows only
        // while downloading (1), the download icon only when not downloaded (0), and neither once
        // stored.
        holder.itemView.findViewById(R.id.pgb_make_meme_choose)
                .setVisibility(meme.getDownloadType() == 1 ? View.VISIBLE : View.GONE);
        holder.itemView.findViewById(R.id.imv_make_meme_download)
                .setVisibility(meme.getDownloadType() == 0 ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> {
            // The reported position counts title rows, so it indexes this adapter's rows, not the
            // list passed to setMemes; NO_POSITION taps during removal are dropped.
            int pos = holder.getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) listener.onItemClick(meme, pos);
        });
    }
}
