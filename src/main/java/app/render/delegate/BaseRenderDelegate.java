/*
 * Holds a renderer's view size, image size, rotation, flip, zoom and scale mode, and turns them
 * into a 4x4 transform matrix that multiplyTransform combines with the projection matrix. The
 * setters for rotation, view size and image size call updateTransform at once. Zoom and scale mode
 * changes wait for the next such call. release and setImageBundle share the instance lock, so the
 * payload is never swapped while it is being closed, and a payload handed in after release is
 * closed straight away. Attached resources and the overlay compositor are released together when
 * release runs.
 */
package app.render.delegate;

import android.opengl.Matrix;

import app.cache.RendererHolder;
import app.gl2.GlException;
import app.gl2.ProgramListener;
import app.gl2.Releasable;
import app.render.mode.ScaleMode;
import app.render.queue.RenderQueue;
import app.render.tween.TweeningInfo;
import app.util.AppUtils;

import com.beltevik.sdk.common.rendering.RenderDelegate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base rendering implementation.
 */
public abstract class BaseRenderDelegate<TweeningInfoType extends TweeningInfo> implements RenderDelegate<TweeningInfoType>, ProgramListener{
    // General information
    public boolean released = false;
    /**
     * Scale mode read by updateTransform; NONE skips aspect correction and applies only
     * intrinsicZoom.
     */
    public ScaleMode autoFitting = ScaleMode.ZOOM_TO_CROP;
    /**
     * Set when the image payload changes or on pause; nothing in this class clears it.
     */
    public boolean dirty = false;
    /**
     * Holds computeHashCode of the current payload, or 0 when there is none; setImageBundle
     * compares against it to decide whether the payload changed.
     */
    public int imageId = 0;
    public RendererHolder<TweeningInfoType> imageBundle;
    public RenderQueue overlayCompositor;

    // Frame listener
    public FrameListener listener;

    // Rendering content
    public int[] viewSize = new int[]{0, 0};
    /**
     * Index 0 is width and 1 is height, as in viewSize; a width of 0 or less means no size yet,
     * and updateTransform then applies zoom only.
     */
    public int []imageSize = new int[]{0, 0};
    /**
     * Filled through attach; release releases each entry and then clears the list.
     */
    public List<Releasable> resources = new ArrayList<Releasable>();
    /**
     * Copied in by setMatrix and multiplied on the left of transformMatrix in multiplyTransform.
     */
    public float projectionMatrix[];
    public float scratchMatrix[];
    /**
     * Angle in degrees around the z axis, as Matrix.rotateM takes it.
     */
    public float rotation = 0;
    /**
     * Uniform factor applied in every scaling branch of updateTransform.
     */
    public float intrinsicZoom = 1.0f;
    public float transformMatrix[];
    public boolean flipped = false;

    /**
     * Primary constructor. Starts all matrices as identity.
     */
    public BaseRenderDelegate(){
        // Starting from identity lets multiplyTransform work before setMatrix or updateTransform
        // has run; it then yields the identity.
        projectionMatrix = new float[16];
        Matrix.setIdentityM(projectionMatrix, 0);
        scratchMatrix = new float[16];
        Matrix.setIdentityM(scratchMatrix, 0);
        transformMatrix = new float[16];
        Matrix.setIdentityM(transformMatrix, 0);
    }

    @Override
    public void setAnimating(float rotation, boolean flipped){
        this.rotation = rotation;
        this.flipped = flipped;
        updateTransform();

    }

    @Override
    public void setSize(int width, int height) {
        // The view size is stored before anything else, because updateTransform reads the view
        // ratio from it and the compositor and listener get the same values.
        viewSize[0] = width;
        viewSize[1] = height;

        if (width < height) {
            Orientation orientation = Orientation.PORTRAIT;
        } else {
            Orientation orientation = Orientation.LANDSCAPE;
        }
        if (width == height) {
            Orientation orientation = Orientation.SQUARE;
        }

        updateTransform();
        if (overlayCompositor != null){
            overlayCompositor.setSize(viewSize[0], viewSize[1]);
        }

        if (listener != null){
            listener.onSizeChanged(width, height);
        }
    }

    @Override
    public void resize(int width, int height) {
        // Image size feeds the aspect correction, so the transform is rebuilt here.
        imageSize[0] = width;
        imageSize[1] = height;
        updateTransform();
    }

