/*
 * Draws only the first image of the bundle, choosing a YUV or an RGBA program by that image's
 * format, and never blends. pause builds both programs through createPrograms, then the quads and
 * textures, and logs rather than throws if any step fails. setFrameTime picks the program, uploads
 * pixels when dirty and binds textures under the lock, then draws with those locals after the lock
 * is released. After a drawn frame it records the tween value for getZoom and notifies the overlay
 * compositor and the listener.
 */
package app.render.view;

import android.opengl.GLES20;
import android.opengl.Matrix;

import app.auth2.ShaderResources;
import app.cache.image.CacheableImage.ImageFormat;
import app.gl2.FullScreenQuad;
import app.gl2.Matrix4Uniform;
import app.gl2.Shader2.ShaderException;
import app.gl2.ShaderProgram;
import app.gl2.Texture;
import app.gl2.VertexShader;
import app.gl2.VertexShader2;
import app.render.delegate.BaseRenderDelegate;
import app.render.factory.ScaleHolder;

import com.beltevik.sdk.core.codec.jpeg.BitmapLansatorImage;
import com.beltevik.sdk.viewer.codec.pdq.PDQLansatorImage;

import app.util.AppUtils;

/**
 * A delegate that draws the first image of the bundle, YUV or RGBA, transformed and without blending.
 */
public class SimpleRenderDelegate extends BaseRenderDelegate<ScaleHolder> {
    public Texture lumTexture;
    public Texture cbcrTexture;
    public FullScreenQuad yuvGeometry;
    public ShaderProgram yuvProgram;
    public Matrix4Uniform yuvTexTransform;
    public Matrix4Uniform yuvMvpTransform;
    public Texture rgbaTexture;
    public FullScreenQuad rgbaGeometry;
    public ShaderProgram rgbaProgram;
    public Matrix4Uniform rgbaMvpTransform;
    public Matrix4Uniform rgbaTexTransform;

    /**
     * Tween value of the last drawn frame. It is -1 before the first draw and after pause.
     */
    public float progress = -1;

    /**
     * Passed to the constructors of both quads in pause.
     */
    public boolean tween;
    public float[] mvpMatrix;


    /**
     * Construct an instance of this class.
     *
     * @param tween flag passed on to the geometry of both programs
     */
    public SimpleRenderDelegate(boolean tween) {
        mvpMatrix = new float[16];
        Matrix.setIdentityM(mvpMatrix, 0);
        this.tween = tween;
    }

