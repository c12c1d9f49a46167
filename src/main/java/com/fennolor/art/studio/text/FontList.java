package com.fennolor.art.studio.text;

/**
 * The fonts the text editor offers, as asset paths.
 */
public class FontList {

    public static String[] fonts = {
            "fonts/impact.ttf",
            "fonts/roboto_bold.ttf",
            "fonts/serif_italic.ttf",
            "fonts/condensed.ttf",
            "fonts/light.ttf",
            "fonts/mono.ttf"
    };
}
