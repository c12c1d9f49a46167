package com.fennolor.art.studio.util;

import java.util.List;

/**
 * Data the startup load fills: the shop's pack catalog, null until it has loaded.
 */
public class AppData {

    public static ShopCatalog shopCatalog;

    public static class ShopCatalog {
        private List<?> stickerPacks;
        private List<?> framePacks;

        public List<?> getStickerPacks() {
            return stickerPacks;
        }

        public List<?> getFramePacks() {
            return framePacks;
        }
    }
}
