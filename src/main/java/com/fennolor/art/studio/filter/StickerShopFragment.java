/*
 * Builds the editor's sticker picker. readPacks scans the built-in asset packs and the downloaded
 * file packs into the parallel lists packNames and packs, and it creates one text tab per pack.
 * showPage records currentPage, colours the tabs and makes StickerAdapter rebind from
 * currentItems, the open pack's list. When the host activity implements PackSelectionListener, it
 * is told of tab taps, page changes and tapped stickers. refreshPacks and selectPack let the host
 * rescan after a download and switch packs by name, and neither does anything until the grid
 * exists.
 */
package com.fennolor.art.studio.filter;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fennolor.art.studio.image.loader.BitmapLoader;
import com.fennolor.art.studio.sticker.PackSelectionListener;
import com.fennolor.art.studio.sticker.StickerItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import cas.flower.photo.frames.photo.editor.R;

/**
 * The editor's sticker tab: one tab per sticker pack (the built-in ones under assets "stickers",
 * then the downloaded ones in the app's files "s" folder, the "/s/" of the shop lists) over a
 * grid of the chosen pack's stickers. A tapped sticker goes to the host's addSticker. The
 * arguments' "selectedSticker" names the pack to open first.
 */
public class StickerShopFragment extends Fragment {

    /**
     * Asset root of the built-in packs: each subfolder is one pack and its files are the stickers.
     */
    public static final String ASSET_FOLDER = "stickers";
    /**
     * Subfolder of the app's internal files directory; each folder inside it is one downloaded
     * pack.
     */
    public static final String STICKER_PACK_FOLDER = "s";

