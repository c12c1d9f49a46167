/*
 * Finds tags with a single left-to-right scan, wraps each one in a clickable span that paints it
 * in the given colour, and rebuilds those spans in afterTextChanged whenever the handled view's
 * text changes. getAllHashTags returns an empty list until handle has been called. A '#' with no
 * letter, digit or '_' after it is not a tag, and each scan resumes at the end of the previous
 * tag.
 */
package com.volokh.danylo.hash_tag_helper;

import android.text.Editable;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for HashTagHelper (com.volokh.danylo:hashtag-helper, not served by Maven): colours
 * every #tag in a TextView, reports a tapped tag (without the '#') and lists all tags of the
 * current text. A tag is '#' followed by letters, digits or '_'.
 */
public final class HashTagHelper {

    public interface OnHashTagClickListener {
        void onHashTagClicked(String hashTag);
    }

    public static final class Creator {
        private Creator() {
        }

        public static HashTagHelper create(int color, OnHashTagClickListener listener) {
            return new HashTagHelper(color, listener);
        }
    }

    private final int color;
    private final OnHashTagClickListener listener;
    private TextView textView;

    private HashTagHelper(int color, OnHashTagClickListener listener) {
        this.color = color;
        this.listener = listener;
    }

    /** Colours the tags of the view's text now and again after every change of it. */
    public void handle(TextView view) {
        textView = view;
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                colorize(s);
            }
        });
        if (listener != null) view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(view.getText());
    }

    /** The tags of the handled view's text, without '#', in order of appearance. */
    public List<String> getAllHashTags() {
        List<String> tags = new ArrayList<>();
        if (textView == null) return tags;
        CharSequence text = textView.getText();
        for (int[] range : findTags(text)) {
            tags.add(text.subSequence(range[0] + 1, range[1]).toString());
        }
        return tags;
    }

    private void colorize(Spannable text) {
        for (TagSpan span : text.getSpans(0, text.length(), TagSpan.class)) {
            text.removeSpan(span);
        }
        for (int[] range : findTags(text)) {
            String tag = text.subSequence(range[0] + 1, range[1]).toString();
            text.setSpan(new TagSpan(tag), range[0], range[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private static List<int[]> findTags(CharSequence text) {
        List<int[]> ranges = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            if (text.charAt(i) == '#') {
                int end = i + 1;
                while (end < text.length()
                        && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_')) {
                    end++;
                }
                if (end > i + 1) ranges.add(new int[]{i, end});
                i = end;
            } else {
                i++;
            }
        }
        return ranges;
    }

    private final class TagSpan extends ClickableSpan {
        private final String tag;

        TagSpan(String tag) {
            this.tag = tag;
        }

        @Override
        public void onClick(View widget) {
            if (listener != null) listener.onHashTagClicked(tag);
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setColor(color);
        }
    }
}
