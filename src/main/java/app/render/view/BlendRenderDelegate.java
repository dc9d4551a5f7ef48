/*
 * Draws the bundle's first image, or blends its first two, into the view with GLES20 on each
 * frame. pause rebuilds the shaders, programs, uniforms, quads and textures that setFrameTime
 * uses, so pause must have run before a frame is drawn. setFrameTime reads the bundle, the dirty
 * flag and the tween value under the object's lock, and uploads pixels when dirty. It then issues
 * the GL calls outside the lock, working from the values it copied. After a drawn frame it stores
 * the tween value for getZoom, calls overlayCompositor.destroyAll and reports the frame to the
 * listener.
 */
package app.render.view;

import android.opengl.GLES20;
import android.opengl.Matrix;

import app.cache.image.CacheableImage.ImageFormat;
import app.common.ShaderResources;
import app.gl2.FloatUniform;
import app.gl2.FloatVectorUniform;
import app.gl2.FullScreenQuad;
import app.gl2.Matrix4Uniform;
import app.gl2.ShaderProgram;
import app.gl2.Texture;
import app.gl2.VertexShader;
import app.gl2.VertexShader2;
import app.render.delegate.BaseRenderDelegate;
import app.render.factory.ScaleHolder;

import com.beltevik.sdk.core.codec.jpeg.BitmapLansatorImage;
import com.beltevik.sdk.viewer.codec.pdq.PDQLansatorImage;

/**
 * A delegate that transforms and blends two images of the bundle for a tween factor value.
 * When the bundle holds a single image, it is only transformed, using a simpler shader.
 */
public class BlendRenderDelegate extends BaseRenderDelegate<ScaleHolder> {
    /**
     * Textures for the first and second image. An RGBA image uses one texture and a YUV image uses
     * a luminance and a chroma texture. All six are created anew in pause.
     */
    public Texture rgbaTexture0;
    public Texture rgbaTexture1;
    public Texture lumTexture0;
    public Texture cbcrTexture0;
    public Texture lumTexture1;
    public Texture cbcrTexture1;

    /**
     * Quads for the single-image and two-image YUV programs. Each quad is built in pause with the
     * program it draws.
     */
    public FullScreenQuad yuvGeometry;
    public FullScreenQuad tweenYuvGeometry;

    public FullScreenQuad rgbaGeometry;
    public FullScreenQuad tweenRgbaGeometry;
    public ShaderProgram yuvProgram;
    public ShaderProgram tweenYuvProgram;

    public ShaderProgram rgbaProgram;
    public ShaderProgram tweenRgbaProgram;
    public Matrix4Uniform yuvTexTransform;
    public Matrix4Uniform yuvMvpTransform;

    public Matrix4Uniform tweenYuvTexTransform;
    public Matrix4Uniform tweenYuvMvpTransform;
    public FloatUniform tweenYuvBlend;
    public FloatUniform tweenYuvFeather;
    public FloatVectorUniform tweenYuvOrientation;

    public Matrix4Uniform rgbaTexTransform;
    public Matrix4Uniform rgbaMvpTransform;

    public Matrix4Uniform tweenRgbaTexTransform;
    public Matrix4Uniform tweenRgbaMvpTransform;
    public FloatUniform tweenRgbaBlend;
    public FloatUniform tweenRgbaFeather;
    public FloatVectorUniform tweenRgbaOrientation;

    /**
     * Feather width in pixels. getFeatherRatio turns it into a fraction of one image side.
     */
    public int featherSize;
    /**
     * Tween value of the last drawn frame, returned by getZoom. It is -1 after construction and
     * after pause until a frame is drawn.
     */
    public float progress;

    /**
     * Written by multiplyTransform on each drawn frame and exposed by getMatrix. It starts as the
     * identity matrix.
     */
    public float[] mvpMatrix;

    /**
     * Construct an instance of this class.
     */
    public BlendRenderDelegate() {
        mvpMatrix = new float[16];
        featherSize = 128;
        progress = -1F;
        Matrix.setIdentityM(mvpMatrix, 0);
    }

