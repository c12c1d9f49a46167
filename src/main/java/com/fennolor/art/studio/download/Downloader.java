/*
 * Fetches a pack's zip over HTTP into the app's cache directory, then flattens its files into the
 * pack folder and reports the outcome to the listener. The listener gets onStart first. After that
 * it gets exactly one of two calls: onComplete with the written paths, or onFailed after a toast.
 * A network failure, an unzip IOException and a zip with no file entries all end in onFailed. The
 * downloaded zip is deleted only once unpacking has succeeded.
 */
package com.fennolor.art.studio.download;

import android.content.Context;
import android.widget.Toast;

import com.fennolor.art.studio.network.DownloadHelper;
import com.fennolor.art.studio.util.AppUtils;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import cas.flower.photo.frames.photo.editor.R;
import cz.msebera.android.httpclient.Header;

/**
 * Downloads a pack's zip from the app's server and unpacks it into the app's files, in the
 * pack's folder (/s/name for stickers, /f/name for frames). The listener runs on the caller's
 * thread.
 */
public class Downloader {

    public interface DownloadListener {
        void onStart();

        void onFailed();

        void onComplete(List<String> files);
    }

    private final Context context;

    public Downloader(Context context) {
        this.context = context;
    }

    public void download(final Context context, String url, String fileName, String name, final String displayName,
                         final DownloadListener listener, boolean isFrame) {
        // The folder is only computed here. unzip creates it, so nothing is made on disk unless
        // the download succeeds.
        final File folder = AppUtils.getPackFile(context, (isFrame ? "/f/" : "/s/") + name, "", false);
        final File zip = new File(context.getCacheDir(), fileName);
        // This runs synchronously, before the request is handed to DownloadHelper, so the caller
        // sees onStart before any result.
        listener.onStart();
        DownloadHelper.download(context, url, null, new FileAsyncHttpResponseHandler(zip) {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                failed(context, displayName, listener);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                try {
                    List<String> files = unzip(file, folder);
                    // The zip is removed only after every entry has been written. If unzip throws,
                    // this line is skipped.
                    file.delete();
                    listener.onComplete(files);
                } catch (IOException e) {
                    // An unzip error goes through the same toast and onFailed path as a network
                    // failure, so the caller never gets onComplete with a partial list.
                    failed(context, displayName, listener);
                }
            }
        });
    }

    private static void failed(Context context, String displayName, DownloadListener listener) {
        Toast.makeText(context, context.getString(R.string.pack_download_failed, displayName), Toast.LENGTH_SHORT).show();
        listener.onFailed();
    }

    /** Unpacks the zip's files (without their folders) into folder; returns their paths. */
    private static List<String> unzip(File zip, File folder) throws IOException {
        List<String> files = new ArrayList<>();
        // The folder is created before any entry is opened. If it cannot be made, the
        // FileOutputStream below throws FileNotFoundException, which is an IOException.
        folder.mkdirs();
        try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zip))) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                // Directory entries produce no file and add nothing to the returned list.
                if (entry.isDirectory()) continue;
                // Only the last name segment of the entry is kept, so "pack/inner/a.png" lands at
                // folder/a.png. Two entries with the same base name overwrite each other, and that
                // path is then listed twice.
                File out = new File(folder, new File(entry.getName()).getName());
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) os.write(buffer, 0, n);
                }
                files.add(out.getAbsolutePath());
            }
        }
        // A zip holding nothing but directories, or nothing at all, counts as a failure. The
        // caller then sees onFailed instead of an empty onComplete.
        if (files.isEmpty()) throw new IOException("empty pack");
        return files;
    }
}
