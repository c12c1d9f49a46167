package com.fennolor.art.studio.favorite;

import java.util.List;

/**
 * The user's favourite stickers that the home screen's favourites list opens; null while none
 * are kept.
 */
public class FavoriteStore {
    public static List<Favorite> favorites;
    /** When a single favourite is kept, the tapped list position selects the sticker in its pack. */
    public static boolean usePosition;

    public static class Favorite {
        private final String packName;
        private final int stickerPosition;

        public Favorite(String packName, int stickerPosition) {
            this.packName = packName;
            this.stickerPosition = stickerPosition;
        }

        public String getPackName() {
            return packName;
        }

        public int getStickerPosition() {
            return stickerPosition;
        }
    }
}
