/*
 * Shows a list of users given by id, each with a follow button for the signed-in user. newInstance
 * stores a copy of the ids. onCreateView builds the list, and loadUsers sends one
 * ProfileRepository.fetchUser request per id. Each answer is inserted at the place that
 * indexBefore computes, so the rows keep the id order whatever order the answers arrive in. A
 * follow or unfollow that reports success sets followsChanged, which onBackPressed returns when it
 * removes the screen.
 */
package com.fennolor.art.studio.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cas.flower.photo.frames.photo.editor.R;

import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.social.ui.FollowRepository;
import com.fennolor.art.studio.social.ui.ProfileRepository;
import com.fennolor.art.studio.timeformat.AppSession;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of users (a profile's followers or following) by id. The signed-in user can follow or
 * unfollow each of them; onBackPressed closes the list and tells whether follows changed.
 */
public class UserListFragment extends Fragment {
    /**
     * Ids in display order; indexBefore reads positions from this list.
     */
    private List<String> userIds = new ArrayList<>();
    private String title;
    /**
     * When true, the root view's padding is removed in onCreateView.
     */
    private boolean embedded;
    /**
     * Becomes true after any successful follow or unfollow on this screen and is never reset.
     */
    private boolean followsChanged;
    /**
     * Loaded users, always ordered by their id's place in userIds. It can be shorter than userIds
     * when some ids have no stored user.
     */
    private final List<User> users = new ArrayList<>();
    private UserAdapter adapter;

    public static UserListFragment newInstance(List<String> userIds, String title, boolean embedded) {
        UserListFragment fragment = new UserListFragment();
        // A copy, so later changes to the caller's list do not affect the rows; null becomes an
        // empty list and nothing is loaded.
        fragment.userIds = userIds != null ? new ArrayList<>(userIds) : new ArrayList<String>();
        fragment.title = title;
        fragment.embedded = embedded;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_user_list, container, false);
        if (embedded) root.setPadding(0, 0, 0, 0);
        // A null title keeps the text the layout already has.
        if (title != null) ((TextView) root.findViewById(R.id.txt_user_list_title)).setText(title);
        root.findViewById(R.id.menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on-screen back button takes the same path as a back press, and the changed
                // flag is dropped here.
                onBackPressed();
            }
        });
        RecyclerView list = root.findViewById(R.id.rcv_user_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new UserAdapter();
        list.setAdapter(adapter);
        loadUsers();
        return root;
    }

    /** Reads every listed user once; ids with no stored user are left out. */
    private void loadUsers() {
        // One request per id, and the code does not rely on the answers arriving in id order.
        for (final String id : userIds) {
            ProfileRepository.fetchUser(id, new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    User user = snapshot.getValue(User.class);
                    // Skips ids with no stored user, and answers that arrive after the screen was
                    // closed.
                    if (user == null || !isAdded()) return;
                    // Math.min keeps the position within users. Example: userIds [a,b,c] with a
                    // and c already loaded; b has order 1, the walk passes a (0<1) and stops at c
                    // (2), so b goes in at 1.
                    int position = Math.min(users.size(), indexBefore(id));
                    users.add(position, user);
                    adapter.notifyItemInserted(position);
                }

                @Override
                public void onCancelled(DatabaseError error) {
                }
            });
        }
    }

    /** Keeps the rows in the order of the id list. */
    private int indexBefore(String id) {
        // For duplicate ids indexOf gives the first one. An id not in the list gives -1, so the
        // walk stops at position 0.
        int order = userIds.indexOf(id);
        int position = 0;
        while (position < users.size() && userIds.indexOf(users.get(position).userId) < order) position++;
        return position;
    }

    /** Closes the list; true when the signed-in user followed or unfollowed someone here. */
    public boolean onBackPressed() {
        if (getActivity() != null) {
            // Removes through the activity's support fragment manager, which is the same manager
            // AppNavigator adds this screen with.
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }
        return followsChanged;
    }

    private class UserAdapter extends RecyclerView.Adapter<UserHolder> {
        @Override
        public UserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new UserHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_list, parent, false));
        }

        @Override
        public void onBindViewHolder(final UserHolder holder, int position) {
            final User user = users.get(position);
            holder.name.setText(user.getDisplayName());
            if (user.avatarUrl != null && !user.avatarUrl.isEmpty()) {
                Picasso.with(getActivity()).load(user.avatarUrl).placeholder(R.drawable.ic_avatar_user_2)
                        .error(R.drawable.ic_avatar_user_2).fit().into(holder.avatar);
            } else {
                holder.avatar.setImageResource(R.drawable.ic_avatar_user_2);
            }
            final User me = AppSession.currentUser;
            // No follow button is shown when no one is signed in, or on the signed-in user's own
            // row.
            if (me == null || me.userId.equals(user.userId)) {
                holder.follow.setVisibility(View.GONE);
                return;
            }
            holder.follow.setVisibility(View.VISIBLE);
            // The label reflects whether the listed user is followed by the signed-in user at bind
            // time.
            holder.follow.setText(user.isFollowedByUser(me.userId) ? R.string.following : R.string.follow);
            holder.follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FollowRepository.FollowCallback callback = new FollowRepository.FollowCallback() {
                        @Override
                        public void onFollowResult(boolean isSuccess) {
                            // Uses |= so that a later failed request cannot clear an earlier
                            // success.
                            followsChanged |= isSuccess;
                        }
                    };
                    // Chooses follow or unfollow from the state at the moment of the click.
                    if (user.isFollowedByUser(me.userId)) {
                        ProfileRepository.unfollowUser(user, me, callback);
                    } else {
                        ProfileRepository.followUser(user, me, callback);
                    }
                    // Rebinds this row so the button label is read from user again.
                    notifyItemChanged(holder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            return users.size();
        }
    }

    /**
     * Looks up the row's views once when the row is inflated, so they are reused on every bind.
     */
    private static class UserHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final Button follow;

        UserHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.imv_item_user_avatar);
            name = itemView.findViewById(R.id.txt_item_user_name);
            follow = itemView.findViewById(R.id.btn_item_user_follow);
        }
    }
}
