package com.fennolor.art.studio.model;

import java.util.List;

/**
 * The shop catalog of the app's server: its sticker packs and frame packs.
 */
public class ShopCatalog {

    private List<PackInfo> stickerPacks;
    private List<PackInfo> framePacks;

    public List<PackInfo> getStickerPacks() {
        return stickerPacks;
    }

    public List<PackInfo> getFramePacks() {
        return framePacks;
    }
}
