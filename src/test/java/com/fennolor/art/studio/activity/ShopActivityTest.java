/*
 * Drives the frame shop end to end under Robolectric. It opens ShopActivity with the frame-shop
 * extra against a catalog served by a local ContentServer and checks the listed packs. It then
 * taps the first pack's action button to download it, and taps it again to use it, after which the
 * shop must finish with an OK result naming the pack. The finally block stops the server and
 * resets the shared server URL property, so later tests do not read this server's address.
 */
package com.fennolor.art.studio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fennolor.art.studio.ads.AdsTest;
import com.fennolor.art.studio.filter.ThumbnailPreviewFragmentTest;
import com.fennolor.art.studio.network.ServerConfig;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import cas.flower.photo.frames.photo.editor.R;

@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {

    @Test
    public void frameShopListsPacksDownloadsOneAndUseReturnsIt() throws Exception {
        ContentServer server = ThumbnailPreviewFragmentTest.loadCatalog();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class)
                    .putExtra("is_frame_shop", true);
            ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, intent).setup().get();
            RecyclerView list = shop.findViewById(R.id.rcv_shop_list);
            // The adapter counts both packs right after setup, but their row views exist only
            // after layout, which waitFor reaches by idling the main looper.
            assertEquals(2, list.getAdapter().getItemCount());
            AdsTest.waitFor(() -> list.getChildCount() == 2);
            assertEquals("Plain", ((TextView) list.getChildAt(0).findViewById(R.id.txt_shop_name)).getText().toString());

            list.getChildAt(0).findViewById(R.id.btn_shop_action).performClick();
            File folder = new File(shop.getFilesDir(), "f/frames_plain");
            // isDirectory is checked first because File.list returns null for a path that is not a
            // directory.
            AdsTest.waitFor(() -> folder.isDirectory() && folder.list().length == 2);
            // contentEquals compares the String against the CharSequence that getText returns.
            AdsTest.waitFor(() -> "Use".contentEquals(
                    ((Button) list.getChildAt(0).findViewById(R.id.btn_shop_action)).getText()));

            list.getChildAt(0).findViewById(R.id.btn_shop_action).performClick();
            // The second tap on the same button, which now reads Use, must end the shop rather
            // than start another download.
            assertTrue(shop.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
            Intent result = shadowOf(shop).getResultIntent();
            assertEquals("frames_plain", result.getStringExtra("is_use_sticker"));
            assertTrue(result.getBooleanExtra("is_download_completed", false));
        } finally {
            server.stop();
            System.setProperty(ServerConfig.URL_PROPERTY, "http://127.0.0.1:1/");
        }
    }
}
