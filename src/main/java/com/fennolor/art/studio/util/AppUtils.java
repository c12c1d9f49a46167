package com.fennolor.art.studio.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import java.io.File;

import cas.flower.photo.frames.photo.editor.R;

public class AppUtils {

    /**
     * Gives the seek bar's track and thumb the app's accent colour.
     */
    public static void setupSeekBar(Activity activity, SeekBar seekBar) {
        ColorStateList tint = ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.red_main));
        seekBar.setProgressTintList(tint);
        seekBar.setThumbTintList(tint);
    }

    /**
     * The file of a downloaded pack: relativePath plus suffix under the app's files folder, or
     * under its external files folder when external is set.
     */
    public static File getAssetUri(Context context, String relativePath, String suffix, boolean external) {
        File base = external ? context.getExternalFilesDir(null) : context.getFilesDir();
        return new File(base, relativePath + suffix);
    }

    /**
     * Marks a downloaded pack as just used, so lists ordered by use put it first. Returns false
     * when the pack is not on disk.
     */
    public static boolean openAsset(File asset) {
        return asset.exists() && asset.setLastModified(System.currentTimeMillis());
    }
}
