/*
 * Runs ThumbnailPreviewFragment against a local ContentServer that serves stubs/content, after
 * loading the catalog the way the app does at start. The first pack's page downloads its files
 * into the app's files dir, and its action then reads "USE" and hands the pack to the host. The
 * second pack is locked: tapping it only raises a dialog and writes no folder. The server URL goes
 * into a system property before any load, and the finally block stops the server and resets the
 * property even when an assertion fails.
 */
package com.fennolor.art.studio.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fennolor.art.studio.MainApplication;
import com.fennolor.art.studio.ads.AdsTest;
import com.fennolor.art.studio.ads.process.ProcessState;
import com.fennolor.art.studio.network.ServerConfig;
import com.fennolor.art.studio.sticker.PackSelectionListener;
import com.fennolor.art.studio.sticker.StickerItem;
import com.fennolor.art.studio.util.AppData;
import com.fennolor.art.studio.util.AppUtils;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

import cas.flower.photo.frames.photo.editor.R;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailPreviewFragmentTest {

    /**
     * Records the two listener callbacks. downloaded starts at -1, so a wait for 0 cannot pass
     * before the callback has actually run.
     */
    public static class HostActivity extends AppCompatActivity implements PackSelectionListener {
        int downloaded = -1;
        StickerItem selected;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onPackDownloaded(int position) {
            downloaded = position;
        }

        @Override
        public void onPackSelected(StickerItem item, int position) {
            selected = item;
        }
    }

    /** Loads the catalog from the stub server as the app does at its start. */
    public static ContentServer loadCatalog() throws Exception {
        // Serves the files under stubs/content over a local port chosen by the server, whose URL
        // is read back below.
        ContentServer server = ContentServer.start(new File("stubs/content"));
        // This has to happen before loadStartupData, so the load reads the stub's URL from
        // ServerConfig.URL_PROPERTY.
        System.setProperty(ServerConfig.URL_PROPERTY, server.url());
        AdsTest.waitFor(() -> ProcessState.loadState != 0);
        ((MainApplication) RuntimeEnvironment.getApplication()).loadStartupData();
        AdsTest.waitFor(() -> ProcessState.loadState == 1);
        return server;
    }

    @Test
    public void packPageDownloadsThePackAndPickingItReachesTheHost() throws Exception {
        ContentServer server = loadCatalog();
        try {
            HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
            // AppData.shopCatalog is only filled after loadCatalog has finished, so this must
            // follow it.
            List<StickerItem> packs = AppUtils.toPackItems(AppData.shopCatalog.getStickerPacks());
            ThumbnailPreviewFragment fragment = ThumbnailPreviewFragment.newInstance(0, false);
            fragment.setStickers(packs);
            activity.getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment).commitNow();

            View pager = activity.findViewById(R.id.vpg_preview_img);
            // Pages are built asynchronously. Waiting for the page tagged preview1 ensures both it
            // and preview0 exist before either is looked up.
            AdsTest.waitFor(() -> pager.findViewWithTag("preview1") != null);
            View page = pager.findViewWithTag("preview0");
            TextView action = page.findViewById(R.id.txt_preview_download);
            assertEquals("Download", action.getText().toString());
            action.performClick();
            // The download runs in the background, and completion is only visible through the host
            // callback for position 0.
            AdsTest.waitFor(() -> activity.downloaded == 0);

            File folder = new File(activity.getFilesDir(), "s/stickers_smiles");
            // The stub pack unpacks into exactly three files under s/stickers_smiles.
            assertEquals(3, folder.list().length);
            // The same TextView is reused, so its text change shows the state moved from download
            // to use, and the next tap selects the pack.
            assertEquals("USE", action.getText().toString());
            action.performClick();
            // assertSame shows the host receives the instance passed in through setStickers.
            assertSame(packs.get(0), activity.selected);

            // a locked pack with no video to watch stays locked
            pager.findViewWithTag("preview1")
                    .findViewById(R.id.txt_preview_download).performClick();
            assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
            // No folder is created for the locked pack, so nothing was fetched.
            assertFalse(new File(activity.getFilesDir(), "s/stickers_shapes").exists());
        } finally {
            server.stop();
            // Repoints the property away from the stopped server so later tests do not pick up its
            // URL.
            System.setProperty(ServerConfig.URL_PROPERTY, "http://127.0.0.1:1/");
        }
    }
}
