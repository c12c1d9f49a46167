/*
 * Signs in through SocialRegisterFragment with Google, Facebook and Twitter on a plain activity.
 * The test plays each provider's app by answering the request the screen starts for a result. A
 * LoginCallback counts successes and failures in results; open() may be called more than once in a
 * test, each time with a fresh activity and fragment, and the counts keep adding up. Each test
 * checks that the Firebase user and AppSession.currentUser agree. Through ProfileRepository it
 * also checks what was stored: a new record on the first Twitter sign-in, the stored record read
 * back on the next, and a flagged user refused with a dialog.
 */
package com.fennolor.art.studio.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Parcelable;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.internal.FacebookInitProvider;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.social.ui.ProfileRepository;
import com.fennolor.art.studio.timeformat.AppSession;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Arrays;

import cas.flower.photo.frames.photo.editor.R;

@RunWith(RobolectricTestRunner.class)
public class SocialRegisterFragmentTest {
    private AppCompatActivity activity;
    private SocialRegisterFragment fragment;
    /**
     * Index 0 counts onSuccess and index 1 onFailure; JUnit builds a new instance for each test,
     * so every test starts at zero.
     */
    private final int[] results = new int[2];

    @Before
    public void setUp() {
        // the platform starts the manifest's providers; Robolectric leaves that to the test
        Robolectric.setupContentProvider(FacebookInitProvider.class,
                "cas.flower.photo.frames.photo.editor.FacebookInitProvider");
        // Each test begins signed out of both the session and Firebase.
        AppSession.currentUser = null;
        FirebaseAuth.getInstance().signOut();
        // The Twitter app is registered as installed, and the nanoTime suffix gives each run its
        // own account name.
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(twitter);
        System.setProperty(TwitterLoginButton.ACCOUNT_PROPERTY, "test_" + System.nanoTime());
    }

    private void open() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        fragment = new SocialRegisterFragment();
        fragment.setLoginCallback(new SocialRegisterFragment.LoginCallback() {
            @Override
            public void onSuccess() {
                results[0]++;
            }

            @Override
            public void onFailure() {
                results[1]++;
            }
        });
        // commitNow adds the fragment synchronously, so getView() can be used right after open().
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    private void openAndSignIn() {
        open();
        fragment.getView().findViewById(R.id.rlt_social_register_twitter).performClick();
        // Runs the sign-in work posted to the main looper, so it completes before the caller
        // checks the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sign-in app (the host) answers the request the screen started with data. */
    private void hostAnswers(Intent data) {
        // get, not peek, removes the request, so the next call answers the next request.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void googleAndFacebookSignInFinishWhenTheHostAnswers() throws Exception {
        open();
        fragment.getView().findViewById(R.id.rlt_social_register_google).performClick();
        // The token includes System.nanoTime, so each run presents a different token.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"g1\",\"tokenId\":\"id-token-"
                + System.nanoTime() + "\",\"expirationTime\":\"9999999999\",\"obfuscatedIdentifier\":\"g1\","
                + "\"grantedScopes\":[]}");
        hostAnswers(new Intent().putExtra("googleSignInAccount", account));
        assertEquals(1, results[0]);
        assertEquals(GoogleAuthProvider.PROVIDER_ID, FirebaseAuth.getInstance().getCurrentUser().getProviderId());
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), AppSession.currentUser.userId);

        open();
        fragment.getView().findViewById(R.id.login_button).performClick();
        // Peeked rather than taken, so hostAnswers can still consume this request below.
        Intent started = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // The request the Facebook login screen was started with is needed to build a result that
        // matches it.
        Parcelable request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fb-token-" + System.nanoTime(), "0", "fb1",
                Arrays.asList("email", "public_profile"), null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // LoginClient.Result.createTokenResult is not public, so it is looked up and called by
        // reflection to build a success result for that request and token.
        Method createTokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        createTokenResult.setAccessible(true);
        hostAnswers(new Intent().putExtra("com.facebook.LoginFragment:Result",
                (Parcelable) createTokenResult.invoke(null, request, token)));
        // results keeps its count from the Google sign-in, so success number two is Facebook's.
        assertEquals(2, results[0]);
        assertEquals(FacebookAuthProvider.PROVIDER_ID, FirebaseAuth.getInstance().getCurrentUser().getProviderId());
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), AppSession.currentUser.userId);
    }

    /**
     * Reads the record at uid, idling the main looper so the callback runs first; returns null if
     * nothing was delivered.
     */
    private User storedUser(String uid) {
        final User[] stored = new User[1];
        ProfileRepository.fetchUser(uid, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                stored[0] = snapshot.getValue(User.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return stored[0];
    }

    @Test
    public void twitterSignInCreatesThenReadsTheUserRecord() {
        openAndSignIn();
        assertEquals(1, results[0]);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(uid, AppSession.currentUser.userId);
        // A successful sign-in removes the register screen.
        assertFalse(fragment.isAdded());
        User stored = storedUser(uid);
        assertNotNull(stored);

        // the same account signs in again: the stored record (renamed meanwhile) is read
        stored.displayName = "Renamed";
        ProfileRepository.updateProfile(stored);
        // Cleared so the second open signs in afresh instead of reusing the session user.
        AppSession.currentUser = null;
        openAndSignIn();
        assertEquals(2, results[0]);
        assertEquals(uid, AppSession.currentUser.userId);
        // The name comes from the stored record, so a returning account is read rather than
        // created anew.
        assertEquals("Renamed", AppSession.currentUser.getDisplayName());
    }

    @Test
    public void blockedUserIsRefused() {
        openAndSignIn();
        User user = AppSession.currentUser;
        // A reportStatus of 1 on the stored record is what gets the next sign-in refused, as the
        // assertions below show.
        user.reportStatus = 1;
        ProfileRepository.updateUser(user, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        AppSession.currentUser = null;
        openAndSignIn();

        // The refused user ends up signed out of both the session and Firebase.
        assertNull(AppSession.currentUser);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Still one success, from the first sign-in; the refusal counts as neither success nor
        // failure and shows a dialog instead.
        assertEquals(1, results[0]);
        assertEquals(0, results[1]);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
