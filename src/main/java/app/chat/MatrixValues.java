/*
 * Wraps a nine-float row-major matrix array and computes its inverse through
 * android.graphics.Matrix.
 */
package app.chat;

import android.graphics.Matrix;

/**
 * The nine values of a 3x3 android.graphics.Matrix, with its inverse.
 */
public class MatrixValues {
    /**
     * Stored as passed in and returned by getValues as the same array, so changes by the caller
     * show through.
     */
    private final float[] values;

    public MatrixValues(float[] values) {
        this.values = values;
    }

    public MatrixValues invert() {
        Matrix m = new Matrix();
        m.setValues(values);
        Matrix inverse = new Matrix();
        // Matrix.invert leaves inverse untouched when the matrix is singular, so the result is
        // then the identity.
        m.invert(inverse);
        float[] out = new float[9];
        inverse.getValues(out);
        return new MatrixValues(out);
    }

    public float[] getValues() {
        return values;
    }
}
