/*
 * Robolectric tests of MainApplication's startup load. startLoad waits for the load that starts
 * when the application is created, clears the shared shop catalog, registers a receiver that
 * records each status broadcast, calls loadStartupData and waits for the first status. The tests
 * then check that status together with ProcessState.loadState, AppData.shopCatalog and the
 * application's meme fields. One test serves the stubs/content folder from a local content server;
 * the other leaves the server URL as it is and expects the load to fail.
 */
package com.fennolor.art.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fennolor.art.studio.ads.AdsTest;
import com.fennolor.art.studio.ads.process.ProcessState;
import com.fennolor.art.studio.network.ServerConfig;
import com.fennolor.art.studio.util.AppData;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    /**
     * Receives the "status" extra of every process-response broadcast, in arrival order. It is
     * shared with the receiver, which appends to it.
     */
    private final List<Integer> statuses = new ArrayList<>();

    private MainApplication startLoad() throws InterruptedException {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // the load MainApplication started at its creation has ended before this one
        AdsTest.waitFor(() -> ProcessState.loadState != 0);
        // The catalog is static and shared across tests, so clearing it lets the failure test
        // prove that this load filled nothing.
        AppData.shopCatalog = null;
        IntentFilter filter = new IntentFilter(MainApplication.ACTION_PROCESS_RESPONSE);
        // The filter also accepts the default category, so a broadcast that carries it still
        // matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 marks a broadcast that has no status extra.
                statuses.add(intent.getIntExtra("status", -1));
            }
        }, filter);
        app.loadStartupData();
        // Returns once the first status arrives. Later broadcasts would still be appended, and the
        // exact-list asserts would catch them.
        AdsTest.waitFor(() -> !statuses.isEmpty());
        return app;
    }

    @Test
    public void loadFillsCatalogAndMemesFromTheServerAndBroadcastsDone() throws Exception {
        ContentServer server = ContentServer.start(new File("stubs/content"));
        System.setProperty(ServerConfig.URL_PROPERTY, server.url());
        try {
            MainApplication app = startLoad();
            // Status 1 and loadState 1 are the success values, as StartHome's "done" message also
            // reads them. The catalog and meme asserts depend on the files in stubs/content.
            assertEquals(List.of(1), statuses);
            assertEquals(1, ProcessState.loadState);
            assertEquals(2, AppData.shopCatalog.getStickerPacks().size());
            assertEquals("frames_plain", AppData.shopCatalog.getFramePacks().get(0).getName());
            assertEquals(5, app.memeData.size());
            assertEquals("memes-1", app.memeId);
        } finally {
            server.stop();
            // Points the server URL at port 1 of the loopback address for tests that run
            // afterwards, so they do not reach the stopped server's address.
            System.setProperty(ServerConfig.URL_PROPERTY, "http://127.0.0.1:1/");
        }
    }

    @Test
    public void serverThatDoesNotAnswerGivesStatusFailed() throws Exception {
        startLoad();
        // Status 2 and loadState 2 are the failure values, and the catalog stays null.
        assertEquals(List.of(2), statuses);
        assertEquals(2, ProcessState.loadState);
        assertNull(AppData.shopCatalog);
    }
}
