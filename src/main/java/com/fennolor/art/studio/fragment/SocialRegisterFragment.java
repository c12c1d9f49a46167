/*
 * Signs the user in with Google, Facebook or Twitter by turning each provider's token into a
 * Firebase credential, then loads the app's own profile for that Firebase user and closes itself.
 * Each provider flow ends in an asynchronous signInWithCredential call whose result, like provider
 * errors, goes to onSignInResult. onSignInResult reports failure, checks the blocked flag on the
 * loaded profile, notifies the optional LoginCallback and calls dismiss. onCreateView must run
 * before anything else, because it builds the Google clients, the Firebase instance, the loading
 * overlay and both login buttons that the other methods use. Results of started sign-in activities
 * come back through onActivityResult, which routes them to the Google handling and to the Facebook
 * and Twitter components.
 */
package com.fennolor.art.studio.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cas.flower.photo.frames.photo.editor.R;

import com.fennolor.art.studio.activity.MainActivity;
import com.fennolor.art.studio.community.analytics.Analytics;
import com.fennolor.art.studio.social.ui.LoadingOverlay;
import com.fennolor.art.studio.social.ui.ProfileRepository;
import com.fennolor.art.studio.timeformat.AppSession;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.util.AppUtils;
import com.fennolor.art.studio.utils.DebugLog;
import com.fennolor.art.studio.util.DialogHelper;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.TwitterAuthProvider;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

/**
 * Fragment that shows the social sign-in choices and removes itself from the host once a flow
 * finishes or the user closes it.
 */
public class SocialRegisterFragment extends Fragment {

    private LoginButton facebookLoginButton;
    private LoadingOverlay loadingOverlay;
    private CallbackManager callbackManager;
    private GoogleSignInClient googleSignInClient;
    /**
     * Stays null when building the client throws IllegalStateException in onCreateView, so each
     * use checks for null first.
     */
    private GoogleApiClient googleApiClient;
    private FirebaseAuth firebaseAuth;
    private TwitterLoginButton twitterLoginButton;
    /**
     * Set in onCreateView and used as the context for toasts, dialogs, completion listeners and
     * the fragment transaction in dismiss.
     */
    private FragmentActivity hostActivity;
    /**
     * Optional; null unless setLoginCallback was called, and every use checks for null.
     */
    private LoginCallback loginCallback;