    @Override
    public void setFrameTime(long frameTime) {
        int numImages = 0;
        boolean doTween = false;
        ImageFormat imageFormat = null;
        float blend = 0;
        float progress = -1;
        // Only the bundle reads, the uploads and the dirty flag are guarded here. The GL drawing
        // below runs after the lock is released and uses the locals copied here.
        synchronized (this) {
            if (this.imageBundle != null) {
                numImages = this.imageBundle.getRendererCount();
            }
            if (dirty) {
                if (this.imageBundle != null) {
                    // The first image's format picks the upload path for both images, so the
                    // second image is cast to the same image type as the first.
                    ImageFormat format = this.imageBundle.getRenderer(0).getFormat();
                    if (format == ImageFormat.YUV) {
                        ((PDQLansatorImage) this.imageBundle.getRenderer(0)).uploadToTextures(lumTexture0, cbcrTexture0);
                        if (numImages > 1) {
                            ((PDQLansatorImage) this.imageBundle.getRenderer(1)).uploadToTextures(lumTexture1, cbcrTexture1);
                        }
                    } else {
                        ((BitmapLansatorImage) this.imageBundle.getRenderer(0)).loadTexture(rgbaTexture0);
                        if (numImages > 1) {
                            ((BitmapLansatorImage) this.imageBundle.getRenderer(1)).loadTexture(rgbaTexture1);
                        }

                    }
                    progress = this.imageBundle.tweeningInfo.value;
                }
                // Cleared even when there is no bundle, so pixels are uploaded only on frames
                // where dirty was set.
                dirty = false;
            }

            if (this.imageBundle != null) {
                imageFormat = this.imageBundle.getRenderer(0).getFormat();
                progress = this.imageBundle.tweeningInfo.value;
            }
            // Drawing needs a bundle, a non-zero image width and a known format. Otherwise the
            // frame is only cleared, and neither the compositor nor the listener is called.
            doTween = this.imageBundle != null && this.imageSize[0] != 0 && imageFormat != null;
            if (doTween) {
                // The blend uniform gets the tween value clamped to [0, 1]: 1.4 gives 1, -0.2
                // gives 0, and 0.35 stays 0.35. The unclamped value still goes to progress and to
                // the listener.
                blend = Math.max(0, Math.min(1, this.imageBundle.tweeningInfo.value));
            }
        }

        GLES20.glViewport(0, 0, this.viewSize[0], this.viewSize[1]);
        // Clears with alpha 0, unlike the opaque clears of the other two delegates.
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        if (doTween) {
            // multiplyTransform fills mvpMatrix once per frame, and that same matrix feeds
            // whichever of the four programs draws.
            multiplyTransform(mvpMatrix);
            switch (imageFormat) {
                case RGBA:
                    // Unit 0 holds the first image and unit 1 the second, matching the sampler
                    // names set in pause.
                    rgbaTexture0.bind(0);
                    if (numImages > 1) {
                        // The orientation vector is staged before the program is used and is
                        // pushed by apply() after use(), because GL uniform updates go to the
                        // program currently in use.
                        updateOrientation();
                        rgbaTexture1.bind(1);
                        tweenRgbaProgram.use();
                        tweenRgbaFeather.setValue(getFeatherRatio());
                        tweenRgbaOrientation.apply();
                        tweenRgbaMvpTransform.setMatrix(mvpMatrix);
                        tweenRgbaMvpTransform.apply();
                        tweenRgbaTexTransform.apply();
                        tweenRgbaBlend.setValue(blend);
                        tweenRgbaGeometry.draw();
                        tweenRgbaProgram.unuse();
                    } else {
                        rgbaProgram.use();
                        rgbaMvpTransform.setMatrix(mvpMatrix);
                        rgbaMvpTransform.apply();
                        rgbaTexTransform.apply();
                        rgbaGeometry.draw();
                        rgbaProgram.unuse();
                    }
                    break;
                case YUV:
                    // YUV takes two units per image: 0 and 1 for the first image's planes, and 2
                    // and 3 for the second's, matching the sampler names set in pause.
                    lumTexture0.bind(0);
                    cbcrTexture0.bind(1);

                    if (numImages > 1) {
                        updateOrientation();
                        lumTexture1.bind(2);
                        cbcrTexture1.bind(3);
                        tweenYuvProgram.use();
                        tweenYuvFeather.setValue(getFeatherRatio());
                        tweenYuvOrientation.apply();
                        tweenYuvMvpTransform.setMatrix(mvpMatrix);
                        tweenYuvMvpTransform.apply();
                        tweenYuvTexTransform.apply();
                        tweenYuvBlend.setValue(blend);
                        tweenYuvGeometry.draw();
                        tweenYuvProgram.unuse();
                    } else {
                        yuvProgram.use();
                        yuvMvpTransform.setMatrix(mvpMatrix);
                        yuvMvpTransform.apply();
                        yuvTexTransform.apply();
                        yuvGeometry.draw();
                        yuvProgram.unuse();
                    }

                    break;
                default:
                    break;
            }
            // Stored only for drawn frames, so getZoom keeps the last drawn value while frames are
            // skipped.
            this.progress = progress;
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

    @Override
    public void pause() {
        // super.pause runs first, then every GL object is created again. One vertex shader is
        // shared by all four programs, and each program gets its own mix or notween shader.
        super.pause();
        progress = -1;
        VertexShader2 vertexShader = new VertexShader2(ShaderResources.default_delegate_vert);
        attach(vertexShader);

        VertexShader fragmentShader1 = new VertexShader(ShaderResources.rgba_mix_frag);
        attach(fragmentShader1);

        VertexShader fragmentShader2 = new VertexShader(ShaderResources.rgb_notween_delegate_frag);
        attach(fragmentShader2);

        VertexShader fragmentShader3 = new VertexShader(ShaderResources.yuv420sp_mix_frag);
        attach(fragmentShader3);

        VertexShader fragmentShader4 = new VertexShader(ShaderResources.yuv420sp_notween_delegate_frag);
        attach(fragmentShader4);

        // All four programs are linked before any sampler unit or uniform below is set up for
        // them.
        tweenRgbaProgram = new ShaderProgram();
        tweenRgbaProgram.addShader(vertexShader);
        tweenRgbaProgram.addShader(fragmentShader1);
        tweenRgbaProgram.link();
        attach(tweenRgbaProgram);

        tweenYuvProgram = new ShaderProgram();
        tweenYuvProgram.addShader(vertexShader);
        tweenYuvProgram.addShader(fragmentShader3);
        tweenYuvProgram.link();
        attach(tweenYuvProgram);

        rgbaProgram = new ShaderProgram();
        rgbaProgram.addShader(vertexShader);
        rgbaProgram.addShader(fragmentShader2);
        rgbaProgram.link();
        attach(rgbaProgram);
        yuvProgram = new ShaderProgram();

        yuvProgram.addShader(vertexShader);
        yuvProgram.addShader(fragmentShader4);
        yuvProgram.link();
        attach(yuvProgram);
        // These unit numbers must match the bind calls in setFrameTime: 0 to 3 for the two YUV
        // images, and 0 and 1 for the two RGBA images.
        tweenYuvProgram.setTextureUnit(0, "input0Luminance");
        tweenYuvProgram.setTextureUnit(1, "input0Chrominance");
        tweenYuvProgram.setTextureUnit(2, "input1Luminance");
        tweenYuvProgram.setTextureUnit(3, "input1Chrominance");
        tweenYuvGeometry = new FullScreenQuad(tweenYuvProgram, "inGeomTex");

        tweenRgbaProgram.setTextureUnit(0, "input0");
        tweenRgbaProgram.setTextureUnit(1, "input1");
        tweenRgbaGeometry = new FullScreenQuad(tweenRgbaProgram, "inGeomTex");

        rgbaProgram.setTextureUnit(0, "rgbaTexture");
        rgbaGeometry = new FullScreenQuad(rgbaProgram, "inGeomTex");

        yuvProgram.setTextureUnit(0, "lumPlane");
        yuvProgram.setTextureUnit(1, "cbcrPlane");
        yuvGeometry = new FullScreenQuad(yuvProgram, "inGeomTex");

        tweenYuvTexTransform = new Matrix4Uniform(tweenYuvProgram, "texTransform");
        tweenYuvMvpTransform = new Matrix4Uniform(tweenYuvProgram, "mvpTransform");
        tweenYuvBlend = new FloatUniform(tweenYuvProgram, "blend");
        tweenYuvFeather = new FloatUniform(tweenYuvProgram, "feather");
        // A two-component vector that updateOrientation sets to (1, 0), or to (0, 1) when flipped.
        tweenYuvOrientation = new FloatVectorUniform(2, tweenYuvProgram, "orientation");
        yuvTexTransform = new Matrix4Uniform(yuvProgram, "texTransform");
        yuvMvpTransform = new Matrix4Uniform(yuvProgram, "mvpTransform");

        tweenRgbaTexTransform = new Matrix4Uniform(tweenRgbaProgram, "texTransform");
        tweenRgbaMvpTransform = new Matrix4Uniform(tweenRgbaProgram, "mvpTransform");
        tweenRgbaBlend = new FloatUniform(tweenRgbaProgram, "blend");
        tweenRgbaFeather = new FloatUniform(tweenRgbaProgram, "feather");
        tweenRgbaOrientation = new FloatVectorUniform(2, tweenRgbaProgram, "orientation");
        rgbaTexTransform = new Matrix4Uniform(rgbaProgram, "texTransform");
        rgbaMvpTransform = new Matrix4Uniform(rgbaProgram, "mvpTransform");

        // Each texture registers this delegate as its listener.
        rgbaTexture0 = new Texture();
        rgbaTexture0.setListener(this);
        rgbaTexture1 = new Texture();
        rgbaTexture1.setListener(this);
        lumTexture0 = new Texture();
        lumTexture0.setListener(this);
        cbcrTexture0 = new Texture();
        cbcrTexture0.setListener(this);
        lumTexture1 = new Texture();
        lumTexture1.setListener(this);
        cbcrTexture1 = new Texture();
        cbcrTexture1.setListener(this);
    }

    /**
     * Divides featherSize by the image width when flipped and by the height otherwise. For
     * example, 128 over a height of 1024 gives 0.125. A zero divisor gives an infinite ratio in
     * float arithmetic.
     */
    public final float getFeatherRatio() {
        return flipped ? featherSize / (float) this.imageSize[0] : featherSize / (float) this.imageSize[1];
    }

    /**
     * Stages the vector on both tween programs without pushing it. The caller applies it after
     * using the program it draws with.
     */
    public final void updateOrientation() {
        if (flipped) {
            tweenRgbaOrientation.setValuesQuietly(new float[]{0, 1});
            tweenYuvOrientation.setValuesQuietly(new float[]{0, 1});
        } else {
            tweenRgbaOrientation.setValuesQuietly(new float[]{1, 0});
            tweenYuvOrientation.setValuesQuietly(new float[]{1, 0});
        }
    }
}
