/*
 * Shows a grid of memes to pick from, downloads each item's file on its first tap, and launches
 * the frame editor once the file is on disk. Tapping a downloaded meme opens the editor on that
 * file. Tapping a downloaded non-meme item stores it in pendingMeme and opens the gallery; the
 * picked image returns through onActivityResult to ImagePicker, whose listener opens the editor
 * with pendingMeme's file name. setMemeMode and setMemes must be called before the view is
 * created, because they fix the column count and the adapter's data. Every editor launch waits for
 * the interstitial ad to close.
 */
package com.fennolor.art.studio.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cas.flower.photo.frames.photo.editor.R;

import com.fennolor.art.studio.activity.FrameEditorActivity;
import com.fennolor.art.studio.ads.AdActionListener;
import com.fennolor.art.studio.ads.AdHelper;
import com.fennolor.art.studio.social.feed.MemeAdapter;
import com.fennolor.art.studio.social.ui.UserPrefs;
import com.fennolor.art.studio.navigation.picker.ImagePicker;
import com.fennolor.art.studio.network.DownloadHelper;
import com.fennolor.art.studio.social.model.Meme;
import com.fennolor.art.studio.util.AppUtils;
import com.fennolor.art.studio.widget.GridSpacingDecoration;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.List;

public class MemeChooserFragment extends Fragment implements MemeAdapter.MemeClickListener {

    private FragmentActivity activity;
    private RecyclerView recyclerView;
    private MemeAdapter adapter;
    private boolean memeMode;
    private ImagePicker downloader;
    private List<Meme> memes;
    /**
     * Item to apply to the gallery photo. It is set just before the picker opens and read when the
     * editor launches.
     */
    private Meme pendingMeme;

    /**
     * The listener fires after ImagePicker handles the picker result and always takes the non-meme
     * path.
     */
    private void setupDownloader() {
        downloader = new ImagePicker(activity);
        downloader.setDownloadListener(new ImagePicker.DownloadListener() {
            @Override
            public void onDownloaded() {
                openEditor(downloader.imagePath, false);
            }
        });
    }

