/*
 * Feeds a ViewPager from a list of saved images. Each page is inflated, given a downsampled bitmap
 * and tagged with its ImageItem. Share and delete taps look up the page's current index from that
 * tag at tap time. After the caller removes an item and refreshes, the remaining pages therefore
 * still report their true positions.
 */
package com.fennolor.art.studio.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import cas.flower.photo.frames.photo.editor.R;

import com.fennolor.art.studio.collection.ImageItem;

import java.util.ArrayList;

/**
 * Pages of saved images, each with a share and a delete button that report to the ItemListener.
 */
public class ImagePagerAdapter extends PagerAdapter {
    /** Longest side an image is decoded to for its page. */
    private static final int PAGE_IMAGE_SIZE = 1280;
    private final Context context;
    private final ArrayList<ImageItem> images;
    private ItemListener itemListener;

    public ImagePagerAdapter(Context context, ArrayList<ImageItem> images) {
        this.context = context;
        // The caller's list is kept as is, not copied, so removing from it and refreshing shrinks
        // the pager. A null list gives an empty pager.
        this.images = images == null ? new ArrayList<>() : images;
    }

    public void setItemListener(ItemListener listener) {
        this.itemListener = listener;
    }

    public ImageItem getImage(int position) {
        return position >= 0 && position < images.size() ? images.get(position) : null;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.item_image_pager, container, false);
        ImageView imageView = page.findViewById(R.id.imv_image_pager);
        imageView.setImageBitmap(decode(images.get(position).getPath()));
        page.findViewById(R.id.imb_image_pager_share).setOnClickListener(v -> {
            if (itemListener != null)
                itemListener.onShareClick(v, images.indexOf(page.getTag()));
        });
        page.findViewById(R.id.imb_image_pager_delete).setOnClickListener(v -> {
            if (itemListener != null)
                itemListener.onDeleteClick(v, images.indexOf(page.getTag()));
        });
        // The tag is the item itself; indexOf finds it by equals and gives -1 once the item is
        // gone from the list.
        page.setTag(images.get(position));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /** Pages are rebuilt after a change, so a removed image's page goes away. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Reads the bounds first, then doubles the sample size while halving once more still leaves
     * the longest side at or above PAGE_IMAGE_SIZE. For 5000 x 3000: 5000/2 = 2500 passes, so
     * sample becomes 2; 5000/4 = 1250 fails, so it stops at 2 and decodes 2500 x 1500. Images
     * under 2560 px on their longest side, or with unreadable bounds, decode at full size.
     */
    static android.graphics.Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= PAGE_IMAGE_SIZE)
            sample *= 2;
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    public interface ItemListener {
        void onDeleteClick(View v, int position);

        void onShareClick(View v, int position);
    }
}
