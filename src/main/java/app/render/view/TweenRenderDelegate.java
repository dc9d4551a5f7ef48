/*
 * Renders the bundle with one of three programs: RGBA single image, YUV single image, or a YUV
 * tween program. The tween program samples two images through the inverse model and view matrices
 * of the bundle's MatrixHolder. pause creates the shaders, programs, uniforms, textures and quads,
 * and must run before drawing. setFrameTime clears the view, then under the lock picks the path
 * from the first image's format and the image count, uploads pixels when dirty and issues the draw
 * calls. All three draw methods share one dirty flag, so whichever runs first after dirty is set
 * does the upload.
 */
package app.render.view;

import android.graphics.Matrix;
import android.opengl.GLES20;

import app.auth2.ShaderResources;
import app.cache.RendererHolder;
import app.cache.image.CacheableImage.ImageFormat;
import app.gl2.FloatUniform;
import app.gl2.FloatVectorUniform;
import app.gl2.FullScreenQuad;
import app.gl2.Matrix3Uniform;
import app.gl2.Matrix4Uniform;
import app.gl2.ShaderProgram;
import app.gl2.Texture;
import app.gl2.VertexShader;
import app.gl2.VertexShader2;
import app.render.delegate.BaseRenderDelegate;
import app.render.factory.MatrixHolder;

import com.beltevik.sdk.core.codec.jpeg.BitmapLansatorImage;
import com.beltevik.sdk.viewer.codec.pdq.PDQLansatorImage;

/**
 * A delegate that renders tweened frames between two YUV images using the source and target
 * matrices of the bundle. A single image is drawn without tweening.
 */
public class TweenRenderDelegate extends BaseRenderDelegate<MatrixHolder> {
    public Texture rgbaTexture;
    public FullScreenQuad rgbaGeometry;

    public ShaderProgram yuvProgram;
    public ShaderProgram tweenYuvProgram;
    public ShaderProgram rgbaProgram;
    public FullScreenQuad yuvGeometry;
    public FullScreenQuad tweenYuvGeometry;

    public Matrix4Uniform yuvTexTransform;
    public Matrix4Uniform rgbaTexTransform;

    /**
     * Receive the inverses of the model and view matrices as 3x3 matrices on the tween program.
     */
    public Matrix3Uniform sourceIntUniform;
    public Matrix3Uniform targetIntUniform;
    /**
     * Normalized bounds {minX, minY, maxX, maxY} of the image under the model and view matrices.
     * They hold {0, 0, 1, 1} until the first tween frame.
     */
    public FloatVectorUniform sourceLimits;
    public FloatVectorUniform targetLimits;

    public Texture lumTexture0;
    public Texture cbcrTexture0;
    public Texture lumTexture1;
    public Texture cbcrTexture1;

    public Matrix4Uniform yuvMvpTransform;
    public Matrix4Uniform rgbaMvpTransform;

    public Matrix4Uniform tweenYuvTexTransform;
    public Matrix4Uniform tweenYuvMvpTransform;

    public FloatVectorUniform imageSizeUniform;
    public FloatUniform blendFactor;

    /**
     * Tween scale of the last drawn frame, returned by getZoom. It is -1 before drawing and after
     * pause.
     */
    public float progress;

    /**
     * Reused on each tween frame as the targets of the matrix inversions.
     */
    public Matrix sourceMatrix;
    public Matrix targetMatrix;

    public float[] mvpMatrix;


    /**
     * Construct a tween render delegate.
     */
    public TweenRenderDelegate() {
        sourceMatrix = new Matrix();
        targetMatrix = new Matrix();
        progress = -1;
        mvpMatrix = new float[16];
        android.opengl.Matrix.setIdentityM(mvpMatrix, 0);
    }

