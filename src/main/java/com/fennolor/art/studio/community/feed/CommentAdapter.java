/*
 * Shows a post's comments in a RecyclerView. The caller supplies the list with setComments and a
 * listener with setListener, and each bind fills the holder's views from one Comment. Taps on the
 * avatar or name, and on the menu button, go to the listener with the holder's current position.
 * removeComment deletes from the same list the adapter shows and animates the removal.
 */
package com.fennolor.art.studio.community.feed;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cas.flower.photo.frames.photo.editor.R;

import com.fennolor.art.studio.social.model.Comment;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.timeformat.AppSession;
import com.fennolor.art.studio.timeformat.TimeFormatter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments of a post: writer's avatar and name (tap: the writer), text and time. The writer
 * of a comment gets its menu button; highlighted comments are tinted.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentHolder> {
    /**
     * Used to load avatars, resolve colours and format times.
     */
    private final Context context;
    /**
     * Never null: setComments swaps null for an empty list. The adapter keeps the caller's list
     * itself, so removeComment changes that list.
     */
    private List<Comment> comments = new ArrayList<>();
    private UserClickListener listener;

    public CommentAdapter(Context context) {
        this.context = context;
    }

    /**
     * Does not notify the RecyclerView; the caller must refresh it after replacing the list.
     */
    public void setComments(List<Comment> comments) {
        this.comments = comments != null ? comments : new ArrayList<Comment>();
    }

    public void setListener(UserClickListener listener) {
        this.listener = listener;
    }

    public void removeComment(int position) {
        // Out-of-range positions, including -1 from a holder that is no longer bound, are ignored.
        if (position < 0 || position >= comments.size()) return;
        comments.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public CommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CommentHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_comment_social, parent, false));
    }

    @Override
    public void onBindViewHolder(final CommentHolder holder, int position) {
        final Comment comment = comments.get(position);
        final User user = comment.user;
        holder.name.setText(user != null ? user.getDisplayName() : "");
        holder.content.setText(comment.content);
        holder.time.setText(TimeFormatter.formatRelativeTime(context, comment.dateTime));
        // An avatar URL that is null or empty falls back to the default image. Picasso's fit()
        // scales the download to the view's size.
        if (user != null && user.avatarUrl != null && !user.avatarUrl.isEmpty()) {
            Picasso.with(context).load(user.avatarUrl).placeholder(R.drawable.ic_avatar_user_2)
                    .error(R.drawable.ic_avatar_user_2).fit().into(holder.avatar);
        } else {
            // Holders are recycled, so the default image is set explicitly to replace any previous
            // writer's avatar.
            holder.avatar.setImageResource(R.drawable.ic_avatar_user_2);
        }
        // Set on every bind, transparent included, so a recycled holder loses an earlier comment's
        // tint.
        holder.itemView.setBackgroundColor(comment.isHighlight()
                ? ContextCompat.getColor(context, R.color.comment_highlight) : Color.TRANSPARENT);
        // The menu shows only when a user is signed in and that user's id equals the comment's
        // userId.
        boolean own = AppSession.currentUser != null && AppSession.currentUser.userId.equals(comment.userId);
        holder.menu.setVisibility(own ? View.VISIBLE : View.GONE);
        View.OnClickListener userClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not captured at bind time, so it stays
                // correct after earlier items are removed. A comment without a writer ignores the
                // tap.
                if (listener != null && user != null) listener.onUserClick(user, holder.getAdapterPosition());
            }
        };
        holder.avatar.setOnClickListener(userClick);
        holder.name.setOnClickListener(userClick);
        holder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onCommentMenuClick(v, comment, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    /**
     * Looks up the item's views once per holder so that binding does not search for them again.
     */
    static class CommentHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final TextView content;
        final TextView time;
        final ImageButton menu;

        CommentHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.imv_item_comment_avatar);
            name = itemView.findViewById(R.id.txt_item_comment_name);
            content = itemView.findViewById(R.id.txt_item_comment_content);
            time = itemView.findViewById(R.id.txt_item_comment_time);
            menu = itemView.findViewById(R.id.imb_item_comment_menu);
        }
    }

    /**
     * The menu callback receives the tapped view, which can serve as the anchor for a popup.
     */
    public interface UserClickListener {
        void onUserClick(User user, int position);

        void onCommentMenuClick(View view, Comment comment, int position);
    }
}