    public void multiplyTransform(float[] matrix) {
        // The output array needs at least 16 floats; it receives projection times transform, so
        // the transform acts on vertices before the projection.
        if (matrix.length < 16) {
            throw new GlException("Supplied matrix too small");
        }
        Matrix.multiplyMM(matrix, 0, projectionMatrix, 0, transformMatrix, 0);
    }

    @Override
    public void attach(Releasable releasable) {
        // Duplicates are kept and each copy is released; detach removes only the first match.
        resources.add(releasable);
    }

    @Override
    public void detach(Releasable releasable) {
        resources.remove(releasable);
    }

    @Override
    public boolean isAnimating() {
        return flipped;
    }

    @Override
    public void setOverlay(FrameListener listener){
        this.listener = listener;
    }

    @Override
    public void setMatrix(float[] transform) {
        // Copies as many entries as the input holds: more than 16 overruns projectionMatrix and
        // throws ArrayIndexOutOfBoundsException, while fewer leave the remaining entries
        // unchanged.
        for (int i = 0; i < transform.length; ++i){
            projectionMatrix[i] = transform[i];
        }
    }

    @Override
    public void setOverlayCompositor(RenderQueue compositor) {
        overlayCompositor = compositor;
        // Pushes the current view size at once, so a compositor set after setSize still gets the
        // right size.
        if (compositor != null) compositor.setSize(viewSize[0], viewSize[1]);
    }

    @Override
    public void setIntrinsicZoom(float zoom){
        // Takes effect only on the next updateTransform call, which setSize, resize and
        // setAnimating make.
        intrinsicZoom = zoom;
    }

    @Override
    public ProgramListener getCurrentFilters() {
        // The delegate itself serves as the program listener.
        return this;
    }

    @Override
    public boolean isReady() {
        // True until release runs, and true again after pause.
        return !released;
    }

    /**
     * Rebuilds the transform matrix from the rotation, the auto-fitting mode and the intrinsic zoom.
     */
    public void updateTransform(){
        // Starts from identity each time, so nothing from an earlier build carries over.
        Matrix.setIdentityM(transformMatrix, 0);

        // Stage 1. Rotation
        if (rotation != 0){
            Matrix.rotateM(transformMatrix, 0, rotation, 0, 0, 1);
        }

        // Stage 2. Scaling
        if (imageSize[0] <= 0 || viewSize[0] <= 0 || autoFitting == ScaleMode.NONE){
            // The product goes into the upper half of a 32-float array, because Android
            // Matrix.multiplyMM gives undefined results when the result overlaps an input.
            float[] tempMatrix = new float[32];
            Matrix.setIdentityM(tempMatrix, 0);
            Matrix.scaleM(tempMatrix, 0, intrinsicZoom, intrinsicZoom,intrinsicZoom);
            Matrix.multiplyMM(tempMatrix, 16, tempMatrix, 0, transformMatrix, 0);
            for (int i = 0; i < 16; ++i){
                transformMatrix[i] = tempMatrix[16+i];
            }
            return;
        }

        // A w of 0 treats the image size as a direction, so only the rotation acts on it. At 90
        // degrees, 1000 by 500 becomes about -500 by 1000, and the abs below gives 500 by 1000.
        float maxedSize[] = new float[]{imageSize[0], imageSize[1], (float)0.0, (float)0.0};
        float outputSize[] = new float[4];
        Matrix.multiplyMV(outputSize, 0, transformMatrix, 0, maxedSize, 0);

        int transformW = Math.abs(Math.round(outputSize[0]));
        int transformH = Math.abs(Math.round(outputSize[1]));

        float scaledWidth = transformW;
        float scaledHeight = transformH;
        float viewRatio = viewSize[0] / (float)viewSize[1];

        // This is the relative gap between the rotated image's aspect and the view's aspect; at 5%
        // or less the image gets only uniform zoom.
        float airGapH = Math.abs(transformW / (float)transformH - viewRatio) / viewRatio;
        if (airGapH > 0.05f){

            float [] tempMatrix = new float[16];
            float xScale = scaledWidth  / viewSize[0];
            float yScale = scaledHeight / viewSize[1];

            float squashProduct = 1;
            float stretchProduct = 1;

            float scaleMatrix[] = new float[16];
            Matrix.setIdentityM(scaleMatrix, 0);
            // Example: a 1000x500 image in a 500x1000 view gives xScale 2 and yScale 0.5, a gap of
            // 3. With ZOOM_TO_CROP the test 2 < 0.5 fails, so x is scaled by 4 and y by 1. In
            // another mode 2 > 0.5 holds, so y is scaled by 0.25 and x by 1.
            if (autoFitting == ScaleMode.ZOOM_TO_CROP ? xScale < yScale : xScale > yScale) {
                    stretchProduct = yScale / xScale;
            } else {
                    squashProduct = xScale / yScale;
            }

            Matrix.scaleM(scaleMatrix, 0, squashProduct * intrinsicZoom, stretchProduct * intrinsicZoom, 1.0f * intrinsicZoom);
            // The scale is multiplied on the left, so it acts after the rotation, along the view
            // axes.
            Matrix.multiplyMM(tempMatrix, 0, scaleMatrix, 0, transformMatrix, 0);
            for (int i = 0; i < 16; ++i){
                transformMatrix[i] = tempMatrix[i];
            }
        } else {
            float[] tempMatrix = new float[32];
            Matrix.setIdentityM(tempMatrix, 0);
            Matrix.scaleM(tempMatrix, 0, intrinsicZoom, intrinsicZoom,intrinsicZoom);
            Matrix.multiplyMM(tempMatrix, 16, tempMatrix, 0, transformMatrix, 0);
            for (int i = 0; i < 16; ++i){
                transformMatrix[i] = tempMatrix[16+i];
            }
        }
    }