    /**
     * The editor starts only in onAdClosed. isMeme picks the save message and decides whether the
     * sticker and pendingMeme's name are passed, so the false path needs pendingMeme to be set.
     */
    private void openEditor(final String imagePath, final boolean isMeme) {
        AdHelper.showInterstitial(activity, new AdActionListener() {
            @Override
            public void onAdClosed() {
                int maxSize = AppUtils.getMaxImageSize(activity, 1, 1500.0f);
                Intent frIntent = new Intent(activity, FrameEditorActivity.class);
                frIntent.putExtra("selectedImagePath", imagePath);
                frIntent.putExtra("isSession", false);
                frIntent.putExtra("MAX_SIZE", maxSize);
                frIntent.putExtra("meme", true);
                if(!isMeme) {
                    frIntent.putExtra("selectedSticker", "Troll");
                    frIntent.putExtra("name", pendingMeme.getFileName());
                    frIntent.putExtra("saveMessage", "#troll");
                } else {
                    frIntent.putExtra("saveMessage", "#meme");
                }
                startActivity(frIntent);
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1609 matches the request code in openGalleryPicker. Cancelled or unrelated results are
        // ignored.
        if (requestCode == 1609 && resultCode == Activity.RESULT_OK) {
            downloader.handleResult(data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_collection_view, container, false);
        activity = getActivity();

        View backButton = view.findViewById(R.id.gallery_header_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        TextView titleText = (TextView) view.findViewById(R.id.textView_header);
        titleText.setText("Choose photo");
        recyclerView = (RecyclerView) view.findViewById(R.id.rcv_collection);

        int numColumn;
        float decorationSize;
        // Meme mode uses 3 columns and its own spacing; otherwise 4 columns with a different
        // spacing dimension.
        if(memeMode) {
            numColumn = 3;
            decorationSize = getResources().getDimension(R.dimen.item_make_meme_choose_meme_decoration);
        } else {
            numColumn = 4;
            decorationSize = getResources().getDimension(R.dimen.item_make_meme_choose_troll_decoration);
        }
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), numColumn);
        recyclerView.addItemDecoration(new GridSpacingDecoration(numColumn, (int)decorationSize, true));
        SimpleItemAnimator itemAnimator = new DefaultItemAnimator();
        // Change animations are off, so the notifyItemChanged calls made as download state moves
        // rebind rows without a crossfade.
        itemAnimator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        setupDownloader();
        final float screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Subtracts numColumn+1 gaps from the screen width and splits the rest evenly. For
        // example, 1080 px, 4 columns and a 10 px gap give (1080 − 50) / 4 = 257.5, truncated to
        // 257.
        float itemSize = (screenWidth-decorationSize*(numColumn+1))/numColumn;
        adapter = new MemeAdapter(activity, R.layout.item_make_meme_title, R.layout.item_make_meme_choose);
        adapter.setItemSize((int) itemSize);
        adapter.setHasStableIds(true);
        adapter.setMemes(memes);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        FrameLayout adsLayout =  (FrameLayout) view.findViewById(R.id.ll_collection_sponsored);
        // Premium users get no ad slot; everyone else gets a banner.
        if(UserPrefs.isPremium(activity)) {
            adsLayout.setVisibility(View.GONE);
        } else {
            AdHelper.loadBanner(getActivity(), adsLayout, 1);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(final Meme meme, final int pos) {
        // Download state moves from 0 to 1 while a download runs, then to 2 on success or back to
        // 0 on failure. A tap in state 1 matches neither branch and does nothing.
        if(meme.getDownloadType()==2) {
            if(meme.isMeme()) {
                openEditor(meme.getStorageFile(activity).getAbsolutePath(), true);
            } else {
                // open picker
                pendingMeme = meme;
                openGalleryPicker();
            }
        } else if(meme.getDownloadType()==0) {
            // The parent directory is created first so the response handler can write the file
            // there.
            if(!meme.getStorageFile(activity).getParentFile().isDirectory()) {
                meme.getStorageFile(activity).getParentFile().mkdirs();
            }
            // The item is marked as in flight before the request starts, so its row redraws and
            // repeat taps are ignored.
            meme.setDownloadType(1);
            adapter.notifyItemChanged(pos);
            DownloadHelper.download(activity, meme.getUrl(activity, meme.isMeme()), null, new FileAsyncHttpResponseHandler(meme.getStorageFile(activity)) {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    Toast.makeText(activity, R.string.download_failure, Toast.LENGTH_SHORT).show();
                    // Resetting to 0 lets the next tap retry the download.
                    meme.setDownloadType(0);
                    adapter.notifyItemChanged(pos);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    meme.setDownloadType(2);
                    adapter.notifyItemChanged(pos);
                }
            });
        }
    }

    /**
     * commitAllowingStateLoss lets the removal run even after the activity has saved its state.
     * The method always returns true.
     */
    public boolean goBack() {
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.remove(this);
        fragmentTransaction.commitAllowingStateLoss();
        return true;
    }

    public void setMemeMode(boolean memeMode) {
        this.memeMode = memeMode;
    }

    public void setMemes(List<Meme> memes) {
        this.memes = memes;
    }

    /**
     * Asks a chooser for any image through ACTION_GET_CONTENT. If no app can handle it, a toast is
     * shown instead.
     */
    public void openGalleryPicker() {
        Intent getIntent = new Intent();
        getIntent.setType("image/*");
        getIntent.setAction(Intent.ACTION_GET_CONTENT);
        try {
            startActivityForResult(Intent.createChooser(getIntent, "Select Picture"), 1609);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity,getString(R.string.save_image_lib_no_gallery), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible, int time) {

    }
}
