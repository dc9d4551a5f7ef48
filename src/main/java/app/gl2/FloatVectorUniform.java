package app.gl2;

import android.opengl.GLES20;

import app.util.AppUtils;

public class FloatVectorUniform extends Uniform {
    /**
     * Always four slots, whatever the dimension; apply sends only the first dimension entries.
     */
    public float values[] = {0.0f, 0.0f, 0.0f, 0.0f};
    public int dimension = 1;

    //--------------------------------------------------------------------------------------
    // Construct a vector uniform
    //      dimension is 1-4
    //
    public FloatVectorUniform(int dimension, ShaderProgram program, String name) {
        super(program, name);
        this.dimension = dimension;
        if (dimension < 1 || dimension > 4) {
            throw new Shader2.ShaderException("Illegal dimension " + dimension + " supplied for float vec");
        }
    }

    //--------------------------------------------------------------------------------------
    // Push values to the GL program if allowed
    //
    public void apply() {
        // We may apply only once we've been assigned a location
        if (location < 0) {
            // A negative location means no GL slot is known, so nothing is sent; the values stay
            // stored here.
            AppUtils.logError("UniFV", "Cannot apply uniform value to " + name + " -> symbol not found");
            return;
        }

        switch (dimension) {
            case 1:     GLES20.glUniform1f(location, values[0]); break;
            case 2:     GLES20.glUniform2f(location, values[0], values[1]); break;
            case 3:     GLES20.glUniform3f(location, values[0], values[1], values[2]); break;
            case 4:     GLES20.glUniform4f(location, values[0], values[1], values[2], values[3]); break;
            default:    AppUtils.logError("UniFV", "Illegal uniform dimension " + dimension);
        }
    }

    //--------------------------------------------------------------------------------------
    // Assign new values to the uniform and put them to GL
    // Caller may supply less values than the uniform dimension is
    //
    public void setValues(float values[]) {
        // Copies only values.length entries; the rest keep earlier values, and more than four
        // throws ArrayIndexOutOfBoundsException.
        for (int i=0; i<values.length; ++i)
        {
            this.values[i] = values[i];
        }
        apply();
    }

    //--------------------------------------------------------------------------------------
    // Assign new values to the uniform but do not put them to GL
    // Caller may supply less values than the uniform dimension is
    //
    public void setValuesQuietly(float values[]) {
        // Same copy rule as setValues, but GL is only updated by a later apply.
        for (int i=0; i<values.length; ++i)
        {
            this.values[i] = values[i];
        }
    }
}
