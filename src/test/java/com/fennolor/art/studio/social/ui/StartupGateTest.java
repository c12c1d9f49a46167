package com.fennolor.art.studio.social.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;

import cas.flower.photo.frames.photo.editor.R;

import com.fennolor.art.studio.timeformat.AppSession;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupGateTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppSession.config = null;
    }

    @After
    public void restoreConfig() {
        setConfig(0, 0);
        AppSession.config = null;
    }

    private static void setConfig(int versionCode, int status) {
        FirebaseDatabase.getInstance().getReference("config").child("forceUpdateVersionCode").setValue(versionCode);
        FirebaseDatabase.getInstance().getReference("config").child("forceUpdateStatus").setValue(status);
    }

    /** Runs the gate as a tab does and returns "success" or "failure". */
    private String check(boolean devVersion) {
        final String[] result = new String[1];
        new StartupGate().checkStartup(activity, 21, devVersion, null, true, new StartupGate.StartupListener() {
            @Override
            public void onSuccess() {
                result[0] = "success";
            }

            @Override
            public void onFailure() {
                result[0] = "failure";
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void configIsReadAndUpdateDialogsFollowTheVersionCode() {
        Dialog before = ShadowDialog.getLatestDialog();
        // the app is current: the tabs open
        assertEquals("success", check(false));
        assertNotNull(AppSession.config);
        assertSame(before, ShadowDialog.getLatestDialog());

        // an optional update is offered once per version, with a way to go on
        setConfig(30, 1);
        AppSession.config = null;
        assertEquals("failure", check(false));
        AlertDialog optional = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(optional.isShowing());
        assertNotNull(optional.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(30, UserPrefs.getLastPromptedVersion(activity));
        optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("success", check(false));
        assertEquals("success", check(true));

        // a forced update has no way around it and closes the app after opening the store
        setConfig(30, 2);
        AppSession.config = null;
        assertEquals("failure", check(true));
        AlertDialog forced = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(forced.getButton(DialogInterface.BUTTON_NEGATIVE) == null
                || !forced.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineThePassOpensWithAConnectionMessage() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals("success", check(false));
        assertNull(AppSession.config);
        assertEquals(activity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
    }
}
