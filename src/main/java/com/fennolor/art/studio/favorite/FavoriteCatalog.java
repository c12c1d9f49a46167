package com.fennolor.art.studio.favorite;

import com.fennolor.art.studio.sticker.StickerItem;

import java.util.ArrayList;
import java.util.List;

import cas.flower.photo.frames.photo.editor.R;

/**
 * The built-in favourites: items are the frames of the "_default_frame" pack (assets
 * frames/default_frame, in pack order, so a position is the frame's index in the pack); overlays
 * are the light overlays the editor offers, shown by their asset thumbnail and drawn from the
 * drawable at the same index of overlayArt.
 */
public class FavoriteCatalog {

    public static final String DEFAULT_FRAME_PACK = "_default_frame";
    public static final String FRAME_ASSET_FOLDER = "frames/";

    // aapt leaves out asset folders whose name starts with "_", so the pack's folder drops it.
    public static List<StickerItem> items = assetItems(FRAME_ASSET_FOLDER + "default_frame/",
            "frame_1.png", "frame_2.png", "frame_3.png", "frame_4.png");

    public static List<StickerItem> overlays = assetItems("overlays/", "overlay_1.png", "overlay_2.png");

    public static final int[] overlayArt = {R.drawable.overlay_light_1, R.drawable.overlay_light_2};

    private static List<StickerItem> assetItems(String folder, String... files) {
        List<StickerItem> list = new ArrayList<>();
        for (String file : files) {
            StickerItem item = new StickerItem(file.substring(0, file.lastIndexOf('.')), 0, false, null, true);
            item.assetPath = folder + file;
            list.add(item);
        }
        return list;
    }
}
