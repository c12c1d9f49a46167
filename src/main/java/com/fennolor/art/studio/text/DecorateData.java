package com.fennolor.art.studio.text;

import android.graphics.Matrix;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * What a decoration on the canvas (a sticker or a text) stores about itself: its matrix from its
 * own coordinates to the screen and, once it was touched, the photo transform of that moment.
 */
public class DecorateData implements Serializable {

    private transient Matrix matrix;
    private transient DecorateMatrix parentMatrix;
    private transient Matrix placedMatrix;

    public Matrix getMatrix() {
        if (matrix == null) {
            matrix = new Matrix();
        }
        return matrix;
    }

    public boolean isMatrixEmpty() {
        return getMatrix().isIdentity();
    }

    public DecorateMatrix getParentMatrix() {
        return parentMatrix;
    }

    /**
     * Records the photo transform together with the matrix the decoration has now, so
     * placeInParent can later take that transform back out.
     */
    public void setParentMatrix(Matrix parent) {
        parentMatrix = parent == null ? null : new DecorateMatrix(parent);
        placedMatrix = new Matrix(getMatrix());
    }

    /**
     * Sets the matrix to the one recorded with the parent matrix, with the parent taken out: the
     * decoration's place relative to the photo, ready for the current photo transform to follow.
     */
    public void placeInParent() {
        if (parentMatrix == null || placedMatrix == null) {
            return;
        }
        Matrix inverse = new Matrix();
        parentMatrix.invert(inverse);
        getMatrix().set(placedMatrix);
        getMatrix().postConcat(inverse);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(values(getMatrix()));
        out.writeObject(parentMatrix == null ? null : values(parentMatrix));
        out.writeObject(placedMatrix == null ? null : values(placedMatrix));
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        getMatrix().setValues((float[]) in.readObject());
        float[] parent = (float[]) in.readObject();
        if (parent != null) {
            parentMatrix = new DecorateMatrix();
            parentMatrix.setValues(parent);
        }
        float[] placed = (float[]) in.readObject();
        if (placed != null) {
            placedMatrix = new Matrix();
            placedMatrix.setValues(placed);
        }
    }

    private static float[] values(Matrix m) {
        float[] values = new float[9];
        m.getValues(values);
        return values;
    }
}
