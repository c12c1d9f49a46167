/*
 * Holds one text's state, with its paint marked transient. writeObject and readObject add the
 * paint's colour, text size and alignment after the default fields, in the same order. The
 * background keeps its colour and its opacity apart and combines them only when read.
 */
package com.fennolor.art.studio.text;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * One text on the canvas: its words, place, paint (size, colour with opacity, alignment, font)
 * and background colour with its own opacity. A background colour with alpha 0 means none.
 */
public class TextItemData extends DecorateData {

    /**
     * Its alpha is 0, so a new text has no background.
     */
    public static final int DEFAULT_BACKGROUND_COLOR = Color.TRANSPARENT;

    public transient Paint paint;
    public String text = "Preview Text";
    public float x;
    public float y;

    private int backgroundColor = DEFAULT_BACKGROUND_COLOR;
    /**
     * Applies only while the background colour's own alpha is nonzero.
     */
    private int backgroundAlpha = 255;
    private String fontName;

    public TextItemData() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
    }

    public TextItemData(float textSize) {
        this();
        paint.setTextSize(textSize);
    }

    /**
     * Takes the colour's red, green and blue and keeps the current opacity; returns the result.
     */
    public int toTextColor(int color) {
        // Opacity lives in the colour's alpha, so it is saved and put back after setColor. For
        // example, alpha 128 with opaque red gives 0x80FF0000.
        int alpha = paint.getAlpha();
        paint.setColor(color);
        paint.setAlpha(alpha);
        return paint.getColor();
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setBackgroundAlpha(int alpha) {
        backgroundAlpha = alpha;
    }

    public int getBackgroundAlpha() {
        return backgroundAlpha;
    }

    public int getBackgroundColor() {
        if (Color.alpha(backgroundColor) == 0) {
            return Color.TRANSPARENT;
        }
        // The stored alpha replaces the colour's own. Colour 0xFF112233 with alpha 128 gives
        // 0x80112233.
        return (backgroundAlpha << 24) | (backgroundColor & 0x00FFFFFF);
    }

    public void setFont(String fontName, Context context) {
        this.fontName = fontName;
        Typeface typeface = FontLoader.load(context, fontName);
        // The name is kept even when the font can't be loaded; the paint then keeps its previous
        // typeface.
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
    }

    public String getFontName() {
        return fontName;
    }

    public void copyFrom(TextItemData other) {
        // paint.set copies every setting of the other paint, including its typeface.
        paint.set(other.paint);
        text = other.text;
        x = other.x;
        y = other.y;
        backgroundColor = other.backgroundColor;
        backgroundAlpha = other.backgroundAlpha;
        fontName = other.fontName;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Colour includes the alpha, so text opacity is carried too. The write order must match
        // the reads in readObject.
        out.writeInt(paint.getColor());
        out.writeFloat(paint.getTextSize());
        out.writeInt(paint.getTextAlign().ordinal());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(in.readInt());
        paint.setTextSize(in.readFloat());
        // The ordinal indexes Paint.Align.values(), so it stays valid only while that enum keeps
        // its order.
        paint.setTextAlign(Paint.Align.values()[in.readInt()]);
    }
}
