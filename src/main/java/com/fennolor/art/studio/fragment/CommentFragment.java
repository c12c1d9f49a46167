/*
 * Shows a post's comments in a list, lets the user add or delete comments, and opens a commenter's
 * profile on tap. The host must call setPost, and any other setters it needs, before the view is
 * created, because onCreateView reads post.commentList at once and loads it through
 * CommentRepository. Input stays disabled behind a loading overlay until that load returns. After
 * that, posting and deleting go through setBusy, which locks input while a save is in flight.
 * commentPosted records that a comment was submitted or removed, so handleBack can report it to
 * the caller.
 */
package com.fennolor.art.studio.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cas.flower.photo.frames.photo.editor.R;

import com.fennolor.art.studio.activity.MainActivity;
import com.fennolor.art.studio.community.analytics.Analytics;
import com.fennolor.art.studio.community.feed.CommentAdapter;
import com.fennolor.art.studio.timeformat.AppSession;
import com.fennolor.art.studio.social.ui.CommentRepository;
import com.fennolor.art.studio.social.ui.LoadingOverlay;
import com.fennolor.art.studio.navigation.AppNavigator;
import com.fennolor.art.studio.social.model.Comment;
import com.fennolor.art.studio.social.model.Post;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.util.AppUtils;
import com.fennolor.art.studio.util.DialogHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CommentFragment extends Fragment implements CommentAdapter.UserClickListener {
    private Activity activity;
    private EditText commentInput;
    private ImageButton postButton;
    // Argument
    private Post post;
    private User currentUser;
    private MainActivity mainActivity;
    private LoadingOverlay progressHelper;
    private LinearLayoutManager layoutManager;
    /**
     * Passed unchanged to the profile screen opened from onUserClick.
     */
    private boolean allowEdit;
    /**
     * This and subContainerId are passed unchanged to AppNavigator.openProfile as the containers
     * for the profile screen.
     */
    private int containerId;
    /**
     * Comment ids to highlight. They are read only once, when comments finish loading, so they
     * must be set before the view is created.
     */
    private List<String> highlightIds;
    private int subContainerId;
    /**
     * Set as soon as the post button submits non-empty text, before the save result is known, and
     * after a successful delete. handleBack returns it.
     */
    private boolean commentPosted;
    /**
     * Kept so handleBack can forward Back to it and its BackListener can remove it again.
     */
    private ProfileFragment profileFragment;
    /**
     * Takes no arguments; the post, user and ids arrive later through the setters.
     */
    public static CommentFragment newInstance() {
        CommentFragment fragment = new CommentFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.layout_comment_social, container, false);
        activity = getActivity();
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.rcv_comment_social_list);
        commentInput = (EditText) rootView.findViewById(R.id.edt_comment_social_comment);
        postButton = (ImageButton) rootView.findViewById(R.id.imv_comment_social_post_btn);
        // Input and button start disabled and the overlay covers the view, so nothing can be
        // posted before the comment list exists.
        commentInput.setEnabled(false);
        postButton.setEnabled(false);
        progressHelper = new LoadingOverlay();
        progressHelper.attach(activity, (ViewGroup) rootView, -1);
        progressHelper.show();
        CommentRepository repository = new CommentRepository();
        // A null list in the callback means the load failed. Only a toast is shown then; the
        // adapter is not created and input is not re-enabled.
        repository.loadComments(post.commentList, new CommentRepository.CommentLoadListener() {
            @Override
            public void onCommentsLoaded(List<Comment> commentList) {
                if(commentList==null) {
                    Toast.makeText(activity, getString(R.string.exception_unexpected), Toast.LENGTH_SHORT).show();
                } else {
                    // The adapter is created only here, so it stays null until a load succeeds.
                    adapter = new CommentAdapter(activity);
                    // Sort by time
                    Collections.sort(commentList, new Comparator<Comment>() {
                        @Override
                        public int compare(Comment left, Comment right) {
                            int result = 0;
                            // The inner expression puts newer comments first, and the final
                            // multiplication by -1 reverses that, so the list ends oldest first.
                            // For left 200 and right 100 the inner result is -1, returned as 1,
                            // which places the 100 comment before the 200 one.
                            result = left.dateTime > right.dateTime ? -1 : (left.dateTime < right.dateTime) ? 1 : result;
                            return result*(-1);
                        }
                    });

                    // Marks every comment whose id appears in highlightIds; skipped when the list
                    // is null or empty.
                    if(highlightIds!=null && highlightIds.size()>0) {
                        for(Comment comment : commentList) {
                            if(containsCommentId(comment, highlightIds)) {
                                comment.setHighlight(true);
                            }
                        }
                    }

                    adapter.setComments(commentList);
                    adapter.setListener(CommentFragment.this);
                    layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
                    recyclerView.setAdapter(adapter);
                    recyclerView.setLayoutManager(layoutManager);

                    DividerItemDecoration divider = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
                    recyclerView.addItemDecoration(divider);
                    // After the ascending sort, the last position is the newest comment. The guard
                    // avoids scrolling to -1 on an empty list.
                    if(commentList.size()>0) {
                        layoutManager.scrollToPosition(commentList.size() - 1);
                    }
                    // Setup comment
                    commentInput.setEnabled(true);
                    postButton.setEnabled(true);
                    progressHelper.hide();
                }
            }
        });
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only non-empty text is sent; empty input instead shows a required-field error on
                // the field.
                if (commentInput.getText()!=null && !TextUtils.isEmpty(commentInput.getText().toString())) {
                    commentPosted = true;
                    setBusy(true);
                    // The comment is stamped with the current time and attributed to the user
                    // given to setPost.
                    CommentRepository.addComment(post, commentInput.getText().toString(), System.currentTimeMillis(), currentUser, new CommentRepository.CommentSaveListener() {
                        @Override
                        public void onSaveResult(boolean success) {
                            if(success) {
                                // The adapter is reloaded from post.commentList rather than from a
                                // list returned by the callback. The last entry is then treated as
                                // the new row and scrolled to.
                                adapter.setComments(post.commentList);
                                adapter.notifyItemInserted(post.commentList.size() - 1);
                                if(post.commentList.size() > 0) {
                                    layoutManager.scrollToPosition(post.commentList.size() - 1);
                                }
                                Analytics.logEvent(activity, "FeedTag", "Comment");
                            } else {
                                Toast.makeText(activity, getString(R.string.exception_unexpected), Toast.LENGTH_SHORT).show();
                            }
                            // Runs on both outcomes, so input is unlocked whether or not the save
                            // succeeded.
                            setBusy(false);
                        }
                    });
                    // The field is cleared and the keyboard hidden right after the save starts,
                    // without waiting for its result; the text was already passed to addComment.
                    commentInput.getText().clear();
                    AppUtils.hideKeyboard(activity);

                } else {
                    commentInput.setError(getString(R.string.error_field_required));
                    commentInput.requestFocus();
                }
            }
        });

        // Keeps the post button enabled only while the field holds text.
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(TextUtils.isEmpty(commentInput.getText())) {
                    postButton.setEnabled(false);
                } else {
                    postButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The button ends disabled here, so it needs typed text before it can be pressed.
        postButton.setEnabled(false);

        // The navigation bar is hidden only under MainActivity. Otherwise mainActivity stays null
        // and onUserClick opens nothing.
        if(activity !=null && (activity instanceof MainActivity)) {
            mainActivity = (MainActivity)activity;
            mainActivity.hideNavigationBar();
        }
        return rootView;
    }

    /**
     * Null until comments load successfully, which the delete callback checks before removing a
     * row.
     */
    private CommentAdapter adapter;

    /**
     * Linear scan that returns on the first match. Each list entry is compared with
     * comment.commentId, so a comment with a null id never matches.
     */
    private boolean containsCommentId(Comment comment, List<String> commentIds) {
        for(String commentId : commentIds) {
            if(commentId.equals(comment.commentId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * true disables input and shows the overlay, and false re-enables input and hides it.
     */
    private void setBusy(boolean busy) {
        if(busy == true) {
            commentInput.setEnabled(false);
            postButton.setEnabled(false);
            progressHelper.show();
        } else {
            commentInput.setEnabled(true);
            postButton.setEnabled(true);
            progressHelper.hide();
        }
    }

    @Override
    public void onUserClick(User user, int position) {
        User appUser = AppSession.currentUser;
        // A profile opens only when there is no session user or the tapped user is someone else;
        // tapping your own name does nothing.
        if(appUser ==null || (user!=null && !appUser.userId.equals(user.userId))) {
            if(mainActivity !=null) {
                // The navigation bar is shown for the profile. onBack hides it again and removes
                // the profile fragment, which returns the user to this list.
                mainActivity.showNavigationBar();
                profileFragment = AppNavigator.openProfile(mainActivity, user, user.userId, containerId, subContainerId, null, false, allowEdit, new ProfileFragment.BackListener() {
                    @Override
                    public void onBack() {
                        if(mainActivity !=null) {
                            mainActivity.hideNavigationBar();
                            FragmentTransaction fragmentTransaction = mainActivity.getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.remove(profileFragment);
                            fragmentTransaction.commit();
                        }
                    }
                });
            }
        }
    }

    /**
     * If a visible profile is on top, Back is forwarded to it and false is returned, keeping this
     * fragment. Otherwise the navigation bar is restored, this fragment is removed, and
     * commentPosted is returned so the caller knows whether comments changed.
     */
    public boolean handleBack() {
        if(profileFragment!=null && profileFragment.isVisible()) {
            profileFragment.handleBackPress();
            return false;
        } else {
            if(mainActivity !=null) {
                mainActivity.showNavigationBar();
            }
            FragmentTransaction fragmentTransaction = mainActivity.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(this);
            fragmentTransaction.commit();
            if(commentPosted) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void onCommentMenuClick(View view, final Comment comment, final int position) {
        // Only the delete item of edit_post_menu is handled. Every item click returns true, so it
        // is consumed.
        PopupMenu popup = new PopupMenu(activity, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.edit_post_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId() == R.id.menu_edit_post_delete) {
                    DialogHelper.showConfirmDialog(activity, getString(R.string.confirm_dialog_button), getString(R.string.delete_comment_message_dialog_button),
                            getString(R.string.delete_dialog_button), true, true, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // After confirmation, input is locked and the delete runs. On
                                    // success the row at the position captured when the menu
                                    // opened is removed, and commentPosted is set.
                                    setBusy(true);
                                    CommentRepository.deleteComment(post, comment, new CommentRepository.CommentSaveListener() {
                                        @Override
                                        public void onSaveResult(boolean success) {
                                            if(success) {
                                                if(adapter !=null) {
                                                    adapter.removeComment(position);
                                                }
                                                commentPosted = true;
                                            } else {
                                                Toast.makeText(mainActivity, getString(R.string.cannot_delete_comment), Toast.LENGTH_LONG).show();
                                            }
                                            setBusy(false);
                                        }
                                    });
                                    // Logged when the delete is requested, before its result is
                                    // known.
                                    Analytics.logEvent(activity, "FeedTag", "DeleteComment");
                                }
                            });
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Stores the post and user that onCreateView and the post button read later.
     */
    public void setPost(Post post, User user, int type) {
        this.post = post;
        this.currentUser = user;
    }

    public void setAllowEdit(boolean allowEdit) {
        this.allowEdit = allowEdit;
    }

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    public void setHighlightIds(List<String> highlightIds) {
        this.highlightIds = highlightIds;
    }

    public void setSubContainerId(int subContainerId) {
        this.subContainerId = subContainerId;
    }
}
