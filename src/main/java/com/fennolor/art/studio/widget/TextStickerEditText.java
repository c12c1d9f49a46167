/*
 * An AppCompatEditText with no behaviour of its own. Its two constructors pass straight to the
 * superclass for creation from code and from inflated layouts.
 */
package com.fennolor.art.studio.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The text field of the text editor.
 */
public class TextStickerEditText extends AppCompatEditText {

    public TextStickerEditText(Context context) {
        super(context);
    }

    public TextStickerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
