package com.fennolor.art.studio.navigation.picker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import cas.flower.photo.frames.photo.editor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes the image a gallery app returned, copies it into a file of the app's own and reports the
 * file's path. The caller starts the gallery and hands the result to handleResult.
 */
public class ImagePicker {
    private final Activity activity;
    private DownloadListener listener;
    /** Path of the last copied image. */
    public String imagePath;

    public ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public void setDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }

    /** Copies the picked image (data.getData()) and tells the listener; a failed copy shows a toast. */
    public void handleResult(Intent data) {
        Uri uri = data == null ? null : data.getData();
        File file = uri == null ? null : copyToFile(uri);
        if (file == null) {
            Toast.makeText(activity, R.string.image_not_readable, Toast.LENGTH_SHORT).show();
            return;
        }
        imagePath = file.getAbsolutePath();
        if (listener != null)
            listener.onDownloaded();
    }

    private File copyToFile(Uri uri) {
        File dir = new File(activity.getFilesDir(), "picked");
        dir.mkdirs();
        File file = new File(dir, "image_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null)
                return null;
            byte[] buffer = new byte[16 * 1024];
            int count;
            long total = 0;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                total += count;
            }
            if (total > 0)
                return file;
        } catch (IOException | SecurityException e) {
            // reported by the caller
        }
        file.delete();
        return null;
    }

    public interface DownloadListener {
        void onDownloaded();
    }
}
