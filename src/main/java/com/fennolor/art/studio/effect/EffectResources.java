package com.fennolor.art.studio.effect;

import android.content.Context;

import com.fennolor.art.studio.social.ui.UserPrefs;

import cas.flower.photo.frames.photo.editor.R;

/**
 * The light (overlay) and texture images of the effect panel, their thumbnails and how each
 * texture blends. Index 0 of every list means "none". Items past a picker's free ones are locked
 * unless everything is unlocked (premium).
 */
public class EffectResources {

    public static final int screenBlend = 0;
    public static final int multiplyBlend = 1;
    public static final int overlayBlend = 2;

    public static int[] overlayThumbs = {R.drawable.no_pattern_frame, R.drawable.effect_light_1,
            R.drawable.effect_light_2, R.drawable.effect_light_3, R.drawable.effect_light_4, R.drawable.effect_light_5};
    public static int[] overlays = overlayThumbs;

    public static int[] textureThumbs = {R.drawable.no_pattern_frame, R.drawable.effect_texture_1,
            R.drawable.effect_texture_2, R.drawable.effect_texture_3, R.drawable.effect_texture_4, R.drawable.effect_texture_5};
    public static int[] textures = textureThumbs;
    public static int[] textureBlendModes = {screenBlend, multiplyBlend, overlayBlend, screenBlend, multiplyBlend, overlayBlend};

    public static boolean allUnlocked;

    public interface ResultCallback {
        void onLockedItemClicked();
    }

    public interface ReadyCallback {
        void onReady();
    }

    public interface LoadCallback {
        void onLoaded();
    }

    /**
     * Everything is unlocked for a premium user; once seen, that holds for the pickers too.
     */
    public static boolean isAllUnlocked(Context context) {
        if (UserPrefs.isPremium(context)) {
            allUnlocked = true;
        }
        return allUnlocked;
    }

    /** Drops an unlock that the stored premium flag no longer backs. */
    public static void cleanup(Context context) {
        allUnlocked = UserPrefs.isPremium(context);
    }

    /** Bytes the app may still allocate. */
    public static double availableMemory() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }
}