    @Override
    public void pause() {
        super.pause();
        progress = -1;
        VertexShader2 vertexShader = new VertexShader2(ShaderResources.default_delegate_vert);
        attach(vertexShader);

        VertexShader yuvFragmentShader = new VertexShader(ShaderResources.yuv420sp_notween_delegate_frag);
        attach(yuvFragmentShader);

        VertexShader tweenYuvFragmentShader = new VertexShader(ShaderResources.yuv420sp_tween_delegate_frag);
        attach(tweenYuvFragmentShader);

        VertexShader rgbaFragmentShader = new VertexShader(ShaderResources.rgb_notween_delegate_frag);
        attach(rgbaFragmentShader);

        // Its samplers lumPlane0, cbcrPlane0, lumPlane1 and cbcrPlane1 map to units 0 to 3, which
        // drawTweenYuv binds in that order.
        tweenYuvProgram = new ShaderProgram();
        tweenYuvProgram.addShader(vertexShader);
        tweenYuvProgram.addShader(tweenYuvFragmentShader);
        tweenYuvProgram.link();
        attach(tweenYuvProgram);
        tweenYuvProgram.setTextureUnit(0, "lumPlane0");
        tweenYuvProgram.setTextureUnit(1, "cbcrPlane0");
        tweenYuvProgram.setTextureUnit(2, "lumPlane1");
        tweenYuvProgram.setTextureUnit(3, "cbcrPlane1");

        yuvProgram = new ShaderProgram();
        yuvProgram.addShader(vertexShader);
        yuvProgram.addShader(yuvFragmentShader);
        yuvProgram.link();
        attach(yuvProgram);
        yuvProgram.setTextureUnit(0, "lumPlane");
        yuvProgram.setTextureUnit(1, "cbcrPlane");

        rgbaProgram = new ShaderProgram();
        rgbaProgram.addShader(vertexShader);
        rgbaProgram.addShader(rgbaFragmentShader);
        rgbaProgram.link();
        attach(rgbaProgram);
        rgbaProgram.setTextureUnit(0, "rgbaTexture");

        tweenYuvMvpTransform = new Matrix4Uniform(tweenYuvProgram, "mvpTransform");
        tweenYuvTexTransform = new Matrix4Uniform(tweenYuvProgram, "texTransform");

        yuvMvpTransform = new Matrix4Uniform(yuvProgram, "mvpTransform");
        yuvTexTransform = new Matrix4Uniform(yuvProgram, "texTransform");

        rgbaMvpTransform = new Matrix4Uniform(rgbaProgram, "mvpTransform");
        rgbaTexTransform = new Matrix4Uniform(rgbaProgram, "texTransform");

        sourceIntUniform = new Matrix3Uniform(tweenYuvProgram, "intm2Source");
        targetIntUniform = new Matrix3Uniform(tweenYuvProgram, "intm2Target");

        sourceLimits = new FloatVectorUniform(4, tweenYuvProgram, "sourceLimits");
        targetLimits = new FloatVectorUniform(4, tweenYuvProgram, "targetLimits");
        // The defaults cover the whole unit square until drawTweenYuv computes real bounds.
        sourceLimits.setValuesQuietly(new float[]{0, 0, 1, 1});
        targetLimits.setValuesQuietly(new float[]{0, 0, 1, 1});

        imageSizeUniform = new FloatVectorUniform(2, tweenYuvProgram, "imageSize");
        blendFactor = new FloatUniform(tweenYuvProgram, "blendFactor");

        lumTexture0 = new Texture();
        lumTexture0.setListener(this);

        cbcrTexture0 = new Texture();
        cbcrTexture0.setListener(this);

        lumTexture1 = new Texture();
        lumTexture1.setListener(this);

        cbcrTexture1 = new Texture();
        cbcrTexture1.setListener(this);

        rgbaTexture = new Texture();
        rgbaTexture.setListener(this);

        Texture rgbaTexture2 = new Texture();
        rgbaTexture2.setListener(this);

        // Both YUV quads get the true flag, while the RGBA quad uses the constructor without it.
        tweenYuvGeometry = new FullScreenQuad(tweenYuvProgram, "inGeomTex", true);
        attach(tweenYuvGeometry);

        yuvGeometry = new FullScreenQuad(yuvProgram, "inGeomTex", true);
        attach(yuvGeometry);

        rgbaGeometry = new FullScreenQuad(rgbaProgram, "inGeomTex");
        attach(rgbaGeometry);
    }

    @Override
    public void setFrameTime(long frameTime) {
        int width = this.viewSize[0];
        int height = this.viewSize[1];
        // The clear runs before the lock, and unlike the other delegates the draw calls here run
        // while the lock is held.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        boolean draw = false;
        float progress = -1;
        synchronized (this) {
            if (this.imageBundle != null && frameTime != 0) {
                // The value stored and reported is tweeningInfo.scale, not the alpha used for
                // blending.
                progress = this.imageBundle.tweeningInfo.scale;
                ImageFormat imageFormat = this.imageBundle.getRenderer(0).getFormat();
                // RGBA bundles always take the single-image path, whatever their image count. YUV
                // bundles with two or more images are tweened.
                if (imageFormat == ImageFormat.RGBA) {
                    drawRgba();
                    draw = true;
                } else {
                    if (this.imageBundle.getRendererCount() > 1) {
                        drawTweenYuv(this.imageBundle);
                        draw = true;
                    } else {
                        drawYuv();
                        draw = true;
                    }
                }
                this.progress = progress;
            }
        }

        if (draw) {
            if (overlayCompositor != null) {
                overlayCompositor.destroyAll(this);
            }
            if (listener != null) {
                listener.onFrame(frameTime, progress);
            }
        }
    }

    @Override
    public float[] getMatrix() {
        return mvpMatrix;
    }

    @Override
    public float getZoom() {
        return progress;
    }

