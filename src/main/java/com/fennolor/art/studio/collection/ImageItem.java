package com.fennolor.art.studio.collection;

/**
 * One saved image of the collection.
 */
public class ImageItem {
    private final String path;

    public ImageItem(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
