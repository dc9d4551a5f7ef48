package app.render.view;

import android.opengl.Matrix;

/**
 * A scale factor and a transformation matrix whose translation can be clamped to the scale.
 */
public class TransformState {
    public float[] matrix;
    public float scale;

    public TransformState() {
        scale = 1;
        matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
    }

    // Keeps the x and y translation within [1 - scale, scale - 1].
    public final void clampTranslation() {
        // Indices 12 and 13 hold the x and y translation. With scale 1.5 each stays within [-0.5,
        // 0.5]; at scale 1 it becomes 0.
        matrix[12] = Math.min(scale - 1, Math.max(1 - scale, matrix[12]));
        matrix[13] = Math.min(scale - 1, Math.max(1 - scale, matrix[13]));
    }
}
