/*
 * Runs the app's startup checks: it loads the signed-in user's profile and a remote config, may
 * show an update dialog, and then tells each waiting StartupListener once whether startup passed.
 * checkStartup starts a round only when none is running; calls made during a round just add their
 * listener, and the running round notifies it. configChecked and userChecked start true, meaning
 * idle. Starting a round sets both false, and each fetch sets its own flag back. notifyListeners
 * acts only once both are true, then clears the listener list and hides the progress view.
 */
package com.fennolor.art.studio.social.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import cas.flower.photo.frames.photo.editor.R;

import com.fennolor.art.studio.timeformat.AppSession;
import com.fennolor.art.studio.social.model.Config;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.util.AppUtils;
import com.fennolor.art.studio.utils.DebugLog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class StartupGate {

    /**
     * Outcome of the current round; only the config step and checkStartup set it, so the user
     * fetch never makes a round fail.
     */
    private boolean failed;
    private View progressView;
    /**
     * Both flags start true so that the first checkStartup call is allowed to begin a round.
     */
    private boolean configChecked = true;
    private boolean userChecked = true;
    private List<StartupListener> listeners;

    public StartupGate() {
        listeners = new ArrayList<>();
    }

    private void fetchConfig(final Activity activity, final int currentVersionCode,
                            final boolean devVersion, final boolean showError) {
        if (AppSession.config == null) {
            if (progressView != null) progressView.setVisibility(View.VISIBLE);
            // Shows progress and reads the config remotely only when none is cached in AppSession
            // yet.
            ConfigRepository.fetch(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot != null) {
                        Config config = snapshot.getValue(Config.class);
                        AppSession.config = config;
                        // A config that needs no update dialog ends with failed false. A null
                        // snapshot, a null config or a shown dialog sets failed, so listeners get
                        // onFailure.
                        if (config != null && !checkUpdateRequired(activity, config, currentVersionCode, devVersion)) {
                            configChecked = true;
                            failed = false;
                            notifyListeners();
                            return;
                        }
                    }
                    configChecked = true;
                    failed = true;
                    notifyListeners();
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    if (showError)
                        Toast.makeText(activity, activity.getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                    configChecked = true;
                    failed = false;
                    notifyListeners();
                }
            });
        } else {
            // A cached config is reused without reading it again, so each call may show the update
            // dialog again; a shown dialog is a failure, as above.
            if (!checkUpdateRequired(activity, AppSession.config, currentVersionCode, devVersion)) {
                configChecked = true;
                failed = false;
                notifyListeners();
            } else {
                configChecked = true;
                failed = true;
                notifyListeners();
            }
        }
    }

    /**
     * Completes at once when a profile is cached or no Firebase user is signed in. Otherwise it
     * loads the profile by uid, then stores it in AppSession and UserCache. A cancelled read only
     * marks the step done.
     */
    private void fetchUser() {
        if (AppSession.currentUser == null) {
            if (FirebaseAuth.getInstance().getCurrentUser() != null && FirebaseAuth.getInstance().getCurrentUser().getUid() != null) {
                if (progressView != null) progressView.setVisibility(View.VISIBLE);
                ProfileRepository.fetchUser(FirebaseAuth.getInstance().getCurrentUser().getUid(), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot != null) {
                            AppSession.currentUser = snapshot.getValue(User.class);
                            UserCache.save(AppSession.currentUser);
                        }
                        userChecked = true;
                        notifyListeners();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        userChecked = true;
                        notifyListeners();
                    }
                });
            } else {
                userChecked = true;
                notifyListeners();
            }
        } else {
            userChecked = true;
            notifyListeners();
        }
    }

    /**
     * Example with forceUpdateVersionCode 12 and current version 10. Status 2 always shows a
     * non-cancelable dialog and returns true. With status 1, dev builds return false; otherwise a
     * last prompted version of 11 is below 12, so 12 is saved, an optional dialog shows and true
     * is returned, and the next launch finds 12 and returns false. Any other status, or a required
     * version no higher than the current one, returns false.
     */
    private boolean checkUpdateRequired(Activity activity, Config config, int currentVersionCode, boolean devVersion) {
        int forceUpdateVersion = config.forceUpdateVersionCode;
        int forceUpdateStatus = config.forceUpdateStatus;

        if (forceUpdateVersion > currentVersionCode) {
            if (forceUpdateStatus == 1) {
                if (devVersion) return false;
                int lastPromptedVersion = UserPrefs.getLastPromptedVersion(activity);
                if (lastPromptedVersion < forceUpdateVersion) {
                    // save last update version
                    UserPrefs.saveLastPromptedVersion(activity, forceUpdateVersion);
                    showUpdateDialog(false, activity);
                    return true;
                }
                return false;
            } else if (forceUpdateStatus == 2) {
                showUpdateDialog(true, activity);
                return true;
            }
        }
        return false;
    }

    /**
     * Waits until both steps are done, notifies the listeners and then clears them, so each
     * listener is called at most once per round.
     */
    private void notifyListeners() {
        if (!configChecked || !userChecked) return;
        if (listeners != null) {
            if (failed) {
                for (StartupListener listener : listeners) {
                    listener.onFailure();
                }
            } else {
                for (StartupListener listener : listeners) {
                    listener.onSuccess();
                }
            }
            listeners.clear();
        }
        if (progressView != null) progressView.setVisibility(View.GONE);
    }

    /**
     * Tries the store app's market scheme first and falls back to the web page when no activity
     * handles that intent, showing a toast if that fails too.
     */
    private void openStore(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +
                    activity.getPackageName())));
        } catch (android.content.ActivityNotFoundException anfe) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" +
                        activity.getPackageName())));
            } catch (Exception ignored) {
                Toast.makeText(activity, "Can't open browser to go to store", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A forced update has no negative button and finishes the activity after opening the store.
     * setCancelable(false) means the dialog cannot be dismissed without pressing a button.
     */
    private void showUpdateDialog(final boolean forceUpdate, final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.update_app_title));
        builder.setMessage(activity.getString(R.string.update_app_message));
        builder.setCancelable(false); // click outside
        builder.setPositiveButton(R.string.update,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStore(activity);
                        dialog.cancel();

                        if (forceUpdate) {
                            activity.finish();
                        }
                    }
                });

        if (!forceUpdate) {
            builder.setNegativeButton(R.string.negative_dialog_button,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        }

        builder.show();
    }

    /**
     * The progress view is replaced on every call, and the listener is added before the idle
     * check, so a call made during a running round is still notified when that round ends. Without
     * a network the round ends at once as a success.
     */
    public void checkStartup(final Activity activity, int currentVersionCode, boolean devVersion,
                             View progressView, boolean showError, StartupListener listener) {
        this.progressView = progressView;
        if (listener != null) listeners.add(listener);
        if (userChecked && configChecked) {
            failed = false;
            configChecked = false;
            userChecked = false;
            if (AppUtils.isNetworkAvailable(activity)) {
                // Both fetches can finish synchronously, so notifyListeners may already run inside
                // these calls.
                fetchUser();
                fetchConfig(activity, currentVersionCode, devVersion, showError);
            } else {
                if (showError)
                    Toast.makeText(activity, activity.getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                configChecked = true;
                userChecked = true;
                failed = false;
                notifyListeners();
            }
        } else {
            // A round is already running; this only shows the progress view and leaves
            // notification to that round.
            if (this.progressView != null) this.progressView.setVisibility(View.VISIBLE);
            DebugLog.log("getting user -> return");
        }
    }

    public interface StartupListener {
        void onSuccess();

        void onFailure();
    }
}
