package com.fennolor.art.studio.sticker;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One frame or sticker entry of a shop list. type 1 is an item still to download, type 2 one
 * ready to use; status is what the list last did with it; locked items need premium or an ad.
 */
public class StickerItem implements Parcelable {

    /** Where the image is: an asset path (type 0, built in) or a file path (type 2, downloaded). */
    public String assetPath;
    public String filePath;

    private String name;
    private int type;
    private int status;
    private boolean locked;
    private String onlineType;
    private boolean enabled;
    private String downloadUrl;
    private String fileName;
    private String thumbUrl;

    public StickerItem(String name, int type, boolean locked, String onlineType, boolean enabled) {
        this.name = name;
        this.type = type;
        this.locked = locked;
        this.onlineType = onlineType;
        this.enabled = enabled;
    }

    protected StickerItem(Parcel in) {
        name = in.readString();
        type = in.readInt();
        status = in.readInt();
        locked = in.readByte() != 0;
        onlineType = in.readString();
        enabled = in.readByte() != 0;
        downloadUrl = in.readString();
        fileName = in.readString();
        thumbUrl = in.readString();
    }

    public static final Creator<StickerItem> CREATOR = new Creator<StickerItem>() {
        @Override
        public StickerItem createFromParcel(Parcel in) {
            return new StickerItem(in);
        }

        @Override
        public StickerItem[] newArray(int size) {
            return new StickerItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeInt(status);
        dest.writeByte((byte) (locked ? 1 : 0));
        dest.writeString(onlineType);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeString(downloadUrl);
        dest.writeString(fileName);
        dest.writeString(thumbUrl);
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isLocked() {
        return locked;
    }

    public String getOnlineType() {
        return onlineType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Where a shop pack is downloaded from, and the zip's file name. */
    public void setDownload(String downloadUrl, String fileName, String thumbUrl) {
        this.downloadUrl = downloadUrl;
        this.fileName = fileName;
        this.thumbUrl = thumbUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }
}
