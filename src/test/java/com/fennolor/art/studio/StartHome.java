/*
 * Drives a one-off run of the home screen rather than a test with assertions. It starts a content
 * server over stubs/content, sets the server URL and the Firebase seed file through system
 * properties, waits for the application's own load, and then runs loadStartupData again. It then
 * sets up MainActivity, lays its window out at 480 by 854 pixels, draws it into a bitmap saved as
 * PNG, and prints the load result and the visible texts and lists. waitForLoad and the looper
 * idling keep posted main-thread work in step with the background load.
 */
package com.fennolor.art.studio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fennolor.art.studio.activity.MainActivity;
import com.fennolor.art.studio.ads.process.ProcessState;
import com.fennolor.art.studio.network.ServerConfig;
import com.google.firebase.database.FirebaseDatabase;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command of the README (not part of the test run; `mvn -q test -Dtest=StartHome`):
 * runs the home screen in Robolectric with the content server stand-in serving stubs/content and
 * the Firebase stand-in seeded from stubs/firebase-seed.json, saves target/home.png and prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHome {

    @Test
    public void start() throws Exception {
        ContentServer server = ContentServer.start(new File("stubs/content"));
        System.setProperty(ServerConfig.URL_PROPERTY, server.url());
        // The seed property is set before the activity is built, so the database reads this JSON
        // file.
        System.setProperty(FirebaseDatabase.SEED_PROPERTY, "stubs/firebase-seed.json");
        try {
            MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
            // Waits for the load started when the application was created, so it does not overlap
            // the explicit load below.
            waitForLoad();
            app.loadStartupData();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Idles the main looper again after setup, so work the activity posted has run before
            // the window is measured and drawn.
            waitForLoad();
            View root = activity.getWindow().getDecorView();
            // Exact measure specs fix the window at 480 by 854 pixels, whatever the default
            // display size is.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(854, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 854);
            Bitmap shot = Bitmap.createBitmap(480, 854, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            new File("target").mkdirs();
            try (FileOutputStream out = new FileOutputStream("target/home.png")) {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Home screen saved to target/home.png; content server " + server.url()
                    + ", startup load " + (ProcessState.loadState == 1 ? "done" : "failed"));
            print(root);
        } finally {
            server.stop();
        }
    }

    private static void waitForLoad() throws InterruptedException {
        // Polls at most 400 times 25 ms, which is 10 seconds, while loadState is 0. Each pass
        // idles the main looper so results posted from the background run.
        for (int i = 0; i < 400 && ProcessState.loadState == 0; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // A final idle runs anything posted after the loop ended, including when loadState was
        // already non-zero on entry.
        ShadowLooper.idleMainLooper();
    }

    /** Visible texts and lists, in layout order. */
    private static void print(View view) {
        // Skips invisible and gone views together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Also matches TextView subclasses such as buttons and edit fields. An empty text prints
        // nothing, and the view is not searched further.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        } else if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            // A list is reported by its id's resource entry name and adapter item count, not by
            // its children.
            System.out.println("  list " + view.getResources().getResourceEntryName(view.getId()) + ": "
                    + ((RecyclerView) view).getAdapter().getItemCount() + " items");
        } else if (view instanceof ViewGroup) {
            // Visits children in index order, which gives the printed layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
