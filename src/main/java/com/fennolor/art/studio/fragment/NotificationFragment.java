/*
 * Shows the signed-in user's notifications, with the sender's name and avatar on each row.
 * onCreateView sets up the list and calls load. load reads the stored user through
 * ProfileRepository.fetchUser, prunes entries that are too old and writes the user back if any
 * were dropped. It then copies the list into AppSession.currentUser and the shared notifications
 * list, sorts it newest first and asks FeedRepository.loadUsers for the senders. showList then
 * refreshes the adapter, which reads notifications and senders when each row is bound. Every
 * callback checks isAdded before it touches views, because the fragment may be gone by then.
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

import com.fennolor.art.studio.binding.NotificationBinding;
import com.fennolor.art.studio.social.model.Notification;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.social.ui.FeedRepository;
import com.fennolor.art.studio.social.ui.ProfileRepository;
import com.fennolor.art.studio.timeformat.AppSession;
import com.fennolor.art.studio.timeformat.TimeFormatter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The signed-in user's notifications (likes, comments, follows), newest first. Notifications
 * older than AppSession.getNotificationMaxAge() are dropped from the stored user.
 */
public class NotificationFragment extends Fragment {
    /**
     * Set in onCreateView before load runs, because load and showList both reach views through it.
     */
    private NotificationBinding binding;
    /**
     * Receives the sub-container id that AppNavigator.showNotificationFragment passes in.
     */
    private int containerId;
    /**
     * Backing list of the adapter, kept newest first. load clears and refills this same object, so
     * the adapter never needs a new list.
     */
    private final List<Notification> notifications = new ArrayList<>();
    /**
     * Senders keyed by userId, filled only after loadUsers answers. A row whose sender is absent
     * here falls back to the generic name and the default avatar.
     */
    private final Map<String, User> senders = new HashMap<>();

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned root view
        // itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_notification, container, false);
        binding.menuBack.setOnClickListener(v -> dismiss());
        binding.rcvSocialListNotification.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.rcvSocialListNotification.setAdapter(new NotificationAdapter());
        // Runs after the inflate because load touches binding right away.
        load();
        return binding.getRoot();
    }

    public void dismiss() {
        // The isAdded guard avoids getParentFragmentManager, which throws IllegalStateException
        // when the fragment is not attached.
        if (isAdded()) getParentFragmentManager().beginTransaction().remove(this).commit();
    }

    private void load() {
        User currentUser = AppSession.currentUser;
        // With no signed-in user the list stays as it is (empty on a first load), so showList
        // shows the no-data view.
        if (currentUser == null) {
            showList();
            return;
        }
        // The progress bar stays visible until showList hides it.
        binding.pgbNotification.setVisibility(View.VISIBLE);
        ProfileRepository.fetchUser(currentUser.userId, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                User user = snapshot.getValue(User.class);
                // The stored user is absent or the screen was closed, so nothing is shown or
                // written.
                if (user == null || !isAdded()) return;
                // Writes the user back only when prune removed something, and the result of the
                // write is ignored.
                if (prune(user)) ProfileRepository.updateUser(user, new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
                // Keeps the session's copy of the user in step with the pruned list.
                AppSession.currentUser.notificationsList = user.notificationsList;
                notifications.clear();
                notifications.addAll(user.notificationsList);
                // Comparing b with a gives descending order, so dateTime 200 comes before 100.
                // Long.compare avoids the overflow that subtracting two longs could cause.
                Collections.sort(notifications, (a, b) -> Long.compare(b.dateTime, a.dateTime));
                List<String> senderIds = new ArrayList<>();
                // One id per notification, so a sender who appears several times is listed several
                // times.
                for (Notification notification : notifications) senderIds.add(notification.fromUserId);
                FeedRepository.loadUsers(senderIds, users -> {
                    // A null result leaves senders unchanged; the rows are still shown with
                    // fallback names.
                    if (users != null) for (User sender : users) senders.put(sender.userId, sender);
                    if (isAdded()) showList();
                });
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // When the read fails, whatever the list already holds is shown.
                if (isAdded()) showList();
            }
        });
    }

    /** Drops notifications older than the allowed age; returns whether any were dropped. */
    private static boolean prune(User user) {
        // Walks from the end so that remove(i) only shifts entries that have already been checked.
        boolean pruned = false;
        for (int i = user.notificationsList.size() - 1; i >= 0; i--) {
            Notification notification = user.notificationsList.get(i);
            // A dateTime of 0 or less is never pruned. Otherwise, with a max age of 1000 ms, an
            // entry 1500 ms old is removed and one 900 ms old is kept.
            if (notification.dateTime > 0
                    && System.currentTimeMillis() - notification.dateTime > AppSession.getNotificationMaxAge()) {
                user.notificationsList.remove(i);
                pruned = true;
            }
        }
        return pruned;
    }

    private void showList() {
        binding.pgbNotification.setVisibility(View.GONE);
        // The no-data view is visible only when there are no rows at all.
        binding.rltSocialListUserNoData.setVisibility(notifications.isEmpty() ? View.VISIBLE : View.GONE);
        // Full refresh, because load replaces the whole list rather than changing single rows.
        binding.rcvSocialListNotification.getAdapter().notifyDataSetChanged();
    }

    private String describe(Notification notification) {
        // Uses the sender's display name when it is known and not empty, and a generic string
        // otherwise.
        User sender = senders.get(notification.fromUserId);
        String name = sender != null && !TextUtils.isEmpty(sender.getDisplayName())
                ? sender.getDisplayName() : getString(R.string.notification_someone);
        // Any type other than like or comment is described as a follow.
        switch (notification.type) {
            case Notification.TYPE_LIKE:
                return getString(R.string.notification_like, name);
            case Notification.TYPE_COMMENT:
                return getString(R.string.notification_comment, name);
            default:
                return getString(R.string.notification_follow, name);
        }
    }

    private class NotificationAdapter extends RecyclerView.Adapter<NotificationHolder> {
        @Override
        public NotificationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new NotificationHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_notification, parent, false));
        }

        @Override
        public void onBindViewHolder(NotificationHolder holder, int position) {
            Notification notification = notifications.get(position);
            holder.text.setText(describe(notification));
            // The time is shown relative to now, as TimeFormatter formats it for the stored
            // dateTime.
            holder.time.setText(TimeFormatter.formatRelativeTime(getContext(), notification.dateTime));
            User sender = senders.get(notification.fromUserId);
            // When there is no sender or no avatar URL, the default image is set directly so a
            // recycled row does not keep the previous user's avatar.
            if (sender != null && !TextUtils.isEmpty(sender.avatarUrl)) {
                Picasso.with(getContext()).load(sender.avatarUrl).placeholder(R.drawable.ic_avatar_user_2)
                        .error(R.drawable.ic_avatar_user_2).into(holder.avatar);
            } else {
                holder.avatar.setImageResource(R.drawable.ic_avatar_user_2);
            }
        }

        @Override
        public int getItemCount() {
            return notifications.size();
        }
    }

    /**
     * Looks up the row's views once when the row is inflated, so binding does not search the view
     * tree again.
     */
    private static class NotificationHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView text;
        final TextView time;

        NotificationHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.imv_notification_avatar);
            text = itemView.findViewById(R.id.txt_notification_text);
            time = itemView.findViewById(R.id.txt_notification_time);
        }
    }
}
