/*
 * Builds a square collage from gallery picks and saves it as a JPEG. onCreateView wires the
 * buttons and, on a first start with no photos, opens the picker at once. onActivityResult then
 * fills the photo list, and showCollage rebuilds the one collage bitmap, into which buildCollage
 * draws every photo downsampled by decode and cropped by centerCrop. The setters act only if
 * called before they are read: showCollageOptions in onCreateView, and mode and singleImage when
 * picking. The collage bitmap belongs to this fragment and is recycled on each rebuild and in
 * onDestroy.
 */
package com.fennolor.art.studio.collage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cas.flower.photo.frames.photo.editor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Collage maker: the user picks photos from the gallery, they are laid out side by side in a
 * square, and Save writes the collage where the editor saves its images.
 */
public class ImageEditorFragment extends Fragment {
    public static final int MODE_SINGLE = 0;
    public static final int MODE_COLLAGE = 1;
    /**
     * Marks the picker's result so that onActivityResult ignores other requests.
     */
    static final int REQUEST_PICK = 7101;
    /**
     * In a multi-pick, photos past the ninth are dropped in pick order.
     */
    static final int MAX_PHOTOS = 9;
    /** Side of the saved collage in pixels. */
    static final int COLLAGE_SIZE = 1200;
    /** Gap between the photos and around them in pixels. */
    static final int GAP = 12;

    /**
     * When true, cancelling the picker while no photos are held closes the screen.
     */
    private boolean fromCollage;
    private boolean singleImage;
    private boolean showCollageOptions;
    /**
     * Only MODE_COLLAGE, with singleImage false, allows several photos (see picksSeveral).
     */
    private int mode = MODE_SINGLE;
    /** true: rows and columns; false: one column. Switched by the layout option. */
    private boolean gridLayout = true;
    /**
     * Content URIs in pick order; every successful pick replaces the whole list, and buildCollage
     * reads it cell by cell.
     */
    private final List<Uri> photos = new ArrayList<>();
    /**
     * null while there are no photos; save then reopens the picker instead of writing a file.
     */
    private Bitmap collage;
    private ImageView preview;

    public void setFromCollage(boolean fromCollage) {
        this.fromCollage = fromCollage;
    }

    public void setSingleImage(boolean singleImage) {
        this.singleImage = singleImage;
    }

