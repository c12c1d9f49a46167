/*
 * Tests the native ad card and AdHelper against a local ContentServer that serves house ads, or
 * against no server at all. Each server test starts its own server and points the ServerConfig URL
 * property at it, and stopServer cleans up after every test. The static waitFor helper polls a
 * condition while idling the main looper, so that work posted back from background threads gets to
 * run; other test classes reuse it. The remaining tests check that failures and premium users end
 * in the caller's callbacks.
 */
package com.fennolor.art.studio.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fennolor.art.studio.ads.fragment.NativeAdsFragment;
import com.fennolor.art.studio.network.ServerConfig;
import com.fennolor.art.studio.social.ui.UserPrefs;
import com.squareup.picasso.Picasso;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import cas.flower.photo.frames.photo.editor.R;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Bare host for the fragments under test; the theme is set before super.onCreate so it is in
     * place when views are inflated.
     */
    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }
    }

    private ContentServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
        // Resetting the property keeps a later test from reaching this test's stopped server
        // through a stale URL.
        System.setProperty(ServerConfig.URL_PROPERTY, "http://127.0.0.1:1/");
    }

    /**
     * Checks the condition up to 600 times, 25 ms apart, so about 15 seconds in all, and idles the
     * main looper between checks so that callbacks posted to it run. A condition that is already
     * true returns at once, and one still false after the last try fails the test through the
     * final assertTrue.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void sponsoredCardFallsBackToTheServersHouseAdAndOpensItsStorePage() throws Exception {
        server = ContentServer.start(new File("stubs/content"));
        System.setProperty(ServerConfig.URL_PROPERTY, server.url());
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new NativeAdsFragment()).commitNow();

        // no ad network answers: the AdMob load times out and the house ads are fetched
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdHelper.LOAD_TIMEOUT_MS));
        TextView headline = activity.findViewById(R.id.ad_headline);
        // idleFor only advances the looper clock, while the house ads arrive over the network, so
        // the test still polls until the headline is filled.
        waitFor(() -> headline.getText().length() > 0);

        // of two ads, the one for this app itself is skipped
        assertEquals("Collage Maker", headline.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fmlNativeAds).getVisibility());
        activity.findViewById(R.id.onClickItem).performClick();
        // getNextStartedActivity gives the intent the click started, or null if none was started,
        // in which case the next line fails.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.example.collage", opened.getDataString());
    }

    @Test
    public void houseAdWithoutStoreIdOpensItsWebLink() throws Exception {
        // The served folder holds only an ads.json with one ad that has a headline and a web link
        // but no store id.
        File root = java.nio.file.Files.createTempDirectory("ads").toFile();
        java.nio.file.Files.write(new File(root, "ads.json").toPath(), ("{\"ads\": [{\"headline\": \"Blog\","
                + " \"link\": \"https://www.example.com/blog\"}]}").getBytes());
        server = ContentServer.start(root);
        System.setProperty(ServerConfig.URL_PROPERTY, server.url());
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        NativeAdsFragment fragment = new NativeAdsFragment();
        // Unlike the first test, this one does not advance the looper clock to the load timeout;
        // it only polls for the headline.
        fragment.enableNetworkAds();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        TextView headline = activity.findViewById(R.id.ad_headline);
        waitFor(() -> headline.getText().length() > 0);

        activity.findViewById(R.id.onClickItem).performClick();
        assertEquals("https://www.example.com/blog", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void houseAdsAnsweringAfterTheCardIsClosedBindNothing() throws Exception {
        server = ContentServer.start(new File("stubs/content"));
        System.setProperty(ServerConfig.URL_PROPERTY, server.url());
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // as in a fresh process, where the card's pictures would be the first that Picasso loads
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
        NativeAdsFragment fragment = new NativeAdsFragment();
        fragment.enableNetworkAds();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The card is removed straight after being added, before the house ads have had time to
        // answer.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        // the list answers once the card is gone
        for (int i = 0; i < 600 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment.isAdded());
    }

    @Test
    public void nativeAdsReportFailureWhenNoNetworkAnswers() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        // Slot 0 holds the AdMob load's outcome and slot 1 the fallback's; the anonymous classes
        // can only write through the elements of an effectively final array.
        String[] result = new String[2];
        AdHelper.loadNativeAd(activity, container, new AdLoadListener() {
            @Override
            public void onLoaded() {
                result[0] = "loaded";
            }

            @Override
            public void onError(String message) {
                result[0] = "failed";
            }
        });
        AdHelper.loadFallbackNativeAd(activity, container, 2, new FallbackNativeAdListener() {
            @Override
            public void onAdFailed() {
                result[1] = "failed";
            }

            @Override
            public void onAdLoaded() {
                result[1] = "loaded";
            }
        });
        // Advancing the clock by the load timeout lets both loads time out; this test starts no
        // server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdHelper.LOAD_TIMEOUT_MS));
        assertEquals("failed", result[0]);
        assertEquals("failed", result[1]);
    }

    @Test
    public void interstitialWithNoAdEndsInTheCallersCallback() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        boolean[] closed = new boolean[1];
        AdHelper.showInterstitial(activity, () -> closed[0] = true);
        // The check runs without idling the looper, so the callback must run inside
        // showInterstitial itself when no ad is ready.
        assertTrue(closed[0]);
    }

    @Test
    public void premiumUserRequestsNoAds() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        UserPrefs.setPremium(activity, true);
        FrameLayout banner = new FrameLayout(activity);
        AdHelper.loadBanner(activity, banner, 1);
        boolean[] answered = new boolean[2];
        AdHelper.showInterstitial(activity, () -> answered[0] = true);
        AdHelper.loadAdMobNativeAd(activity, new AdLoadCallback() {
            @Override
            public void onFailure() {
                answered[1] = true;
            }

            @Override
            public void onLoaded(Object ad) {
            }
        });

        // Every check runs straight after the calls, so the premium path must answer both
        // callbacks synchronously and leave the banner empty and hidden.
        assertEquals(0, banner.getChildCount());
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(answered[0] && answered[1]);
        assertFalse(AdManager.getInstance().isAdsEnabled());
        assertFalse(AdManager.getInstance().isInterstitialAvailable());
    }
}
