package com.fennolor.art.studio.model;

/**
 * One sticker or frame pack of the shop catalog: a zip file on the server and its thumbnail.
 */
public class PackInfo {

    private String name;
    private String title;
    private String file;
    private String thumb;
    private boolean locked;
    private int count;
    private boolean frame;

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getFile() {
        return file;
    }

    public String getThumb() {
        return thumb;
    }

    public boolean isLocked() {
        return locked;
    }

    public int getCount() {
        return count;
    }

    public boolean isFrame() {
        return frame;
    }
}