    public void setShowCollageOptions(boolean showCollageOptions) {
        this.showCollageOptions = showCollageOptions;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * The layout option button is hidden unless showCollageOptions was set, and each tap flips
     * between grid and single column and redraws at once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_image_editor, container, false);
        preview = root.findViewById(R.id.imv_collage_preview);
        root.findViewById(R.id.btn_collage_back).setOnClickListener(v -> handleBackPress());
        root.findViewById(R.id.btn_collage_pick).setOnClickListener(v -> pickPhotos());
        root.findViewById(R.id.btn_collage_save).setOnClickListener(v -> save());
        View layoutOption = root.findViewById(R.id.btn_collage_layout);
        layoutOption.setVisibility(showCollageOptions ? View.VISIBLE : View.GONE);
        layoutOption.setOnClickListener(v -> {
            gridLayout = !gridLayout;
            showCollage();
        });
        // The picker opens only on a first creation with nothing picked. A recreated view with
        // kept photos just redraws them.
        if (savedInstanceState == null && photos.isEmpty())
            pickPhotos();
        else
            showCollage();
        return root;
    }

    /** Several photos in collage mode, one otherwise. */
    private boolean picksSeveral() {
        return mode == MODE_COLLAGE && !singleImage;
    }

    private void pickPhotos() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Lets the gallery return several items at once, which arrive as ClipData.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, picksSeveral());
        try {
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.save_image_lib_no_gallery, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel, a missing intent or another request code all leave the current photos
        // unchanged.
        if (requestCode != REQUEST_PICK || resultCode != Activity.RESULT_OK || data == null) {
            // The collage button opened this screen for the picker only: no choice, no screen.
            if (requestCode == REQUEST_PICK && fromCollage && photos.isEmpty())
                handleBackPress();
            return;
        }
        // A single pick is capped at 1 even when the gallery returns several items.
        int limit = picksSeveral() ? MAX_PHOTOS : 1;
        photos.clear();
        ClipData clip = data.getClipData();
        // A multi-pick arrives as ClipData; a single pick may come only as getData.
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount() && photos.size() < limit; i++)
                photos.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            photos.add(data.getData());
        }
        showCollage();
    }

    private void showCollage() {
        // The old bitmap is released before it is replaced, so only one collage bitmap is held.
        if (collage != null)
            collage.recycle();
        collage = photos.isEmpty() ? null : buildCollage();
        if (preview != null)
            preview.setImageBitmap(collage);
    }

    /**
     * Cells in rows and columns (the smallest square grid that holds every photo, its last row
     * possibly shorter) or in one column; each photo is centre-cropped to fill its cell.
     */
    Bitmap buildCollage() {
        int count = photos.size();
        // Example with 5 photos in a grid: columns = ceil(sqrt 5) = 3 and rows = ceil(5/3) = 2. In
        // one column, rows equals the count.
        int columns = gridLayout ? (int) Math.ceil(Math.sqrt(count)) : 1;
        int rows = (int) Math.ceil(count / (double) columns);
        Bitmap result = Bitmap.createBitmap(COLLAGE_SIZE, COLLAGE_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        // With 2 rows, cellHeight = (1200 - 12) / 2 = 594, so cells end at 594 and 1188 and leave
        // a 12 px margin at the bottom.
        int cellHeight = (COLLAGE_SIZE - GAP) / rows;
        for (int i = 0; i < count; i++) {
            int row = i / columns;
            // A shorter last row spreads its photos across the full width. With 5 photos, row 1
            // holds 2, each 594 px wide instead of 396.
            int inRow = Math.min(columns, count - row * columns);
            int cellWidth = (COLLAGE_SIZE - GAP) / inRow;
            // Each cell starts GAP past its slot and ends at the slot edge, leaving gaps between
            // cells. Photo 0 of 5 gets (12,12)-(396,594); photo 4 gets (606,606)-(1188,1188).
            Rect cell = new Rect(GAP + (i % columns) * cellWidth, GAP + row * cellHeight,
                    (i % columns + 1) * cellWidth, (row + 1) * cellHeight);
            // Asks for the cell's longer side, so decode keeps the photo's shorter side at least
            // that long and the crop needs less upscaling.
            Bitmap photo = decode(photos.get(i), Math.max(cell.width(), cell.height()));
            // An unreadable photo is skipped and its cell stays white.
            if (photo == null)
                continue;
            canvas.drawBitmap(photo, centerCrop(photo, cell), cell, null);
            // Each decoded photo is freed right after drawing, so only one is held at a time.
            photo.recycle();
        }
        return result;
    }

    private static Rect centerCrop(Bitmap photo, Rect cell) {
        // Takes the larger cell-to-photo ratio so the cropped area fills the cell on both axes.
        // For a 1000x750 photo in a 384x582 cell, scale = 0.776 and the crop is (252,0)-(747,750).
        float scale = Math.max(cell.width() / (float) photo.getWidth(), cell.height() / (float) photo.getHeight());
        int width = Math.round(cell.width() / scale);
        int height = Math.round(cell.height() / scale);
        int left = (photo.getWidth() - width) / 2;
        int top = (photo.getHeight() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    private Bitmap decode(Uri uri, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size. The stream is consumed, so the second pass
        // opens a new one.
        options.inJustDecodeBounds = true;
        try (InputStream in = requireContext().getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | SecurityException e) {
            return null;
        }
        int sample = 1;
        // Doubles the sample while the halved short side still reaches size. For 4000x3000 and
        // size 396, sample becomes 4 and decodes 1000x750.
        while (Math.min(options.outWidth, options.outHeight) / (sample * 2) >= size)
            sample *= 2;
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = sample;
        try (InputStream in = requireContext().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, decodeOptions);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /** Writes the collage as a JPEG under external storage in the app's directory, like the editor. */
    private void save() {
        if (collage == null) {
            pickPhotos();
            return;
        }
        // The folder name comes from a string resource, and mkdirs does nothing if the folder
        // already exists.
        File dir = new File(Environment.getExternalStorageDirectory(), getString(R.string.directory));
        dir.mkdirs();
        // The timestamp names the file, so each save writes a new file.
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            collage.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Toast.makeText(getActivity(), R.string.collage_not_saved, Toast.LENGTH_SHORT).show();
            return;
        }
        // Tells the media scanner about the file so that gallery apps list the new image.
        MediaScannerConnection.scanFile(requireContext(), new String[]{file.getAbsolutePath()}, null, null);
        Toast.makeText(getActivity(), getString(R.string.collage_saved, getString(R.string.directory)),
                Toast.LENGTH_LONG).show();
        handleBackPress();
    }

    public boolean handleBackPress() {
        // Allowing state loss lets the removal go through even after the host's state was saved,
        // for example when it runs from onActivityResult.
        getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the collage's pixels once the fragment is gone; the field is cleared so the freed
        // bitmap cannot be used again.
        if (collage != null)
            collage.recycle();
        collage = null;
    }
}
