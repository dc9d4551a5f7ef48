/*
 * Wraps one GL vertex buffer object tied to a single attribute of a shader program. The
 * constructor creates the buffer and looks up the attribute location. setData uploads floats
 * through a direct native-order buffer, enableAttribute binds the buffer and points the attribute
 * at it, and release deletes it. The GLES20 calls need a current GL context on the calling thread.
 */
package app.gl2;

import android.opengl.GLES20;

import app.util.AppUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GlBuffer implements Releasable {
    public int attribLocation;
    public int componentSize;
    public boolean normalized;
    public int bufferId;
    public int usage;
    public int target = GLES20.GL_ARRAY_BUFFER;
    public boolean bound = false;
    public boolean released = false;

    public GlBuffer(ShaderProgram program, String attribute) {
        int[] bufferIds = {0};
        GLES20.glGenBuffers(1, bufferIds, 0);
        if (bufferIds[0] == 0) {
            throw new GlException("Cannot generate GL buffer");
        }
        bufferId = bufferIds[0];
        usage = GLES20.GL_STATIC_DRAW;
        attribLocation = 0;
        componentSize = 0;
        normalized = false;

        // glGetAttribLocation returns -1 when the name is not an active attribute; the value is
        // stored unchecked.
        attribLocation = GLES20.glGetAttribLocation(program.program, attribute);
    }

    public void bind() {
        // A released buffer only logs here; its bufferId is 0 by then, so binding it leaves the
        // target with no buffer.
        if (released) {
            AppUtils.logError("GLBuffer", "Trying to bind a released GL buffer");
        }
        GLES20.glBindBuffer(target, bufferId);
        bound = true;
    }

    public void unbind() {
        // Binding 0 detaches whatever buffer is on the target.
        GLES20.glBindBuffer(target, 0               );
        bound = false;
    }

    @Override
    public void release() {
        // A second release skips the delete because bufferId is already 0.
        if (bufferId != 0) {
            int[] bufferIds = {bufferId};
            unbind();
            GLES20.glDeleteBuffers(1, bufferIds, 0);
        }
        released = true;
        bufferId = 0;
        bound = false;
    }

    //--------------------------------------------------------------------------------------
    // Set buffer contents
    //
    public void setData(float[] list, int componentSize, boolean normalized) {
        // Sanity check primitive size
        if (componentSize < 1 || componentSize > 4) {
            // 1 to 4 matches the component counts glVertexAttribPointer accepts.
            throw new GlException("Illegal primitive size supplied");
        }
        this.componentSize = componentSize;
        this.normalized = normalized;

        // Move data from landfill heap to DMA heap
        FloatBuffer floatBuffer = ByteBuffer.allocateDirect(list.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put advances the position, which must be back at 0 because glBufferData reads from the
        // current position.
        floatBuffer.put(list).position(0);
        floatBuffer.rewind();

        bind();
        int sizeBytes = 4 * list.length;

        if (!bound) {
            throw new GlException("Trying to set buffer data on unbound object");
        }
        if (!floatBuffer.isDirect()) {
            throw new GlException("Supplied buffer must be a direct buffer");
        }
        // The usage hint is GL_STATIC_DRAW unless the usage field is changed first.
        GLES20.glBufferData(target, sizeBytes, floatBuffer, usage);
        unbind();
    }

    //--------------------------------------------------------------------------------------
    // Set the VBO to be the active source for the array
    //      attribLocation     The GL id of the attribute variable in ShaderProgram
    //      componentSize       Number of components in this buffer
    //      normalized          Do we want the buffer data to be normalized or not
    //
    public void enableAttribute() {
        bind();
        // The pointer offset 0 refers to the buffer bound just before, so bind must come first;
        // stride 0 means tightly packed components, and the buffer stays bound afterwards.
        GLES20.glEnableVertexAttribArray(attribLocation);
        GLES20.glVertexAttribPointer(attribLocation, componentSize, GLES20.GL_FLOAT, normalized, 0, 0);
    }


}
