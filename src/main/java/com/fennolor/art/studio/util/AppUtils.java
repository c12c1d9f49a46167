package com.fennolor.art.studio.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.FragmentActivity;

import cas.flower.photo.frames.photo.editor.R;

import com.fennolor.art.studio.fragment.CreatePostFragment;
import com.fennolor.art.studio.fragment.SocialRegisterFragment;
import com.fennolor.art.studio.model.PackInfo;
import com.fennolor.art.studio.network.ServerConfig;
import com.fennolor.art.studio.sticker.StickerItem;
import com.fennolor.art.studio.social.ui.UserPrefs;
import com.fennolor.art.studio.timeformat.AppSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Small helpers shared by the screens: network state, files and their URIs, image limits,
 * keyboard, sizes and store links.
 */
public class AppUtils {
    /** Authority of the FileProvider declared in the manifest. */
    public static final String FILE_PROVIDER = "cas.flower.photo.frames.photo.editor.provider";
    /** Largest GIF a post may upload. */
    private static final long MAX_GIF_BYTES = 5L * 1024 * 1024;

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The longest image side the editor may load: a bitmap of that side squared (ARGB, 4 bytes a
     * pixel) for each of imageCount images takes at most an eighth of the heap, capped at maxSize.
     */
    public static int getMaxImageSize(Context context, int imageCount, float maxSize) {
        long budget = Runtime.getRuntime().maxMemory() / 8 / Math.max(1, imageCount);
        int side = (int) Math.sqrt(budget / 4.0);
        return (int) Math.min(side, maxSize);
    }

    /** Counts one more edit each time the editor applies a frame. */
    public static void onFrameApplied(Context context) {
        UserPrefs.setEditCount(context, UserPrefs.getEditCount(context) + 1);
    }

    public static int getMaxImageSize(Context context, int sizeLimit) {
        return getMaxImageSize(context, 1, sizeLimit);
    }

    /** Rotation in degrees (0, 90, 180 or 270) that the image's EXIF orientation asks for. */
    public static int getImageOrientation(String path) throws IOException {
        if (path == null)
            throw new IOException("no path");
        int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * A file named name + suffix in folder under the app's external files directory (its files
     * directory when external storage is missing). The folder is created; the file is not.
     */
    public static File createImageFile(String name, Context context, String folder, String suffix) {
        File root = context.getExternalFilesDir(null);
        if (root == null)
            root = context.getFilesDir();
        File dir = new File(root, folder);
        dir.mkdirs();
        return new File(dir, name + suffix);
    }

