/*
 * Holds one tweened item's index, scale and alpha plus two lazily created Android matrices;
 * getProgress reports the scale field as TweeningInfo progress.
 */
package app.render.factory;

import android.graphics.Matrix;

import app.render.tween.TweeningInfo;

public class MatrixHolder implements TweeningInfo {
    public Matrix modelMatrix;
    public Matrix viewMatrix;

    public int index = 0;
    public float scale = 0f;
    public float alpha = 1.0f;

    public MatrixHolder(float scale, int index) {
        this.scale = scale;
        this.index = index;
    }

    @Override
    public float getProgress() {
        return scale;
    }

    /**
     * Builds an identity matrix on first call and returns that same instance afterwards, so
     * callers edit it in place; nulling the public field makes the next call start fresh.
     */
    public Matrix getModelMatrix() {
        if ( modelMatrix == null) {
            modelMatrix = new Matrix();
        }
        return modelMatrix;
    }

    public Matrix getViewMatrix() {
        if ( viewMatrix == null) {
            viewMatrix = new Matrix();
        }
        return viewMatrix;
    }
}
