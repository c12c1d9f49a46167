/*
 * Shows one catalog list, sticker or frame, as rows built by PackAdapter from two parallel lists
 * that share every index: packs for titles and counts, and items for status, lock and download
 * data. A tap goes through onPackClick. A downloaded pack is returned to the caller, and a pack
 * not yet downloaded is fetched by download, first through the reward dialog when it is locked and
 * the user lacks premium. download keeps the item's status in step with the downloader's callbacks
 * and rebinds that row. downloadCompleted records any finished download and is sent back either
 * way the screen is left.
 */
package com.fennolor.art.studio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fennolor.art.studio.ads.AdHelper;
import com.fennolor.art.studio.ads.ConfirmCallback;
import com.fennolor.art.studio.community.analytics.Analytics;
import com.fennolor.art.studio.download.Downloader;
import com.fennolor.art.studio.model.PackInfo;
import com.fennolor.art.studio.social.ui.UserPrefs;
import com.fennolor.art.studio.sticker.StickerItem;
import com.fennolor.art.studio.util.AppData;
import com.fennolor.art.studio.util.AppUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

import cas.flower.photo.frames.photo.editor.R;

/**
 * The sticker shop or, with the extra is_frame_shop, the frame shop: lists the catalog's packs,
 * downloads one into the app's files, and hands back to the caller the pack chosen with "use"
 * (is_use_sticker) and whether anything was downloaded (is_download_completed). Locked packs
 * need premium or a watched video.
 */
public class ShopActivity extends AppCompatActivity {

    private boolean isFrameShop;
    private boolean downloadCompleted;
    private List<PackInfo> packs;
    private List<StickerItem> items;
    private PackAdapter adapter;
    private Downloader downloader;
    /**
     * Index of a locked row waiting for a reward video, or -1 when none waits.
     */
    private int pendingPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        isFrameShop = getIntent().getBooleanExtra("is_frame_shop", false);
        ((TextView) findViewById(R.id.txt_shop_title)).setText(isFrameShop ? R.string.frame_shop : R.string.sticker_shop);
        findViewById(R.id.imb_shop_back).setOnClickListener(v -> onBackPressed());

        // Without a loaded catalog, or with no pack list of this kind, the screen closes before
        // any list or downloader is set up.
        packs = AppData.shopCatalog == null ? null
                : isFrameShop ? AppData.shopCatalog.getFramePacks() : AppData.shopCatalog.getStickerPacks();
        if (packs == null) {
            finish();
            return;
        }
        items = AppUtils.toPackItems(packs);
        downloader = new Downloader(this);
        // A deferred reward arrives here. When the ad was played and a row is waiting, that row
        // downloads. The waiting index is cleared either way, so a later reward cannot start it
        // again.
        AdHelper.setRewardCallback(this, playAd -> {
            if (playAd && pendingPosition >= 0) download(pendingPosition);
            pendingPosition = -1;
        });

        RecyclerView list = findViewById(R.id.rcv_shop_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PackAdapter();
        list.setAdapter(adapter);
    }

    /**
     * Only statuses 2 and 1 react; a row that is downloading (3) ignores the tap.
     */
    private void onPackClick(final int position) {
        StickerItem item = items.get(position);
        if (item.getStatus() == 2) {
            Intent data = new Intent();
            // The pack's name goes back under the key is_use_sticker, together with whether any
            // download finished.
            data.putExtra("is_use_sticker", item.getName());
            data.putExtra("is_download_completed", downloadCompleted);
            setResult(RESULT_OK, data);
            finish();
        } else if (item.getStatus() == 1) {
            if (item.isLocked() && !UserPrefs.isPremium(this)) {
                AdHelper.showRewardDialog(this, new ConfirmCallback() {
                    @Override
                    public void onDeferred() {
                        // The dialog chose to wait for the ad, so the position is kept for the
                        // reward callback set in onCreate.
                        pendingPosition = position;
                    }

                    @Override
                    public void onProceed() {
                        download(position);
                    }
                });
            } else {
                download(position);
            }
        }
    }

    private void download(final int position) {
        final StickerItem item = items.get(position);
        // The row switches to downloading before the request starts, which hides its button and
        // blocks a second download of the same pack.
        item.setStatus(3);
        adapter.notifyItemChanged(position);
        // The URL, file name and name come from the item and the title from the pack at the same
        // index. The last argument tells the downloader which kind of pack it stores.
        downloader.download(this, item.getDownloadUrl(), item.getFileName(), item.getName(),
                packs.get(position).getTitle(), new Downloader.DownloadListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFailed() {
                        // A failed download puts the row back to status 1 so it can be tried
                        // again.
                        item.setStatus(1);
                        adapter.notifyItemChanged(position);
                    }

                    @Override
                    public void onComplete(List<String> files) {
                        item.setStatus(2);
                        downloadCompleted = true;
                        adapter.notifyItemChanged(position);
                    }
                }, isFrameShop);
        // Logged when the download starts, whatever its outcome.
        Analytics.logEventDetail(this, "ShopDownload", (isFrameShop ? "Frame: " : "Sticker: ") + item.getName());
    }

    @Override
    public void onBackPressed() {
        // Without a finished download no result is set here, so the caller gets the activity's
        // default cancelled result.
        if (downloadCompleted) {
            Intent data = new Intent();
            data.putExtra("is_download_completed", true);
            setResult(RESULT_OK, data);
        }
        super.onBackPressed();
    }

    static class PackHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView name;
        final TextView info;
        final ProgressBar progress;
        final Button action;

        PackHolder(View view) {
            super(view);
            thumb = view.findViewById(R.id.imv_shop_thumb);
            name = view.findViewById(R.id.txt_shop_name);
            info = view.findViewById(R.id.txt_shop_info);
            progress = view.findViewById(R.id.pgb_shop);
            action = view.findViewById(R.id.btn_shop_action);
        }
    }

    /** Status 1 to download, 2 downloaded, 3 downloading. */
    class PackAdapter extends RecyclerView.Adapter<PackHolder> {
        @NonNull
        @Override
        public PackHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shop_pack, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PackHolder holder, int position) {
            StickerItem item = items.get(position);
            PackInfo pack = packs.get(position);
            Picasso.with(ShopActivity.this).load(item.getThumbUrl()).into(holder.thumb);
            holder.name.setText(pack.getTitle());
            holder.info.setText(getString(R.string.shop_items, pack.getCount()));
            int status = item.getStatus();
            // A downloading row shows only the progress bar. Otherwise the button reads "use" for
            // status 2, the lock label for a locked pack without premium, or "download".
            holder.progress.setVisibility(status == 3 ? View.VISIBLE : View.GONE);
            holder.action.setVisibility(status == 3 ? View.GONE : View.VISIBLE);
            holder.action.setText(status == 2 ? R.string.use
                    : item.isLocked() && !UserPrefs.isPremium(ShopActivity.this) ? R.string.shop_locked : R.string.download);
            // The position is read at tap time, since the row may have moved after it was bound.
            holder.action.setOnClickListener(v -> onPackClick(holder.getAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
