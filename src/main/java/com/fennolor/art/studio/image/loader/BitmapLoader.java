/*
 * Decodes images from assets or from file paths and returns them no larger than a requested size.
 * All three public loaders pass the decoded bitmap through fitToSize, which shrinks the longer
 * side to maxSize. loadFromPath first reads only the image bounds to pick a power-of-two sample
 * size, so a large photo is never decoded at full size, and then rotates the result. Each bitmap
 * that is replaced by a scaled or rotated copy is recycled, so only the returned bitmap stays
 * usable.
 */
package com.fennolor.art.studio.image.loader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes photos and sticker images. A maxSize of 0 or less keeps the decoded size; otherwise the
 * longer side is brought down to maxSize. Every loader returns null when the image can't be read.
 */
public class BitmapLoader {

    public static Bitmap loadFromAsset(Resources resources, String assetPath, int maxSize) {
        // If the asset cannot be opened this returns null; a stream that does not decode gives
        // null, which fitToSize passes through.
        try (InputStream in = resources.getAssets().open(assetPath)) {
            return fitToSize(BitmapFactory.decodeStream(in), maxSize);
        } catch (IOException e) {
            return null;
        }
    }

    public static Bitmap loadFromFile(String path, int maxSize) {
        if (path == null) {
            return null;
        }
        // Decodes at full size before scaling, with no sampling.
        return fitToSize(decodeFile(path, null), maxSize);
    }

    /**
     * The photo is read at a power-of-two sample size near maxSize, then scaled to it, then turned
     * by orientation degrees (as AppUtils.getImageOrientation gives them).
     */
    public static Bitmap loadFromPath(String path, int maxSize, int orientation) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This pass reads only the width and height into bounds, without loading any pixels.
        bounds.inJustDecodeBounds = true;
        decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        if (maxSize > 0) {
            int longer = Math.max(bounds.outWidth, bounds.outHeight);
            // Doubles the sample while the halved side still reaches maxSize. Example: longer side
            // 3000 and maxSize 1000 gives 1500, so the sample is 2; 750 stops the loop. The 1500
            // result is then scaled to 1000 by fitToSize.
            while (longer / (options.inSampleSize * 2) >= maxSize) {
                options.inSampleSize *= 2;
            }
        }
        Bitmap bitmap = fitToSize(decodeFile(path, options), maxSize);
        // Any multiple of 360, including 0, skips rotation. Because of Java's remainder, -90 is
        // still rotated.
        if (bitmap == null || orientation % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can return the same bitmap, so the source is recycled only when a new one
        // was made.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    private static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        try (InputStream in = new FileInputStream(path)) {
            // With inJustDecodeBounds set, this returns null but fills in the bounds.
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    private static Bitmap fitToSize(Bitmap bitmap, int maxSize) {
        if (bitmap == null || maxSize <= 0) {
            return bitmap;
        }
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= maxSize) {
            return bitmap;
        }
        // Example: a 1500x900 bitmap with maxSize 1000 has scale 0.667 and becomes 1000x600.
        // Math.max keeps each side at least 1.
        float scale = maxSize / (float) longer;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
