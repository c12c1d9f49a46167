package com.fennolor.art.studio.effect;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The light (overlay) and texture chosen in the effect panel. Index 0 means none.
 */
public class EffectParams implements Parcelable {

    public int textureIndex;
    public int overlayIndex;

    public EffectParams() {
    }

    protected EffectParams(Parcel in) {
        textureIndex = in.readInt();
        overlayIndex = in.readInt();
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

    public boolean differsFrom(EffectParams other) {
        return textureIndex != other.textureIndex || overlayIndex != other.overlayIndex;
    }

    public void copyFrom(EffectParams other) {
        textureIndex = other.textureIndex;
        overlayIndex = other.overlayIndex;
    }

    public void reset() {
        textureIndex = 0;
        overlayIndex = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(textureIndex);
        dest.writeInt(overlayIndex);
    }
}
