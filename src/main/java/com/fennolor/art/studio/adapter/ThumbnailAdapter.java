/*
 * Builds the pages of a view pager, one per sticker or frame pack in the given list. Each page is
 * inflated, filled from its StickerItem, added to the container and returned as its own key
 * object. Button presses go to an optional listener, which is looked up at click time, so it may
 * be set after pages exist.
 */
package com.fennolor.art.studio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.fennolor.art.studio.sticker.StickerItem;
import com.squareup.picasso.Picasso;

import java.util.List;

import cas.flower.photo.frames.photo.editor.R;

/**
 * One page per pack: its preview, name and download / use button. Each page carries the tag
 * "preview" + position.
 */
public class ThumbnailAdapter extends PagerAdapter {

    public interface OnThumbnailClickListener {
        void onItemClick(View v, StickerItem sticker, int position);

        void onCloseClick(View v);
    }

    private final Context context;
    private final List<StickerItem> stickers;
    private final boolean isFrame;
    private OnThumbnailClickListener listener;

    /**
     * isFrame only chooses the title prefix, the frame shop or the sticker shop string.
     */
    public ThumbnailAdapter(Context context, List<StickerItem> stickers, boolean isFrame) {
        this.context = context;
        this.stickers = stickers;
        this.isFrame = isFrame;
    }

    public void setOnThumbnailClickListener(OnThumbnailClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list gives an empty pager instead of failing.
        return stickers == null ? 0 : stickers.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This works because instantiateItem returns the page view itself as the key object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final StickerItem sticker = stickers.get(position);
        View page = LayoutInflater.from(context).inflate(R.layout.item_preview_thumbnail, container, false);
        // The tag lets a caller find a page by position, e.g. findViewWithTag("preview3") for
        // position 3.
        page.setTag("preview" + position);
        ((TextView) page.findViewById(R.id.txt_preview_name)).setText(
                context.getString(isFrame ? R.string.frame_shop : R.string.sticker_shop) + ": " + sticker.getName());
        Picasso.with(context).load(sticker.getThumbUrl()).into((ImageView) page.findViewById(R.id.imv_preview_thumb));
        TextView action = page.findViewById(R.id.txt_preview_download);
        // Status 1 shows the download string; any other status shows USE.
        action.setText(sticker.getStatus() == 1 ? context.getString(R.string.download) : "USE");
        action.setOnClickListener(v -> {
            // The position passed is the one captured when this page was made.
            if (listener != null) listener.onItemClick(v, sticker, position);
        });
        page.findViewById(R.id.imv_preview_close).setOnClickListener(v -> {
            if (listener != null) listener.onCloseClick(v);
        });
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
