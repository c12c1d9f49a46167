package com.fennolor.art.studio.community.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Small helpers for posts: the image kind and the hash tags of a caption. */
public class SocialUtils {

    /** A GIF is posted whole (animated); it is told by its file name. */
    public static boolean isGif(String path) {
        return path != null && path.toLowerCase(Locale.US).endsWith(".gif");
    }

    /** The caption's tags (given without '#'), each once, in the order they first appear. */
    public static List<String> toHashTagList(List<String> tags) {
        List<String> result = new ArrayList<>();
        if (tags == null) return result;
        for (String tag : tags) {
            String t = tag == null ? "" : tag.trim();
            if (t.startsWith("#")) t = t.substring(1);
            if (!t.isEmpty() && !result.contains(t)) result.add(t);
        }
        return result;
    }
}
