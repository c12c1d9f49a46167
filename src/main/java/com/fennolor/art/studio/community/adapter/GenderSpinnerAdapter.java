package com.fennolor.art.studio.community.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cas.flower.photo.frames.photo.editor.R;

import java.util.List;

/**
 * The gender choices. The last entry is the "not given" placeholder: it is shown greyed and is not
 * offered in the drop-down.
 */
public class GenderSpinnerAdapter extends ArrayAdapter<String> {

    public GenderSpinnerAdapter(Context context, int resource, List<String> items) {
        super(context, resource, items);
    }

    /** The drop-down leaves out the placeholder. */
    @Override
    public int getCount() {
        return Math.max(0, super.getCount() - 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (view instanceof TextView) {
            boolean placeholder = position == super.getCount() - 1;
            ((TextView) view).setTextColor(ContextCompat.getColor(getContext(),
                    placeholder ? R.color.social_text_secondary : R.color.social_text));
        }
        return view;
    }
}
