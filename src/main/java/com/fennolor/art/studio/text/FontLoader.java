package com.fennolor.art.studio.text;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads fonts from the app's assets once each. A font that can't be read gives null.
 */
public class FontLoader {

    private static final Map<String, Typeface> cache = new HashMap<>();

    public static synchronized Typeface load(Context context, String fontName) {
        Typeface typeface = cache.get(fontName);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), fontName);
                cache.put(fontName, typeface);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return typeface;
    }
}