    /**
     * A file:// URI when asFileUri is set or before Android 7, otherwise a content:// URI of the
     * app's FileProvider that other apps may be granted.
     */
    public static Uri getFileUri(Context context, File file, boolean asFileUri) {
        if (asFileUri || Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return Uri.fromFile(file);
        return FileProvider.getUriForFile(context, FILE_PROVIDER, file);
    }

    /**
     * Before the editor opens the newest picked image: the earlier copies ImagePicker made are
     * deleted, so picked images do not pile up.
     */
    public static void prepareEditor(Activity activity) {
        File[] picked = new File(activity.getFilesDir(), "picked").listFiles();
        if (picked == null || picked.length < 2)
            return;
        File newest = picked[0];
        for (File file : picked)
            if (file.lastModified() > newest.lastModified()
                    || (file.lastModified() == newest.lastModified() && file.getName().compareTo(newest.getName()) > 0))
                newest = file;
        for (File file : picked)
            if (file != newest)
                file.delete();
    }

    /** Sets the title to the app's name. */
    public static void setupTitle(Activity activity, TextView title) {
        if (title != null)
            title.setText(R.string.app_name);
    }

    /** Opens the app's store page: the store app when there is one, else the web page. */
    public static void openRatePage(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static boolean isAppInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null)
            return;
        View view = activity.getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && manager != null)
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Height of the system navigation bar, 0 when the system names none. */
    public static int getNavigationBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    /** Colours a seek bar's track and thumb in the app's main colour. */
    public static void tintSeekBar(Context context, SeekBar seekBar) {
        int color = ContextCompat.getColor(context, R.color.color_main);
        if (seekBar.getProgressDrawable() != null)
            seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        if (seekBar.getThumb() != null)
            seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * A post needs an existing, non-empty image file; a GIF is uploaded whole, so it may not be
     * larger than MAX_GIF_BYTES. Tells the user why when it refuses.
     */
    public static boolean checkPostFile(File file, Activity activity, boolean isGif) {
        if (file == null || !file.exists() || file.length() == 0) {
            Toast.makeText(activity, R.string.image_not_readable, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (isGif && file.length() > MAX_GIF_BYTES) {
            Toast.makeText(activity, R.string.image_too_large, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /** A picked image must be there and readable; tells the user when it is not. */
    public static boolean checkImageUri(Uri uri, Activity activity) {
        if (uri != null) {
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                if (in != null && in.read() != -1)
                    return true;
            } catch (IOException | SecurityException e) {
                // reported below
            }
        }
        Toast.makeText(activity, R.string.image_not_readable, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * The file of a downloaded pack: relativePath plus suffix under the app's files folder, or
     * under its external files folder when external is set.
     */
    public static File getPackFile(Context context, String relativePath, String suffix, boolean external) {
        File base = external ? context.getExternalFilesDir(null) : context.getFilesDir();
        return new File(base, relativePath + suffix);
    }

    /**
     * Marks a downloaded pack as just used, so lists ordered by use put it first. Returns false
     * when the pack is not on disk.
     */
    public static boolean markPackUsed(File asset) {
        return asset.exists() && asset.setLastModified(System.currentTimeMillis());
    }

    /**
     * Opens the create-post screen for the image in containerId. Without a signed-in user the
     * sign-in screen opens first in registerContainerId, and the post screen after a sign-in.
     * The tags are the ones AppNavigator finds these screens by.
     */
    public static void openCreatePost(final FragmentActivity activity, final String imagePath, final int containerId,
                                      int registerContainerId, final String message, final String logEvent,
                                      final CreatePostFragment.OnPostSavedListener listener) {
        if (AppSession.currentUser == null) {
            SocialRegisterFragment register = new SocialRegisterFragment();
            register.setLoginCallback(new SocialRegisterFragment.LoginCallback() {
                @Override
                public void onSuccess() {
                    openCreatePost(activity, imagePath, containerId, containerId, message, logEvent, listener);
                }

                @Override
                public void onFailure() {
                }
            });
            activity.getSupportFragmentManager().beginTransaction()
                    .add(registerContainerId, register, "register_fragment").commit();
            return;
        }
        CreatePostFragment fragment = CreatePostFragment.newInstance(imagePath, logEvent, message);
        fragment.setPostListener(listener);
        activity.getSupportFragmentManager().beginTransaction()
                .add(containerId, fragment, "create_post_fragment").commit();
    }

    /**
     * The shop items of catalog packs: type and status 1 for a pack still to download, 2 for one
     * already in the app's files (the folder /s/name or /f/name of getPackFile).
     */
    public static List<StickerItem> toPackItems(List<PackInfo> packs) {
        List<StickerItem> items = new ArrayList<>();
        for (PackInfo pack : packs) {
            File folder = new File(AppData.filesDir, (pack.isFrame() ? "/f/" : "/s/") + pack.getName());
            int type = folder.isDirectory() ? 2 : 1;
            StickerItem item = new StickerItem(pack.getName(), type, pack.isLocked(),
                    pack.isFrame() ? "frame" : "sticker", true);
            item.setStatus(type);
            item.setDownload(ServerConfig.resolve(pack.getFile()), pack.getName() + ".zip",
                    ServerConfig.resolve(pack.getThumb()));
            items.add(item);
        }
        return items;
    }
}