    /**
     * Shows the overlay, then exchanges the account's ID token for a Firebase credential. The ID
     * token is there because onCreateView requested it with requestIdToken, and the null second
     * argument passes no access token. The listener is bound to hostActivity, so it runs on the
     * main thread for as long as that activity is active.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        loadingOverlay.show();
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(hostActivity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseUser user = firebaseAuth.getCurrentUser();
                            onSignInResult(user, "");
                            Analytics.logEvent(hostActivity, "SignInMethod", "Google");

                        } else {
                            // On failure the exception's message is passed on, and onSignInResult
                            // appends it to the failure toast.
                            onSignInResult(null, task.getException().getLocalizedMessage());
                        }
                    }
                });
    }

    /**
     * Same flow as the Google path, but the credential is built from the Facebook access token
     * delivered by the login button's callback.
     */
    private void firebaseAuthWithFacebook(AccessToken token) {
        DebugLog.log("handleFacebookAccessToken:" + token);
        loadingOverlay.show();
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(hostActivity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            DebugLog.log("signInWithCredential:success");
                            FirebaseUser user = firebaseAuth.getCurrentUser();
                            onSignInResult(user, "");
                            Analytics.logEvent(hostActivity, "SignInMethod", "Facebook");
                        } else {
                            DebugLog.log("signInWithCredential:failure" + task.getException().getLocalizedMessage());
                            onSignInResult(null, task.getException().getLocalizedMessage());
                        }
                    }
                });
    }

    /**
     * Twitter credentials need both the OAuth token and its secret from the session that the
     * Twitter login button returned.
     */
    private void firebaseAuthWithTwitter(TwitterSession session) {
        DebugLog.log("handleTwitterSession:" + session);
        loadingOverlay.show();
        AuthCredential credential = TwitterAuthProvider.getCredential(
                session.getAuthToken().token,
                session.getAuthToken().secret
        );

        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(hostActivity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            DebugLog.log("signInWithCredential:success");
                            FirebaseUser user = firebaseAuth.getCurrentUser();
                            onSignInResult(user, "");
                            Analytics.logEvent(hostActivity, "SignInMethod", "Twitter");
                        } else {
                            DebugLog.log("signInWithCredential:failure" + task.getException().getLocalizedMessage());
                            onSignInResult(null, task.getException().getLocalizedMessage());
                        }
                    }
                });
    }

    /**
     * When the legacy client already has the sign-in API connected, its default account is cleared
     * first, so an earlier choice is not kept as the default before the sign-in intent starts.
     */
    private void signInWithGoogle() {
        if (googleApiClient != null && googleApiClient.hasConnectedApi(Auth.GOOGLE_SIGN_IN_API)) {
            googleApiClient.clearDefaultAccountAndReconnect();
        }
        Intent signInIntent = googleSignInClient.getSignInIntent();
        // 904 is the request code that onActivityResult matches to recognise the Google result.
        startActivityForResult(signInIntent, 904);
    }

    /**
     * Final step of every flow. A null user means failure: errorMessage "timeout" gives the
     * login_fail text followed by ": timeout", while null or "" gives the login_fail text alone.
     */
    private void onSignInResult(final FirebaseUser user, String errorMessage) {
        if (user == null) {
            String ex = "";
            if (!TextUtils.isEmpty(errorMessage)) {
                ex = ": " + errorMessage;
            }
            Toast.makeText(hostActivity, getString(R.string.login_fail) + ex, Toast.LENGTH_LONG).show();
            if (loginCallback != null) loginCallback.onFailure();
            dismiss();
        } else {
            // The profile is fetched or created for the package name and the uid read back from
            // FirebaseAuth, and the overlay stays up until one of the callbacks calls dismiss.
            ProfileRepository.signIn(hostActivity.getPackageName(), user, FirebaseAuth.getInstance().getCurrentUser().getUid(), new ProfileRepository.ProfileCallback() {
                @Override
                public void onFailure() {
                    Toast.makeText(hostActivity, getString(R.string.login_fail), Toast.LENGTH_LONG).show();
                    if (loginCallback != null) loginCallback.onFailure();
                    dismiss();
                }

                @Override
                public void onSuccess() {
                    User currentUser = AppSession.currentUser;
                    // A profile with reportStatus 1 counts as blocked: the Firebase session and
                    // the cached user are both cleared, and the fragment only closes when the
                    // dialog button is clicked, without calling loginCallback.
                    if (currentUser != null && currentUser.reportStatus == 1) {
                        //user was blocked
                        FirebaseAuth.getInstance().signOut();
                        AppSession.currentUser = null;
                        DialogHelper.showDialog(hostActivity, getString(R.string.block_user_title), getString(R.string.block_user_message), true, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                            }
                        });
                    } else {
                        Toast.makeText(hostActivity, "Login success", Toast.LENGTH_LONG).show();
                        // the home screen tells of new notifications to the signed-in user
                        if (hostActivity instanceof MainActivity)
                            ((MainActivity) hostActivity).attachUserListener();
                        // The callback runs before dismiss, so the fragment is still attached
                        // while it runs.
                        if (loginCallback != null) loginCallback.onSuccess();
                        dismiss();
                    }
                }
            });
        }

    }

    /**
     * Google results are handled only for request code 904, and a failed account lookup counts as
     * a sign-in failure with no message. Every result, whatever its code, is also forwarded to the
     * Facebook callback manager and the Twitter button so their flows can complete.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 904) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when the user backs out of the chooser or sign-in
                // fails, and the catch below reports that as a failure.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException ignored) {
                //some things goes wrong. for example use dont choose google account and return
                onSignInResult(null, null);
            }
        }

        //facebook
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // Pass the activity result to the Twitter login button.
        twitterLoginButton.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.layout_social_register, container, false);

        // google
        GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getString(R.string.default_web_client_id));

        GoogleSignInOptions gso = gsoBuilder.build();
        // Assigned before any click listener or callback can use it.
        hostActivity = getActivity();
        // enableAutoManage can throw IllegalStateException; it is caught so the fragment still
        // opens, and googleApiClient then stays null.
        try {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getActivity());
            // No listener is given for unresolved connection failures.
            builder.enableAutoManage(getActivity(), null);
            builder.addApi(Auth.GOOGLE_SIGN_IN_API, gso);
            googleApiClient = builder.build();
        } catch (IllegalStateException ignored) {
        }

        // This client provides the sign-in intent that signInWithGoogle launches, using the same
        // options as the legacy client.
        googleSignInClient = GoogleSignIn.getClient(getActivity(), gso);

        //firebase
        firebaseAuth = FirebaseAuth.getInstance();

        loadingOverlay = new LoadingOverlay();
        // The overlay is added to the inflated root, so the layout's root must be a ViewGroup or
        // the cast fails.
        loadingOverlay.attach(hostActivity, (ViewGroup) v, ContextCompat.getColor(hostActivity,
                R.color.loading_background));

        TextView txtSubTitle = v.findViewById(R.id.txt_social_register_sub_title);
        // The sub-title format receives main_title with every space removed.
        txtSubTitle.setText(String.format(getString(R.string.social_register_sub_title)
                , getString(R.string.main_title).replace(" ", "")));

        RelativeLayout rltGoogle = v.findViewById(R.id.rlt_social_register_google);
        rltGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInWithGoogle();
            }
        });

        v.findViewById(R.id.rtl_preview_sticker_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        //facebook login
        callbackManager = CallbackManager.Factory.create();
        facebookLoginButton = v.findViewById(R.id.login_button);
        // Requests only the email and public profile permissions.
        facebookLoginButton.setReadPermissions("email", "public_profile");
        // Binding the button to this fragment sends its activity result to this fragment's
        // onActivityResult, where callbackManager receives it.
        facebookLoginButton.setFragment(this);
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                DebugLog.log("facebook:onSuccess:" + loginResult.getAccessToken());
                firebaseAuthWithFacebook(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                DebugLog.log("facebook:onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                DebugLog.log("facebook:onError" + error);
                // Facebook errors skip Firebase and go straight to the failure path with the
                // error's message.
                onSignInResult(null, error.getLocalizedMessage());
            }
        });

        // The Facebook row is hidden, but the callback above still handles any Facebook result
        // that reaches onActivityResult.
        v.findViewById(R.id.rlt_social_register_facebook).setVisibility(View.GONE);

        //twitter
        twitterLoginButton = v.findViewById(R.id.default_twitter_login_button);
        twitterLoginButton.setCallback(new Callback<TwitterSession>() {
            @Override
            public void failure(TwitterException exception) {
                DebugLog.log("twitterLogin:failure" + exception.getLocalizedMessage());
                onSignInResult(null, exception.getLocalizedMessage());
            }

            @Override
            public void success(Result<TwitterSession> result) {
                DebugLog.log("twitterLogin:success" + result);
                firebaseAuthWithTwitter(result.data);
            }
        });
        v.findViewById(R.id.rlt_social_register_twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The hidden Twitter button is clicked only when the package named by
                // twitter_package is installed; otherwise a toast explains why nothing happens.
                if (AppUtils.isAppInstalled(getString(R.string.twitter_package), hostActivity)) {
                    twitterLoginButton.performClick();
                } else {
                    Toast.makeText(hostActivity, getString(R.string.save_image_no_twitter_app), Toast.LENGTH_LONG).show();
                }
            }
        });

        return v;

    }


    /**
     * The legacy Google client is released whenever the fragment pauses, and the null check covers
     * the case where building it failed.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (googleApiClient != null) {
            googleApiClient.stopAutoManage(getActivity());
            googleApiClient.disconnect();
        }
    }

    /**
     * Always consumes the back press by closing the fragment.
     */
    public boolean handleBackPress() {
        dismiss();
        return true;
    }

    /**
     * Hides the overlay and removes this fragment through the host's support FragmentManager. It
     * needs loadingOverlay and hostActivity, which are set in onCreateView.
     */
    public void dismiss() {
        loadingOverlay.hide();
        FragmentManager fm = hostActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }

    /**
     * Set this before a flow finishes; the callback gets exactly one of its two methods per
     * completed sign-in, or neither when the user is blocked.
     */
    public void setLoginCallback(LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    public interface LoginCallback {
        void onSuccess();

        void onFailure();
    }
}
