/*
 * Holds the effect panel's five integer choices and moves them between screens as a Parcelable.
 * The parcel constructor must read the fields in the same order that writeToParcel writes them:
 * texture, overlay, brightness, contrast, saturation. copyFrom, differsFrom and reset each touch
 * all five fields, so any new field has to be added to every one of them.
 */
package com.fennolor.art.studio.effect;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The light (overlay) and texture chosen in the effect panel. Index 0 means none.
 */
public class EffectParams implements Parcelable {

    public int textureIndex;
    public int overlayIndex;
    /** The adjustment panel's brightness, contrast and saturation, each -100 to 100; 0 changes nothing. */
    public int brightness;
    public int contrast;
    public int saturation;

    public EffectParams() {
    }

    public EffectParams(EffectParams other) {
        copyFrom(other);
    }

    /**
     * The reads must match writeToParcel's order exactly, because fields are matched by position
     * in the parcel, not by name.
     */
    protected EffectParams(Parcel in) {
        textureIndex = in.readInt();
        overlayIndex = in.readInt();
        brightness = in.readInt();
        contrast = in.readInt();
        saturation = in.readInt();
    }

    public static final Creator<EffectParams> CREATOR = new Creator<EffectParams>() {
        @Override
        public EffectParams createFromParcel(Parcel in) {
            return new EffectParams(in);
        }

        @Override
        public EffectParams[] newArray(int size) {
            return new EffectParams[size];
        }
    };

    /**
     * This returns true when any one of the five values differs, for example a texture index of 2
     * against 0 with everything else equal.
     */
    public boolean differsFrom(EffectParams other) {
        return textureIndex != other.textureIndex || overlayIndex != other.overlayIndex
                || brightness != other.brightness || contrast != other.contrast || saturation != other.saturation;
    }

    /**
     * Each field is a plain int, so after this call the two objects share no state and may be
     * edited independently.
     */
    public void copyFrom(EffectParams other) {
        textureIndex = other.textureIndex;
        overlayIndex = other.overlayIndex;
        brightness = other.brightness;
        contrast = other.contrast;
        saturation = other.saturation;
    }

    /**
     * This returns to index 0 for texture and overlay, meaning none, and to 0 for each adjustment,
     * which changes nothing.
     */
    public void reset() {
        textureIndex = 0;
        overlayIndex = 0;
        brightness = 0;
        contrast = 0;
        saturation = 0;
    }

    @Override
    public int describeContents() {
        // The object holds no file descriptors, so no special contents flag is reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(textureIndex);
        dest.writeInt(overlayIndex);
        dest.writeInt(brightness);
        dest.writeInt(contrast);
        dest.writeInt(saturation);
    }
}
