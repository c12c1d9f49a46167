/*
 * Shows users ranked by follower count in a list bound through LeaderBoardBinding. onCreateView
 * sets up the RecyclerView with RankAdapter and calls refresh, which asks
 * FeedRepository.loadLeaderBoard for the users and replaces the users list in the order it
 * receives them. Each row's rank is its position plus one, beside the name, the follower count and
 * the avatar. updatePage and handleBackPress only scroll the list, and they do nothing before the
 * view exists.
 */
package com.fennolor.art.studio.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cas.flower.photo.frames.photo.editor.R;

import com.fennolor.art.studio.binding.LeaderBoardBinding;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.social.ui.FeedRepository;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/** The stored users ranked by followers, one row each. */
public class LeaderBoardFragment extends Fragment {
    /**
     * Null until onCreateView; refresh, updatePage and handleBackPress all check it first.
     */
    private LeaderBoardBinding binding;
    private int containerId;
    /**
     * Rows in the order loadLeaderBoard delivered them; refresh clears and refills this same list,
     * which the adapter reads.
     */
    private final List<User> users = new ArrayList<>();

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_leader_board, container, false);
        binding.list.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.list.setAdapter(new RankAdapter());
        refresh();
        return binding.getRoot();
    }

    /** Reads the users again. */
    public void refresh() {
        if (binding == null) return;
        FeedRepository.loadLeaderBoard(loaded -> {
            // binding is checked again because the answer may come later, and a null result keeps
            // the rows already shown.
            if (loaded == null || binding == null) return;
            users.clear();
            users.addAll(loaded);
            binding.list.getAdapter().notifyDataSetChanged();
        });
    }

    /** Scrolls to the row of this rank position. */
    public void updatePage(int position) {
        // Positions out of range, including any position before the first load, are ignored.
        if (binding != null && position >= 0 && position < users.size()) {
            binding.list.scrollToPosition(position);
        }
    }

    /** Back on the board goes to its first row; returns whether the press was used. */
    public boolean handleBackPress() {
        if (binding == null) return false;
        // Consumes every press once the view exists, even when the list is already at the top.
        binding.list.scrollToPosition(0);
        return true;
    }

    private class RankAdapter extends RecyclerView.Adapter<RankHolder> {
        @Override
        public RankHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RankHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_leader_board, parent, false));
        }

        @Override
        public void onBindViewHolder(RankHolder holder, int position) {
            User user = users.get(position);
            // Ranks start at 1: row 0 shows 1.
            holder.rank.setText(String.valueOf(position + 1));
            holder.name.setText(user.getDisplayName());
            int followers = user.followerList.size();
            // The follower count chooses the plural form and also fills the format argument.
            holder.score.setText(getResources().getQuantityString(R.plurals.leader_board_followers, followers, followers));
            // Picasso shows the default avatar while loading and on error; an empty or null URL
            // sets that avatar directly, which also replaces any image left from a recycled row.
            if (!TextUtils.isEmpty(user.avatarUrl)) {
                Picasso.with(getContext()).load(user.avatarUrl).placeholder(R.drawable.ic_avatar_user_2)
                        .error(R.drawable.ic_avatar_user_2).into(holder.avatar);
            } else {
                holder.avatar.setImageResource(R.drawable.ic_avatar_user_2);
            }
        }

        @Override
        public int getItemCount() {
            return users.size();
        }
    }

    private static class RankHolder extends RecyclerView.ViewHolder {
        final TextView rank;
        final ImageView avatar;
        final TextView name;
        final TextView score;

        RankHolder(View itemView) {
            super(itemView);
            rank = itemView.findViewById(R.id.txt_leader_board_rank);
            avatar = itemView.findViewById(R.id.imv_leader_board_avatar);
            name = itemView.findViewById(R.id.txt_leader_board_name);
            score = itemView.findViewById(R.id.txt_leader_board_score);
        }
    }
}