    public final void drawTweenYuv(RendererHolder<MatrixHolder> bundle) {
        MatrixHolder transformState;

        transformState = bundle.tweeningInfo;
        PDQLansatorImage yuvImage0 = (PDQLansatorImage) bundle.getRenderer(0);
        if (dirty) {
            PDQLansatorImage yuvImage1 = (PDQLansatorImage) bundle.getRenderer(1);
            yuvImage0.uploadToTextures(lumTexture0, cbcrTexture0);
            yuvImage1.uploadToTextures(lumTexture1, cbcrTexture1);
            dirty = false;
        }
        float[] imageSize = new float[2];
        imageSize[0] = this.imageSize[0];
        imageSize[1] = this.imageSize[1];
        int imageWidth = this.imageSize[0];
        int imageHeight = this.imageSize[1];
        // android.graphics.Matrix.invert writes the inverse into sourceMatrix or targetMatrix. If
        // a matrix cannot be inverted, it returns false and the previous contents stay.
        transformState.getModelMatrix().invert(sourceMatrix);
        transformState.getViewMatrix().invert(targetMatrix);
        float[] m = new float[4];

        // The bounds use the forward model and view matrices, while the inverses go to the intm2
        // uniforms. One array m receives both results in turn.
        computeNormalizedBounds(transformState.getModelMatrix(), imageWidth, imageHeight, m);
        sourceLimits.setValuesQuietly(m);
        computeNormalizedBounds(transformState.getViewMatrix(), imageWidth, imageHeight, m);
        targetLimits.setValuesQuietly(m);

        multiplyTransform(mvpMatrix);

        lumTexture0.bind(0);
        cbcrTexture0.bind(1);
        lumTexture1.bind(2);
        cbcrTexture1.bind(3);
        // The limits and transforms were staged beforehand and are pushed by apply() once the
        // tween program is in use.
        tweenYuvProgram.use();
        sourceIntUniform.setMatrix(sourceMatrix);
        targetIntUniform.setMatrix(targetMatrix);
        imageSizeUniform.setValues(imageSize);
        // The blend factor comes from the holder's alpha, not from the scale reported as progress.
        blendFactor.setValue(transformState.alpha);
        tweenYuvMvpTransform.setMatrix(mvpMatrix);
        tweenYuvMvpTransform.apply();
        tweenYuvTexTransform.apply();
        sourceLimits.apply();
        targetLimits.apply();
        tweenYuvGeometry.draw();
        tweenYuvProgram.unuse();
    }

    /**
     * Maps the image corners through the matrix and stores the normalized min/max bounds in outBounds.
     */
    public final void computeNormalizedBounds(Matrix m, int imageWidth, int imageHeight, float[] outBounds) {
        float[] p0 = new float[2];
        float[] p1 = new float[2];
        p0[0] = 0f;
        p0[1] = 0f;
        p1[0] = imageWidth;
        p1[1] = imageHeight;
        // Only corners (0, 0) and (width, height) are mapped, and their per-axis min and max are
        // kept. For example, a 100x50 image under a translation of (10, 0) maps to (10, 0) and
        // (110, 50), giving {0.1, 0, 1.1, 1}. A zero width or height gives NaN or infinite bounds.
        m.mapPoints(p0);
        m.mapPoints(p1);
        p0[0] /= imageWidth;
        p0[1] /= imageHeight;
        p1[0] /= imageWidth;
        p1[1] /= imageHeight;
        outBounds[0] = Math.min(p0[0], p1[0]);
        outBounds[1] = Math.min(p0[1], p1[1]);
        outBounds[2] = Math.max(p0[0], p1[0]);
        outBounds[3] = Math.max(p0[1], p1[1]);
    }

    /**
     * Draw simple rgba image
     */
    public void drawRgba() {
        // Only the first renderer is drawn. dirty is cleared here, so the texture is loaded again
        // only after dirty is set anew.
        BitmapLansatorImage rgbaImage = (BitmapLansatorImage) this.imageBundle.getRenderer(0);
        if (dirty) {
            rgbaImage.loadTexture(rgbaTexture);
            dirty = false;
        }
        multiplyTransform(mvpMatrix);
        rgbaTexture.bind(0);
        rgbaProgram.use();
        rgbaMvpTransform.setMatrix(mvpMatrix);
        rgbaMvpTransform.apply();
        rgbaTexTransform.apply();
        rgbaGeometry.draw();
        rgbaProgram.unuse();
    }

    /**
     * Draw non blended YUV image.
     */
    public void drawYuv() {
        // Uploads into the first-image textures that the tween path also uses, and clears the
        // shared dirty flag.
        PDQLansatorImage yuvImage = (PDQLansatorImage) this.imageBundle.getRenderer(0);
        if (dirty) {
            yuvImage.uploadToTextures(lumTexture0, cbcrTexture0);
            dirty = false;
        }
        multiplyTransform(mvpMatrix);
        lumTexture0.bind(0);
        cbcrTexture0.bind(1);
        yuvProgram.use();
        yuvMvpTransform.setMatrix(mvpMatrix);
        yuvMvpTransform.apply();
        yuvTexTransform.apply();
        yuvGeometry.draw();
        yuvProgram.unuse();
    }
}
