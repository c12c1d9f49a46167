/*
 * Drives the meme chooser inside a bare themed activity, using the catalog server that
 * ThumbnailPreviewFragmentTest.loadCatalog starts, and checks what a second click on a stored row
 * does. On a plain meme the second click starts FrameEditorActivity with the downloaded file. On a
 * troll it first starts a chooser for a photo, and the editor opens only after that request is
 * answered. The editor built from that intent must hold the troll image as its only sticker.
 */
package com.fennolor.art.studio.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fennolor.art.studio.MainApplication;
import com.fennolor.art.studio.activity.FrameEditorActivity;
import com.fennolor.art.studio.ads.AdsTest;
import com.fennolor.art.studio.filter.ThumbnailPreviewFragmentTest;
import com.fennolor.art.studio.network.ServerConfig;
import com.fennolor.art.studio.social.model.Meme;
import com.fennolor.art.studio.sticker.StickerView;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

import cas.flower.photo.frames.photo.editor.R;

@RunWith(RobolectricTestRunner.class)
public class MemeChooserFragmentTest {

    /**
     * Hosts the fragment; the theme is set before super.onCreate so it is in force when
     * AppCompatActivity creates itself and the fragment inflates its views.
     */
    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }
    }

    /** Taps the row at position and waits until its meme is stored. */
    private static void download(RecyclerView list, Meme meme, int position) throws InterruptedException {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        AdsTest.waitFor(() -> meme.getDownloadType() == 2);
    }

    @Test
    public void memeDownloadsAndOpensTheEditorWhileATrollAsksForAPhotoFirst() throws Exception {
        ContentServer server = ThumbnailPreviewFragmentTest.loadCatalog();
        try {
            HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
            List<Meme> memes = ((MainApplication) activity.getApplication()).memeData;
            MemeChooserFragment fragment = new MemeChooserFragment();
            fragment.setMemeMode(true);
            fragment.setMemes(memes);
            activity.getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment).commitNow();
            RecyclerView list = activity.findViewById(R.id.rcv_collection);
            // a title before the three memes and one before the two trolls
            assertEquals(7, list.getAdapter().getItemCount());
            // Rows get view holders only once laid out. Position 5 is the furthest row the test
            // clicks: 0 is a title, 1 to 3 are memes, 4 is a title, and 5 and 6 are trolls.
            AdsTest.waitFor(() -> list.findViewHolderForAdapterPosition(5) != null);

            Meme meme = memes.get(0);
            // memes.get(0) sits at adapter position 1, just below the first title.
            download(list, meme, 1);
            assertTrue(meme.getStorageFile(activity).length() > 0);
            // A second click on the now stored meme opens the editor instead of downloading again.
            list.findViewHolderForAdapterPosition(1).itemView.performClick();
            Intent editor = shadowOf(activity).getNextStartedActivity();
            assertEquals(FrameEditorActivity.class.getName(), editor.getComponent().getClassName());
            assertEquals(meme.getStorageFile(activity).getAbsolutePath(), editor.getStringExtra("selectedImagePath"));
            assertTrue(editor.getBooleanExtra("meme", false));
            assertEquals("#meme", editor.getStringExtra("saveMessage"));

            // memes.get(3) is the first troll, at position 5 behind the second title.
            Meme troll = memes.get(3);
            download(list, troll, 5);
            list.findViewHolderForAdapterPosition(5).itemView.performClick();
            // A stored troll asks for a photo through a chooser started for a result before any
            // editor is opened.
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
            File photo = new File(activity.getFilesDir(), "photo.png");
            // Any image will do as the picked photo, so the meme downloaded above is copied into
            // the app's files directory.
            java.nio.file.Files.copy(meme.getStorageFile(activity).toPath(), photo.toPath());
            // Answering the chooser with the file URI is what leads the fragment to start the
            // editor read on the next line.
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            editor = shadowOf(activity).getNextStartedActivity();
            assertEquals("Troll", editor.getStringExtra("selectedSticker"));
            assertEquals("troll_grin.png", editor.getStringExtra("name"));
            assertEquals("#troll", editor.getStringExtra("saveMessage"));

            // the editor puts the troll face on the photo as a sticker, with no captions
            FrameEditorActivity trollEditor = Robolectric.buildActivity(FrameEditorActivity.class, editor).setup().get();
            // Runs work the editor posted to the main looper during setup, so layers it adds that
            // way exist before they are counted.
            shadowOf(Looper.getMainLooper()).idle();
            ViewGroup layers = trollEditor.findViewById(R.id.sticker_view_container);
            assertEquals(1, layers.getChildCount());
            assertEquals(troll.getStorageFile(activity).getAbsolutePath(),
                    ((StickerView) layers.getChildAt(0)).getStickerData().filePath);
        } finally {
            // Runs in finally so a failing assertion still shuts the server; the URL property is
            // then reset to a fixed local value.
            server.stop();
            System.setProperty(ServerConfig.URL_PROPERTY, "http://127.0.0.1:1/");
        }
    }
}
