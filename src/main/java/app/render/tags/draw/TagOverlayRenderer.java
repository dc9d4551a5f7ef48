package app.render.tags.draw;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import app.auth2.RenderCallback;
import app.gl2.FullScreenQuad;
import app.gl2.Matrix4Uniform;
import app.gl2.Shader2;
import app.gl2.ShaderProgram;
import app.gl2.Texture;
import app.gl2.VertexShader;
import app.gl2.VertexShader2;

import com.beltevik.sdk.common.rendering.RenderDelegate;
import com.beltevik.sdk.viewer.tags.model.Tag2DTracker;

/**
 * Renders tags as overlay
 */

public class TagOverlayRenderer implements RenderCallback {

    public Tag2DTracker mTracker;
    public TagLabelRenderer label;

    public ShaderProgram shaderProgram; // Simple shader program for our drawing
    public Texture labelTexture; // Our label renderered texture

    public int viewport[] = { 0, 0 };

    public Matrix4Uniform matrixUniform;
    public FullScreenQuad vertexAttribute; // Fullscreen vertex attribute

    public long lastRefresh = 0;
    public RectF bounds = null;

    public boolean initialized = false;

	public TagOverlayRenderer(String text, Tag2DTracker tracker) {
        mTracker = tracker;
        label = new TagLabelRenderer(mTracker,text);
	}

    @Override
    public void onSizeChanged(int width, int height) {
        // Pixel size used to turn label pixels into clip-space scale and to reset glViewport
        // before drawing.
        viewport[0] = width;
        viewport[1] = height;
    }

    public boolean hasTag( int z ) {
        Tag2DTracker tracker = mTracker;
        // A frame counts only if the tracker has a point there and the style is visible.
        return tracker != null && tracker.hasPoint(z) && tracker.getLansator().visible == true;
    }

