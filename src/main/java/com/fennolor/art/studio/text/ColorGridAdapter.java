/*
 * Supplies a color palette to a GridView as square swatch cells. The constructor fills one list
 * with the caller's default color at position 0, then six 16-step ramps around the hue circle and
 * a ramp of grays. getView paints each entry as a cell background, except position 0, which shows
 * a "none" icon instead of its color.
 */
package com.fennolor.art.studio.text;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import cas.flower.photo.frames.photo.editor.R;

import java.util.ArrayList;
import java.util.List;

public class ColorGridAdapter extends BaseAdapter {

    private Context context;
    /**
     * Ends up with 121 entries: the default, six ramps of 16 and 24 grays. The rising ramps stop
     * at 240 and the falling ones at 15, because the step of 0x10 never lands on 0xFF or 0.
     */
    private List<Integer> colors = new ArrayList<>();
    int columnWidth;

    public ColorGridAdapter(Context context, int defaultColor) {
        this.context = context;
        colors.add(defaultColor);

        columnWidth = (int) context.getResources().getDimension(R.dimen.colorGridColumnWidth);

        for (int i = 0; i <= 0xFF; i += 0x10) {
            colors.add(Color.rgb(0xff, i, 0x00)); // 0
        }

        for (int i = 0xFF; i >= 0; i -= 0x10) {
            colors.add(Color.rgb(i, 0xff, 0x00)); // 1
        }

        for (int i = 0; i <= 0xFF; i += 0x10) {
            colors.add(Color.rgb(0x00, 0xff, i)); // 2
        }

        for (int i = 0xFF; i >= 0; i -= 0x10) {
            colors.add(Color.rgb(0x00, i, 0xff)); // 3
        }

        for (int i = 0; i <= 0xFF; i += 0x10) {
            colors.add(Color.rgb(i, 0x00, 0xff)); // 4
        }

        for (int i = 0xFF; i >= 0; i -= 0x10) {
            colors.add(Color.rgb(0xff, 0x00, i)); // 5
        }

        // 255 minus 11k stays non-negative up to k = 23, so the gray ramp has 24 steps, ending at
        // 2.
        for (int i = 0xFF; i >= 0; i -= 0xB) {
            colors.add(Color.rgb(i, i, i)); // 6
        }
    }

    @Override
    public Integer getItem(int i) {
        return colors.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every position reports id 0, so callers read the color through getItem or
        // getItemAtPosition rather than by id.
        return 0;
    }

    @Override
    public int getCount() {
        return colors.size();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ImageView imageView;

        // Recycled cells already carry the columnWidth square layout params, so only newly created
        // ImageViews are given them.
        if (view == null) {
            imageView = new ImageView(context);
            // Set size
            imageView.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth));
        } else {
            imageView = (ImageView) view;
        }

        // Set color to background
        if (i == 0) {
            // Position 0 never shows its stored default color: it gets the color_none icon over a
            // transparent background. Other cells clear the image and paint their color behind it.
            imageView.setImageResource(R.drawable.color_none);
            imageView.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
        } else {
            imageView.setImageResource(R.color.transparent);
            imageView.setBackgroundColor(colors.get(i));
        }

        // Set id
        imageView.setId(i);

        return imageView;
    }
}
