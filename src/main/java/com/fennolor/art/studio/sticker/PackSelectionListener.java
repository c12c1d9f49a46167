package com.fennolor.art.studio.sticker;

/**
 * Implemented by the activity that hosts the shop and pack lists. Each host overrides only the
 * calls its lists make.
 */
public interface PackSelectionListener {

    default void onStickerUsed(String name) {
    }

    default void onStickerClick(StickerItem item, int index) {
    }

    default void onPackDownloaded(int position) {
    }

    default void onPackSelected(StickerItem item, int position) {
    }

    /** The editor's sticker tab hands a tapped sticker over: stickerType 0 asset, 2 file. */
    default void addSticker(StickerItem sticker, int stickerType) {
    }

    default void onPackSelected(String packName) {
    }

    default void onPackPositionChanged(int position) {
    }

    /** Progress (0-100) of a pack the host is getting. */
    default void onProgressChanged(int percentage) {
    }

    default void onErrorMessage(String message) {
    }
}