    /**
     * Parallel to packs: packNames.get(i) names the pack whose stickers are packs.get(i), and tab
     * i opens page i.
     */
    private final List<String> packNames = new ArrayList<>();
    private final List<List<StickerItem>> packs = new ArrayList<>();
    /**
     * Index of the open pack in both lists; it can be past their end when no pack exists, which
     * currentItems and refreshPacks check.
     */
    private int currentPage;
    private LinearLayout tabs;
    private RecyclerView grid;
    /**
     * Null when the activity does not implement PackSelectionListener; every call on it is
     * guarded.
     */
    private PackSelectionListener host;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PackSelectionListener) {
            host = (PackSelectionListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sticker_shop, container, false);
        tabs = view.findViewById(R.id.ll_sticker_pack_tabs);
        grid = view.findViewById(R.id.rcv_sticker_grid);
        int itemSize = (int) getResources().getDimension(R.dimen.sticker_gllery_grid_item_image_size);
        // Columns fit the screen width: a 1080 px screen with 144 px items gives 7 columns, and
        // Math.max keeps at least one column when an item is wider than the screen.
        int columns = Math.max(1, getResources().getDisplayMetrics().widthPixels / itemSize);
        grid.setLayoutManager(new GridLayoutManager(getContext(), columns));
        grid.setAdapter(new StickerAdapter());
        // readPacks rebuilds the tab views, so tabs must be found first, and showPage then colours
        // the tabs that readPacks made.
        readPacks();
        String first = getArguments() == null ? null : getArguments().getString("selectedSticker");
        // An unknown or absent pack name gives -1, and the max below falls back to the first pack.
        int page = first == null ? -1 : packNames.indexOf(first);
        showPage(Math.max(page, 0));
        // A troll face picked on the meme screen (the file "name" in the app files' "trolls"
        // folder) goes on the photo once, when the editor first opens.
        String troll = getArguments() == null ? null : getArguments().getString("name");
        // savedInstanceState is null only on the first creation, so a recreated fragment does not
        // add the sticker again; without a host there is nowhere to add it.
        if (troll != null && savedInstanceState == null && host != null) {
            StickerItem item = new StickerItem(troll, 2, false, null, true);
            item.filePath = new File(requireContext().getFilesDir(), "trolls/" + troll).getAbsolutePath();
            host.addSticker(item, item.getType());
        }
        return view;
    }

    /**
     * The sticker view at index on page, or null while that page or item does not show.
     */
    public View getItemView(int page, int index) {
        // The grid only holds the views of currentPage, so any other page gives null, and
        // findViewByPosition is also null for an index scrolled out of view.
        if (grid == null || page != currentPage || grid.getLayoutManager() == null) {
            return null;
        }
        return grid.getLayoutManager().findViewByPosition(index);
    }

    /**
     * Reads the packs again, after a download, keeping the open pack.
     */
    public void refreshPacks() {
        if (grid == null) {
            return;
        }
        // The open pack is kept by name, because a new folder can sort in ahead of it and shift
        // the indices; if that name is gone or none was open, indexOf gives -1 and the first pack
        // opens.
        String open = currentPage < packNames.size() ? packNames.get(currentPage) : null;
        readPacks();
        showPage(Math.max(0, packNames.indexOf(open)));
    }

    /**
     * Opens the pack named packName, rescanning once when the name is not yet known, for example a
     * pack downloaded just now; unlike a tab tap, this does not call onPackSelected.
     */
    public void selectPack(String packName) {
        int page = packNames.indexOf(packName);
        if (page < 0 && grid != null) {
            refreshPacks();
            page = packNames.indexOf(packName);
        }
        if (page >= 0 && grid != null) {
            showPage(page);
        }
    }

    private void readPacks() {
        // Both lists are cleared and filled together so they stay aligned index for index.
        packNames.clear();
        packs.clear();
        AssetManager assets = requireContext().getAssets();
        try {
            String[] entries = assets.list(ASSET_FOLDER);
            if (entries != null) {
                // Some asset managers list the files below as "pack/file": the pack is the first part.
                TreeSet<String> folders = new TreeSet<>();
                for (String entry : entries) {
                    folders.add(entry.split("/")[0]);
                }
                for (String folder : folders) {
                    String[] files = assets.list(ASSET_FOLDER + "/" + folder);
                    // A folder with nothing listed gets no tab.
                    if (files == null || files.length == 0) {
                        continue;
                    }
                    // Stickers appear in file-name order.
                    Arrays.sort(files);
                    List<StickerItem> items = new ArrayList<>();
                    for (String file : files) {
                        StickerItem item = new StickerItem(file, 0, false, null, true);
                        // A non-null assetPath is what makes the adapter load this sticker from
                        // assets instead of from filePath.
                        item.assetPath = ASSET_FOLDER + "/" + folder + "/" + file;
                        items.add(item);
                    }
                    packNames.add(folder);
                    packs.add(items);
                }
            }
        } catch (IOException e) {
            // No built-in packs.
        }
        // Downloaded packs come after the built-in ones in tab order; listFiles gives null while
        // the folder does not exist, before any download.
        File[] folders = new File(requireContext().getFilesDir(), STICKER_PACK_FOLDER).listFiles(File::isDirectory);
        if (folders != null) {
            // File order compares paths, so inside one parent folder this is name order.
            Arrays.sort(folders);
            for (File folder : folders) {
                File[] files = folder.listFiles(File::isFile);
                if (files == null || files.length == 0) {
                    continue;
                }
                Arrays.sort(files);
                List<StickerItem> items = new ArrayList<>();
                for (File file : files) {
                    StickerItem item = new StickerItem(file.getName(), 2, false, null, true);
                    item.filePath = file.getAbsolutePath();
                    items.add(item);
                }
                packNames.add(folder.getName());
                packs.add(items);
            }
        }
        // Tabs are rebuilt from scratch so that tab i always matches index i of packNames.
        tabs.removeAllViews();
        for (int i = 0; i < packNames.size(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(packNames.get(i));
            tab.setGravity(Gravity.CENTER);
            // 12 dp in pixels: at a density of 2.0 this is 24 px.
            int padding = (int) (12 * getResources().getDisplayMetrics().density);
            tab.setPadding(padding, 0, padding, 0);
            // A copy of i, because the lambda needs an effectively final value.
            final int page = i;
            tab.setOnClickListener(v -> {
                showPage(page);
                if (host != null) {
                    host.onPackSelected(packNames.get(page));
                }
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private void showPage(int page) {
        // page is not checked against the list sizes here; currentItems turns an out-of-range page
        // into an empty grid.
        currentPage = page;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            // The open tab is red_main and every other tab is white_fa.
            tab.setTextColor(ContextCompat.getColor(requireContext(), i == page ? R.color.red_main : R.color.white_fa));
        }
        // The whole grid is refreshed because switching pages replaces every item.
        grid.getAdapter().notifyDataSetChanged();
        if (host != null) {
            host.onPackPositionChanged(page);
        }
    }

    /**
     * An empty list for a page past the end, as when no pack exists, so the grid shows nothing.
     */
    private List<StickerItem> currentItems() {
        return currentPage < packs.size() ? packs.get(currentPage) : new ArrayList<>();
    }

    class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int size = (int) getResources().getDimension(R.dimen.sticker_gllery_grid_item_image_size);
            ImageView image = new ImageView(parent.getContext());
            image.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            // The cell is full column width and item-size tall with an eighth of that size as
            // padding on each side, so a 144 px cell leaves 108 px for the sticker.
            int padding = size / 8;
            image.setPadding(padding, padding, padding, padding);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            return new RecyclerView.ViewHolder(image) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Rows are bound from the open pack, so each row reflects currentPage at the time it
            // is bound.
            StickerItem item = currentItems().get(position);
            // The cell size is passed to the loader together with the path.
            int size = (int) getResources().getDimension(R.dimen.sticker_gllery_grid_item_image_size);
            ((ImageView) holder.itemView).setImageBitmap(item.assetPath != null
                    ? BitmapLoader.loadFromAsset(getResources(), item.assetPath, size)
                    : BitmapLoader.loadFromFile(item.filePath, size));
            holder.itemView.setOnClickListener(v -> {
                int index = holder.getAdapterPosition();
                // NO_POSITION, which a row can have while the data is being reset, is ignored so
                // that no wrong sticker is added.
                if (host != null && index != RecyclerView.NO_POSITION) {
                    // The sticker is looked up again in the open pack at tap time rather than
                    // captured at bind time.
                    StickerItem sticker = currentItems().get(index);
                    host.addSticker(sticker, sticker.getType());
                }
            });
        }

        @Override
        public int getItemCount() {
            return currentItems().size();
        }
    }
}
