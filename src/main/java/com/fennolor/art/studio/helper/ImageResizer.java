package com.fennolor.art.studio.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shrinks an image file in place.
 */
public class ImageResizer {

    /**
     * Scales the image in file down so its longer side is at most maxSize and writes it back as a
     * JPEG; a smaller image is left as it is. Returns the file, or null when it is no image or
     * cannot be written.
     */
    public static File resize(File file, int maxSize) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            return null;
        if (longer <= maxSize)
            return file;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (longer / (options.inSampleSize * 2) >= maxSize)
            options.inSampleSize *= 2;
        Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (decoded == null)
            return null;
        float scale = (float) maxSize / Math.max(decoded.getWidth(), decoded.getHeight());
        Bitmap scaled = scale < 1f ? Bitmap.createScaledBitmap(decoded,
                Math.max(1, Math.round(decoded.getWidth() * scale)),
                Math.max(1, Math.round(decoded.getHeight() * scale)), true) : decoded;
        try (FileOutputStream out = new FileOutputStream(file)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return null;
        } finally {
            if (scaled != decoded)
                scaled.recycle();
            decoded.recycle();
        }
        return file;
    }
}
