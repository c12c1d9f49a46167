package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Stand-in for Twitter Kit's TwitterLoginButton (Twitter Kit is not served here). A click signs in
 * the local account named by the system property {@code twitter.account} (default "twitter_user")
 * and completes the callback with its session; the token is the same for the same account.
 */
public class TwitterLoginButton extends Button {
    public static final String ACCOUNT_PROPERTY = "twitter.account";
    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Context context) {
        super(context);
        init();
    }

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setText("Log in with Twitter");
        setOnClickListener(v -> login());
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    private void login() {
        if (callback == null) throw new IllegalStateException("Callback must not be null, did you call setCallback?");
        String account = System.getProperty(ACCOUNT_PROPERTY, "twitter_user");
        if (account.isEmpty()) {
            callback.failure(new TwitterException("Authorization failed, request was canceled."));
            return;
        }
        long userId = account.hashCode() & 0x7fffffffL;
        TwitterAuthToken token = new TwitterAuthToken(userId + "-" + account, "secret-" + account);
        callback.success(new Result<>(new TwitterSession(token, userId, account)));
    }

    /** The sign-in completes in the click itself: no other app is started, so no result comes back. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
