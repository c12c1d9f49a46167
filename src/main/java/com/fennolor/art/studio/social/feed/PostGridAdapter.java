/*
 * Binds Post objects to image cells. Picasso loads each image from imagePath and crops it to fill
 * the cell, with a color placeholder when the path is absent or the load fails. A GIF mark and an
 * optional author name are switched on or off per post. The owner can fix the cell size before
 * views are created, and clicks look the post up again by the holder's current position.
 */
package com.fennolor.art.studio.social.feed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cas.flower.photo.frames.photo.editor.R;

import com.fennolor.art.studio.social.model.Post;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of post images (a profile's posts). The list is kept by reference, so the owner may add
 * to it and notify. GIF posts carry a mark; with showAuthor the author's name is shown on the cell.
 */
public class PostGridAdapter extends RecyclerView.Adapter<PostGridAdapter.PostHolder> {
    private final Context context;
    private final int itemLayoutRes;
    private List<Post> posts;
    /**
     * Width and height are in pixels; both must be above 0 to apply, and they affect only holders
     * created after they are set.
     */
    private float itemWidth;
    private float itemHeight;
    private boolean showAuthor;
    private OnPostClickListener listener;

    public PostGridAdapter(List<Post> posts, Context context, int itemLayoutRes) {
        // A null list becomes an empty one; a given list is kept by reference, as the class note
        // relies on.
        this.posts = posts != null ? posts : new ArrayList<Post>();
        this.context = context;
        this.itemLayoutRes = itemLayoutRes;
    }

    public void setItemWidth(float itemWidth) {
        this.itemWidth = itemWidth;
    }

    public void setItemHeight(float itemHeight) {
        this.itemHeight = itemHeight;
    }

    public void setOnPostClickListener(OnPostClickListener listener) {
        this.listener = listener;
    }

    public void setShowAuthor(boolean showAuthor) {
        this.showAuthor = showAuthor;
    }

    public void updateList(List<Post> posts) {
        this.posts = posts != null ? posts : new ArrayList<Post>();
        notifyDataSetChanged();
    }

    @Override
    public PostHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutRes, parent, false);
        if (itemWidth > 0 && itemHeight > 0) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Fractions are cut off, so 120.7 becomes 120.
            params.width = (int) itemWidth;
            params.height = (int) itemHeight;
            view.setLayoutParams(params);
        }
        return new PostHolder(view);
    }

    @Override
    public void onBindViewHolder(final PostHolder holder, int position) {
        final Post post = posts.get(position);
        // Picasso rejects an empty path string, so an empty path and a null path both take the
        // placeholder branch.
        if (post.imagePath != null && !post.imagePath.isEmpty()) {
            Picasso.with(context).load(post.imagePath).placeholder(R.color.place_holder_even)
                    .error(R.color.place_holder_even).fit().centerCrop().into(holder.image);
        } else {
            holder.image.setImageResource(R.color.place_holder_even);
        }
        // imageType 1 shows the GIF mark; any other value hides it.
        holder.gifMark.setVisibility(post.imageType == 1 ? View.VISIBLE : View.GONE);
        // The author shows only when showAuthor is on and the post's author profile has been
        // filled in; a post not yet given its User stays without a name.
        if (showAuthor && post.author != null) {
            holder.author.setVisibility(View.VISIBLE);
            holder.author.setText(post.author.getDisplayName());
        } else {
            holder.author.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                // The post is fetched at the current position rather than captured at bind, so the
                // click reports what is there now; NO_POSITION (-1) taps are ignored.
                if (listener != null && pos != RecyclerView.NO_POSITION) listener.onPostClick(posts.get(pos), pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    static class PostHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final View gifMark;
        final TextView author;

        PostHolder(View itemView) {
            super(itemView);
            // All three ids must exist in the item layout, because binding uses these views
            // without null checks.
            image = itemView.findViewById(R.id.imv_item_profile_post);
            gifMark = itemView.findViewById(R.id.txt_item_profile_gif);
            author = itemView.findViewById(R.id.txt_item_profile_author);
        }
    }

    public interface OnPostClickListener {
        void onPostClick(Post post, int position);
    }
}
