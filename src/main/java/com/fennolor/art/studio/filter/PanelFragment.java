/*
 * Shows the app's saved images as a three-column grid and opens a full-screen preview of them.
 * onCreateView wires the grid to GridAdapter, which reads the shared images list, and then calls
 * loadImages. loadImages fills that list from the app's external-storage directory, newest file
 * first, and shows or hides the empty message. A tapped cell hands the list and the tapped index
 * to a FullscreenPreviewFragment, added under PREVIEW_TAG, whose close listener reads the
 * directory again. handleBackPress finds the preview by that tag so it can close the preview
 * before removing this panel.
 */
package com.fennolor.art.studio.filter;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cas.flower.photo.frames.photo.editor.R;

import com.fennolor.art.studio.collection.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The collection: a grid of the images the app saved, newest first. A tap opens them full screen
 * in a FullscreenPreviewFragment; back closes that first, then this panel.
 */
public class PanelFragment extends Fragment {
    /**
     * Tag under which openPreview adds the preview and by which handleBackPress finds it again.
     */
    public static final String PREVIEW_TAG = "collection_preview";
    private static final int COLUMNS = 3;
    /**
     * loadImages clears and refills this same list object, which GridAdapter reads directly for
     * its count and rows.
     */
    private final ArrayList<ImageItem> images = new ArrayList<>();
    private RecyclerView grid;
    private View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_collection_panel, container, false);
        root.findViewById(R.id.btn_collection_back).setOnClickListener(v -> handleBackPress());
        emptyView = root.findViewById(R.id.txt_collection_empty);
        grid = root.findViewById(R.id.rcv_collection_grid);
        grid.setLayoutManager(new GridLayoutManager(getActivity(), COLUMNS));
        grid.setAdapter(new GridAdapter());
        // Must come after setAdapter, because loadImages calls notifyDataSetChanged on the grid's
        // adapter.
        loadImages();
        return root;
    }

    /** Images (.jpg, .jpeg, .png) in the app's directory under external storage. */
    void loadImages() {
        images.clear();
        // The folder name comes from the directory string resource, under the root of external
        // storage.
        File dir = new File(Environment.getExternalStorageDirectory(), getString(R.string.directory));
        // Case-insensitive match on the name's ending, so a.JPG, b.jpeg and c.png pass but d.gif
        // does not; listFiles returns null when the folder is missing or unreadable, and the list
        // then stays empty.
        File[] files = dir.listFiles((d, name) -> name.matches("(?i).*\\.(jpe?g|png)$"));
        if (files != null) {
            // Compares b to a for newest first: a file modified at 2000 ms comes before one
            // modified at 1000 ms.
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File file : files)
                images.add(new ImageItem(file.getAbsolutePath()));
        }
        // The empty message shows only when no matching file was found.
        emptyView.setVisibility(images.isEmpty() ? View.VISIBLE : View.GONE);
        grid.getAdapter().notifyDataSetChanged();
    }

    private void openPreview(int position) {
        FullscreenPreviewFragment preview = FullscreenPreviewFragment.newInstance();
        preview.setImages(images);
        preview.setStartPosition(position);
        // When the preview closes, the grid is read again from disk rather than kept as it was.
        preview.setCloseListener(this::loadImages);
        requireActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.fml_collection_preview, preview, PREVIEW_TAG).commitAllowingStateLoss();
    }

    /**
     * Always consumes the press: it closes a visible preview first and otherwise removes this
     * panel through the activity's fragment manager.
     */
    public boolean handleBackPress() {
        FragmentActivity activity = requireActivity();
        Fragment preview = activity.getSupportFragmentManager().findFragmentByTag(PREVIEW_TAG);
        // isVisible skips a preview that is still registered under the tag but not shown.
        if (preview != null && preview.isVisible()) {
            ((FullscreenPreviewFragment) preview).close();
            return true;
        }
        activity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        return true;
    }

    private class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_collection_image, parent, false);
            return new RecyclerView.ViewHolder(item) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ImageView image = holder.itemView.findViewById(R.id.imv_collection_item);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at a quarter of the width and height, so a 4000x3000 photo becomes 1000x750,
            // a sixteenth of the pixels, which is enough for a grid cell.
            options.inSampleSize = 4;
            image.setImageBitmap(BitmapFactory.decodeFile(images.get(position).getPath(), options));
            // The position is read when the click happens rather than at bind time, so the index
            // matches the row's current place.
            holder.itemView.setOnClickListener(v -> openPreview(holder.getAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return images.size();
        }
    }
}