    @Override
    public void release(){
        // Returns at once if already released; pause resets the flag, which lets a later release
        // run again.
        if (released) return;
        if (listener != null) listener.onStart();
        // Shares the instance lock with setImageBundle; because released is set inside it, a
        // payload that arrives afterwards is closed rather than kept.
        synchronized (this){
            this.released = true;

            if (imageBundle != null){
                try {
                    imageBundle.close();
                    // imageId is reset only when close succeeds; a failed close is logged and the
                    // reference is dropped anyway.
                    imageId = 0;
                } catch (IOException e) {
                    AppUtils.logError("BaseRenderDelegate", "Error closing image bundle");
                }
            }
            imageBundle = null;
        }
        // Resources are released outside the lock, and then the compositor is asked to release
        // what belongs to this delegate.
        for (Releasable r : resources) r.release();

        if (overlayCompositor != null){
            overlayCompositor.releaseAll(this);
        }
        // Clearing the list stops a second release, after pause, from releasing the same resources
        // again.
        resources.clear();
    }

    @Override
    public void pause(){
        released = false;
        dirty = true;
    }

    /**
     * Tells the renderer to change the scaling method.
     * @param mode the new scaling mode
     */
    @Override
    public void setAutoFitting(ScaleMode mode){
        // Takes effect on the next updateTransform call.
        autoFitting = mode;
    }

    /**
     * Replaces the rendering payload and closes the previous one.
     *
     * @param imageBundle the rendering payload.
     */
    @Override
    public void setImageBundle(RendererHolder imageBundle){
        synchronized (this){

            // Already released: close the new payload right away
            if (released && imageBundle != null){
                // The new payload is not stored, and close errors are ignored here.
                try {
                    imageBundle.close();
                } catch (IOException ignored) {
                }
                return;
            }

            // The same hash with both payloads present counts as unchanged and leaves dirty alone,
            // even when the instances differ.
            if ((this.imageBundle != null) && (imageBundle != null) && imageBundle.computeHashCode() == imageId){
                // No action required
            } else {

                // Payload changed: mark the delegate dirty
                if (this.imageBundle != null || imageBundle != null){
                    dirty = true;
                }
                // Setting null while a payload was present still marks the delegate dirty and
                // resets imageId to 0.
                imageId = (imageBundle != null) ? imageBundle.computeHashCode() : 0;
            }

            try {
                // The old payload is closed only when it is a different instance, so setting the
                // same object again leaves it open; a close failure is logged and the new payload
                // is stored anyway.
                if (this.imageBundle != null && this.imageBundle != imageBundle){
                    this.imageBundle.close();
                }
            } catch (IOException e) {
                AppUtils.logError("BaseRenderDelegate", "Error closing image bundle");
            }
            this.imageBundle = imageBundle;
        }
    }
}
