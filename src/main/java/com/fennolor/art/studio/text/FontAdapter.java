/*
 * Adapts a list of font names into rows that each preview one typeface. The constructor loads
 * every name through FontLoader and keeps only the ones that load. getCount and getView work from
 * that typeface list, not from ArrayAdapter's own item list, which nothing here fills.
 */
package com.fennolor.art.studio.text;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cas.flower.photo.frames.photo.editor.R;

import java.util.ArrayList;

public class FontAdapter extends ArrayAdapter<ClipData.Item> {
    ArrayList<Typeface> typefaces = new ArrayList<>();

    public FontAdapter(Context context, int textViewResourceId, String[] fonts) {
        super(context, textViewResourceId);

        for (String fontName : fonts) {
            Typeface typeface = FontLoader.load(context, fontName);
            if (typeface != null)
                typefaces.add(typeface);
        }
    }

    /**
     * The count follows the loaded typefaces, so a name whose typeface came back null produces no
     * row.
     */
    public int getCount() {
        return typefaces.size();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row is reused as it is; only its TextView's typeface is replaced below.
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.item_row_text_sticker, parent, false);
        }
        TextView textView = v.findViewById(R.id.item_text);
        textView.setTypeface(typefaces.get(position));
        return v;
    }
}
