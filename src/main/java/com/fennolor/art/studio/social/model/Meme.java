package com.fennolor.art.studio.social.model;

import android.content.Context;

import com.fennolor.art.studio.network.ServerConfig;

import java.io.File;

/**
 * A meme picture (opened in the editor as it is) or a troll face (put as a sticker on a picked
 * photo), served by the app's server and stored in the app's files once downloaded.
 */
public class Meme {

    private String file;
    private String category;
    private boolean meme;
    /** 0 not downloaded, 1 downloading, 2 stored. */
    private transient int downloadType;

    public String getFileName() {
        return file;
    }

    public String getCategory() {
        return category;
    }

    public boolean isMeme() {
        return meme;
    }

    public int getDownloadType() {
        return downloadType;
    }

    public void setDownloadType(int downloadType) {
        this.downloadType = downloadType;
    }

    private static String folder(boolean isMeme) {
        return isMeme ? "memes/" : "trolls/";
    }

    public String getUrl(Context context, boolean isMeme) {
        return ServerConfig.resolve(folder(isMeme) + file);
    }

    public File getStorageFile(Context context) {
        return new File(context.getFilesDir(), folder(meme) + file);
    }
}
