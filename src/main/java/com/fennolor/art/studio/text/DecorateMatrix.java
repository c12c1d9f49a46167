package com.fennolor.art.studio.text;

import android.graphics.Matrix;

/**
 * The placement of a decoration on the canvas.
 */
public class DecorateMatrix extends Matrix {

    public DecorateMatrix() {
    }

    public DecorateMatrix(Matrix src) {
        super(src);
    }
}