    @Override
    public void setFrameTime(long frameTime) {
        ShaderProgram program = null;
        FullScreenQuad geometry = null;
        Matrix4Uniform mvpTransform = null;
        Matrix4Uniform texTransform = null;
        float progress = -1;
        boolean draw = false;
        synchronized (this) {
            // A frame is drawn only with a bundle holding at least one image and a non-zero frame
            // time. Otherwise the view is just cleared.
            if (this.imageBundle != null && frameTime != 0 && this.imageBundle.getRendererCount() > 0) {
                progress = this.imageBundle.tweeningInfo.value;
                ImageFormat imageFormat = this.imageBundle.getRenderer(0).getFormat();
                if (imageFormat == ImageFormat.YUV) {
                    program = yuvProgram;
                    geometry = yuvGeometry;
                    if (dirty) {
                        PDQLansatorImage yuvLansatorImage = (PDQLansatorImage) this.imageBundle.getRenderer(0);
                        // If the first renderer is null, dirty stays set so the upload is tried
                        // again on the next frame. The textures are still bound with whatever they
                        // held before.
                        if (yuvLansatorImage != null) {
                            yuvLansatorImage.uploadToTextures(lumTexture, cbcrTexture);
                            dirty = false;
                        } else {
                            AppUtils.log("NoTweenRenderDel", "Illegal image " + this.imageBundle.getRenderer(0) + " found in bundle");
                        }
                    }
                    lumTexture.bind(0);
                    cbcrTexture.bind(1);
                    mvpTransform = yuvMvpTransform;
                    texTransform = yuvTexTransform;
                } else {
                    program = rgbaProgram;
                    geometry = rgbaGeometry;
                    if (dirty) {
                        ((BitmapLansatorImage) this.imageBundle.getRenderer(0)).loadTexture(rgbaTexture);
                        dirty = false;
                    }
                    rgbaTexture.bind(0);
                    mvpTransform = rgbaMvpTransform;
                    texTransform = rgbaTexTransform;
                }
                draw = true;
                // The texture transform takes scratchMatrix while the lock is held, and apply()
                // pushes it after the program is in use.
                texTransform.setMatrix(scratchMatrix);
            }
        }

        GLES20.glViewport(0, 0, this.viewSize[0], this.viewSize[1]);
        // Clears to opaque black, unlike BlendRenderDelegate's transparent clear.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);


        if (draw) {
            program.use();
            // multiplyTransform runs after use(). Its result in mvpMatrix goes to the uniform and
            // is also what getMatrix returns.
            multiplyTransform(mvpMatrix);
            mvpTransform.setMatrix(mvpMatrix);
            mvpTransform.apply();
            texTransform.apply();
            geometry.draw();
            program.unuse();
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
        super.pause();
        // Any exception from building shaders or quads is logged and swallowed. A failed call then
        // leaves the fields it had already set plus the older values of the rest.
        try {
            progress = -1;
            createPrograms();
            // The quads are built after createPrograms because each one needs its program.
            rgbaGeometry = new FullScreenQuad(rgbaProgram, "inGeomTex", this.tween);
            attach(rgbaGeometry);

            yuvGeometry = new FullScreenQuad(yuvProgram, "inGeomTex", this.tween);
            attach(yuvGeometry);

            rgbaTexture = new Texture();
            rgbaTexture.setListener(this);

            lumTexture = new Texture();
            lumTexture.setListener(this);

            cbcrTexture = new Texture();
            cbcrTexture.setListener(this);
        } catch (Exception e) {
            AppUtils.logException("NoTweenRenderDel", "Cannot initialize render delegate", e);
        }
    }

    /**
     * Builds one vertex shader shared by the RGBA and YUV programs and links each program, then
     * assigns sampler units and uniforms. Unit 0 is the RGBA texture or the luminance plane, and
     * unit 1 is the chroma plane, matching the binds in setFrameTime. ShaderException propagates
     * to pause, which logs it.
     */
    public final void createPrograms() throws ShaderException {
        VertexShader2 vertexShader = new VertexShader2(ShaderResources.default_delegate_vert);
        attach(vertexShader);

        VertexShader rgbaFragmentShader = new VertexShader(ShaderResources.rgb_notween_delegate_frag);
        attach(rgbaFragmentShader);
        VertexShader yuvFragmentShader = new VertexShader(ShaderResources.yuv420sp_notween_delegate_frag);
        attach(yuvFragmentShader);

        rgbaProgram = new ShaderProgram();
        rgbaProgram.addShader(vertexShader);
        rgbaProgram.addShader(rgbaFragmentShader);
        rgbaProgram.link();
        attach(rgbaProgram);

        rgbaProgram.setTextureUnit(0, "rgbaTexture");
        rgbaMvpTransform = new Matrix4Uniform(rgbaProgram, "mvpTransform");
        rgbaTexTransform = new Matrix4Uniform(rgbaProgram, "texTransform");

        yuvProgram = new ShaderProgram();
        yuvProgram.addShader(vertexShader);
        yuvProgram.addShader(yuvFragmentShader);
        yuvProgram.link();
        attach(yuvProgram);

        yuvProgram.setTextureUnit(0, "lumPlane");
        yuvProgram.setTextureUnit(1, "cbcrPlane");
        yuvMvpTransform = new Matrix4Uniform(yuvProgram, "mvpTransform");
        yuvTexTransform = new Matrix4Uniform(yuvProgram, "texTransform");
    }
}