    @Override
    public void onDelegateAttached( RenderDelegate renderDelegate ) {
        // GL objects are built once and kept until onDelegateDetached clears initialized.
        if (!initialized) {
            // Prepare shader program for drawing
            Shader2<VertexShader2> vertexShader = new VertexShader2(
                "#version 100\n" +
                "attribute vec4 vertex;\n" +
                "varying mediump vec2 texCoord;\n" +
                "uniform highp mat4 mvpMatrix;\n" +
                "void main() {\n" +
                "  gl_Position = mvpMatrix*vec4(vertex.xy,0,1);\n" +
                "  texCoord = vertex.zw;\n" +
                "}");
            Shader2<VertexShader> fragmentShader =new VertexShader(
                "#version 100\n" +
                "uniform sampler2D textureMap;\n" +
                "varying mediump vec2 texCoord;\n" +
                "void main () {\n" +
                "    gl_FragColor = texture2D(textureMap,texCoord.xy);\n" +
                "}\n"
            );
            // Create full screen vertex attribute and shader program
            ShaderProgram shaderProgram = new ShaderProgram();
            shaderProgram.addShader(vertexShader);
            shaderProgram.addShader(fragmentShader);
            shaderProgram.link();
            this.shaderProgram = shaderProgram;
            // The quad needs the linked program to look up the vertex attribute, so it follows
            // link.
            vertexAttribute = new FullScreenQuad(this.shaderProgram, "vertex", true);
            this.shaderProgram.setTextureUnit(0, "textureMap");
            matrixUniform = new Matrix4Uniform(this.shaderProgram, "mvpMatrix");
            // Shader objects are no longer needed once linked into the program.
            vertexShader.release();
            fragmentShader.release();
            initialized = true;
        }



        // Zoom is a fractional frame position. At 3.4, frames 3 and 4 are checked, and the label
        // shows if either has a tag. Otherwise bounds are cleared so touches miss it.
        if(renderDelegate == null || (!hasTag((int) Math.floor(renderDelegate.getZoom())) && !hasTag((int) Math.ceil(renderDelegate.getZoom())))) {
            bounds = null;
            return;
        }
        // refresh the texture
        if (  (mTracker.hasPoint((int) Math.floor(renderDelegate.getZoom())) || mTracker.hasPoint((int) Math.ceil(renderDelegate.getZoom()))) && mTracker.getLansator().visible) {
            // Render only if the last update was younger than when the texture was created
            if (mTracker.getLansator().timestamp > lastRefresh || labelTexture == null ) {
                // Passing the current texture reuses it. The refresh stamp gates the next redraw.
                labelTexture = label.renderLabel( mTracker.getLansator(), labelTexture );
                lastRefresh = System.nanoTime();
            }
        } else {
            bounds = null;
            return;
        }

       float zoom = renderDelegate.getZoom();

        // compute the transformed matrix, including position
        float[] matrix;
        // With an identity matrix the quad is drawn untransformed in clip space.
        if (label.getAnchor() == null ) {
            matrix = new float[16];
            Matrix.setIdentityM(matrix, 0);
        } else {
            boolean animating = renderDelegate.isAnimating();
            // it is positioned at the attachment point, displaced for
            // the anchor, and scaled
            float[] T = {0, 0, 0, 1};
            Tag2DTracker.Point2 p1;
            Tag2DTracker.Point2 p2;
            PointF pointF = null;
            // Retrieve physical point
            if ( (mTracker.hasPoint((int) Math.floor(zoom)) || mTracker.hasPoint((int) Math.ceil(zoom))) && mTracker.getLansator().visible) {
                // One of the two points may be null when only one neighbouring frame is tagged.
                p1 = mTracker.getPoint((int) Math.floor(zoom));
                p2 = mTracker.getPoint((int) Math.ceil(zoom));
                if ( p1 != null && p2 != null ) {
                    // interpolate between the two frames
                    float f = zoom - (float) Math.floor(zoom);
                    float px = 2.0f * (p1.x + (p2.x-p1.x) * f) - 1.0f;
                    float py = -2.0f * (p1.y + (p2.y-p1.y) * f) + 1.0f;
                    pointF = new PointF(px,py);
                } else {
                    if (p1 != null) {
                        float px = 2.0f * p1.x - 1.0f;
                        float py = -2.0f * p1.y + 1.0f;
                        pointF = new PointF(px,py);
                    } else {
                        float px = 2.0f * p2.x - 1.0f;
                        float py = -2.0f * p2.y + 1.0f;
                        pointF = new PointF(px,py);
                    }
                }
            } else {
                throw new IllegalStateException("The requested frame has no tag");
            }
            // T is the attachment point after the delegate's matrix and becomes the label
            // translation below.
            Matrix.multiplyMV(T,0, renderDelegate.getMatrix(),0, new float[] {pointF.x,pointF.y,0,1},0);

            // this is the model matrix
            matrix = new float[16];
            // apply the label rotation
            float[] R = new float[16];
            Matrix.setIdentityM(R, 0);
            float[] rotAxisWorld = {0, 1, 0, 0};
            float[] rotAxisView  = new float[4];

            // The world up axis in view space shows whether the view is turned by 90 degrees.
            Matrix.multiplyMV(rotAxisView, 0, renderDelegate.getMatrix(), 0, rotAxisWorld, 0);

            // If up stays mostly vertical, the label is left unrotated.
            boolean rotate = (Math.abs(rotAxisView[0]) < Math.abs(rotAxisView[1]));

            if ( rotate ) {
                /* do nothing */;
            }
            else {
                // Otherwise the label turns -90 or 90 degrees about z depending on the axis
                // direction, but never while the delegate is animating.
                if ( rotAxisView[0] > 0.1f ) {
                    if (!animating) {
                        Matrix.rotateM(R, 0, -90, 0, 0, 1);
                    }
                }
                else {
                    if ( !animating ) {
                        Matrix.rotateM(R, 0, 90, 0, 0, 1);
                    }
                }
            }


            // Remeasures only when the style is newer than the last measure. Cached styles use the
            // bitmap size, others the text size.
            if (label.mTracker.getLansator().timestamp > label.lastUpdate) {
                if (label.mTracker.getLansator().isCached()) {
                    label.measureBitmap(label.size,null);
                } else {
                    // otherwise we measure the text
                    Paint paint = new Paint();
                    paint.setTextSize(label.mTracker.getLansator().getTextSize());
                    paint.setAntiAlias(true);
                    label.measureText(label.text,paint,label.size,null);
                }

                // enlarge label
                if ( label.showBackground ) {
                    // Adds the tail strip so the height matches the rendered bitmap.
                    label.size[1] += label.lineHeight;
                }
                label.lastUpdate = System.nanoTime();
            }

            float[] S = { label.size[0], label.size[1],0,0 }; // the size (label dimension)
            float[] sM = new float[16];

            // compute the screen location of the anchor by rotating the anchor point
            float[] angchor = new float[4];
            float[] RotS = new float[4];

            // compute the offset a
            // this creates a value a = [-1 , 1]
            float[] a = { (label.getAnchor().x - label.size[0] / 2) * 2.0f / label.size[0], (label.getAnchor().y - label.size[1] / 2) * 2.0f / label.size[1], 0, 0 };
            // rotate the size vector, this is required in
            // order to compute the correct anchor offset
            // (for portrait / landscape)
            Matrix.multiplyMV(RotS, 0, R, 0, S, 0);

            // Rotated size as clip-space scale: 128 pixels on a 1080-pixel viewport gives 2 * 128
            // / 1080 ≈ 0.237. abs keeps the scale positive after a 90-degree turn.
            float scaleX = 2.0f * Math.abs( RotS[0] ) / viewport[0];
            float scaleY = 2.0f * Math.abs( RotS[1] ) / viewport[1];

            // scale relative to the viewport
            Matrix.setIdentityM( sM, 0 );
            Matrix.scaleM( sM, 0, scaleX, scaleY, 1 );
            // combine the scale and rotate
            Matrix.multiplyMM(matrix, 0, sM, 0, R, 0);

            // offset the anchor vector by s size, it will be inserted into the matrix below
            Matrix.multiplyMV(angchor, 0, matrix, 0, a, 0);
            // set the label translation
            matrix[12] = T[0] + angchor[0] + matrix[12];
            matrix[13] = T[1] + angchor[1] + matrix[13];
        }

        // compute-bounding box in order to allow touch events
        float p[] = { -1.f, -1.0f, 0, 1};
        float q[] = {  1.0f,  1.0f, 0, 1};
        float s[] = new float[4];
        float e[] = new float[4];
        Matrix.multiplyMV(s, 0, matrix, 0, p, 0);
        Matrix.multiplyMV(e, 0, matrix, 0, q, 0);
        // compute the bounding box for the label for touch interaction
        float l = Math.min( s[0], e[0] );
        float t = Math.min( s[1], e[1] );
        float r = Math.max( s[0], e[0] );
        float b = Math.max( s[1], e[1] );
        bounds = new RectF(l,t,r,b);

        // alpha blending for the label
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Reset viewport (we don't want to make tags smaller or larger)
        GLES20.glViewport(0, 0, viewport[0], viewport[1]);

        // Draw label to the screen
        shaderProgram.use();
        // Unit 0 matches the textureMap sampler set at initialization.
        labelTexture.bind(0);
        matrixUniform.setMatrix(matrix);
        matrixUniform.apply();
        vertexAttribute.draw();

        shaderProgram.unuse();

        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public void onDelegateDetached( RenderDelegate renderDelegate ) {
        // Release GPU resources before we go
        if (shaderProgram != null) {
            // Clearing initialized below makes the next attach rebuild the program, quad and
            // uniform.
            shaderProgram.release();
        }
        if (labelTexture != null) {
            labelTexture.release();
        }
        shaderProgram = null;
        labelTexture = null;
        initialized = false;
	}
}
