package com.fennolor.art.studio.sticker;

import com.fennolor.art.studio.text.DecorateData;

/**
 * A sticker's place: its bitmap is drawn at left, top in its own coordinates, and the matrix maps
 * those to the screen. The asset or file path says where the bitmap came from.
 */
public class StickerData extends DecorateData {

    public float left;
    public float top;
    public String assetPath;
    public String filePath;
}
