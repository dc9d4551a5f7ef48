/*
 * Picks the EGL framebuffer configuration for the render thread. The constructor builds the
 * attribute list, adding an OpenGL ES 2 renderable-type requirement for version 2. chooseConfig
 * asks EGL for every config meeting that list. Among those with enough depth and stencil bits, it
 * takes the one whose red, green, blue and alpha sizes lie closest to the preferred sizes held by
 * ComponentConfigChooser. SimpleConfigChooser asks EGL for a looser minimum than the sizes it
 * scores against.
 */
package app.render.gl;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * An EGL config chooser base class for determining the format and configuration
 * of the EGL frame buffer.
 */
public abstract class EglConfigChooser implements GLSurfaceView.EGLConfigChooser {

    public int[] configSpec;
    public int version;

    public EglConfigChooser(int[] configSpec, int version) {
        this.version = version;
        // The incoming list must end with EGL_NONE. That terminator is dropped, and
        // EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT and a new EGL_NONE are appended. For the
        // 13-entry list from ComponentConfigChooser, entries 0..11 are copied and the result has
        // 15 entries.
        if (this.version == 2) {
            final int olen = configSpec.length;
            final int[] tmp = new int[olen + 2];
            final int idx = olen - 1;
            System.arraycopy(configSpec, 0, tmp, 0, idx);
            tmp[idx] = EGL10.EGL_RENDERABLE_TYPE;
            tmp[olen] = EGL14.EGL_OPENGL_ES2_BIT;
            tmp[olen + 1] = EGL10.EGL_NONE;
            configSpec = tmp;
        }
        this.configSpec = configSpec;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // Get the number of minimally matching EGL configurations
        int[] num_config = new int[1];
        // The first call passes no array and only learns how many configs match, so the second
        // call can size its array exactly.
        if (!egl.eglChooseConfig(display, configSpec, null, 0, num_config)) {
            throw new IllegalArgumentException("eglChooseConfig failed");
        }
        int numConfigs = num_config[0];
        if (numConfigs <= 0) {
            throw new IllegalArgumentException(
                    "No configs match configSpec");
        }
        // Allocate then read the array of minimally matching EGL configs
        final EGLConfig[] configs = new EGLConfig[numConfigs];
        if (!egl.eglChooseConfig(display, configSpec, configs, numConfigs,
                num_config)) {
            throw new IllegalArgumentException("eglChooseConfig#2 failed");
        }
        // Now return the "best" one
        EGLConfig config = null;
        int diff, diffBest = 1000;
        // chooseConfig relies on this object being a ComponentConfigChooser; any other subclass
        // throws ClassCastException here.
        final ComponentConfigChooser chooser = (ComponentConfigChooser) this;
        for (EGLConfig aconfig : configs) {
            // A failed attribute query counts as 0 bits.
            final int d = egl.eglGetConfigAttrib(display, aconfig, EGL10.EGL_DEPTH_SIZE, chooser.attribValue)
                    ? chooser.attribValue[0] : 0;
            final int s = egl.eglGetConfigAttrib(display, aconfig, EGL10.EGL_STENCIL_SIZE, chooser.attribValue)
                    ? chooser.attribValue[0] : 0;
            // Depth and stencil are hard minimums; a config below either is skipped, not scored.
            if ((d >= chooser.depthSize) && (s >= chooser.stencilSize)) {
                final int r = egl.eglGetConfigAttrib(display, aconfig, EGL10.EGL_RED_SIZE, chooser.attribValue)
                        ? chooser.attribValue[0] : 0;
                final int g = egl.eglGetConfigAttrib(display, aconfig, EGL10.EGL_GREEN_SIZE, chooser.attribValue)
                        ? chooser.attribValue[0] : 0;
                final int b = egl.eglGetConfigAttrib(display, aconfig, EGL10.EGL_BLUE_SIZE, chooser.attribValue)
                        ? chooser.attribValue[0] : 0;
                final int a = egl.eglGetConfigAttrib(display, aconfig, EGL10.EGL_ALPHA_SIZE, chooser.attribValue)
                        ? chooser.attribValue[0] : 0;
                // Sum of absolute per-channel differences. Wanting 5/6/5/0, a 5/6/5/0 config
                // scores 0 and an 8/8/8/8 config scores 3+2+3+8 = 16. Strict < keeps the first of
                // equal scores.
                diff = Math.abs(r - chooser.redSize) + Math.abs(g - chooser.greenSize)
                        + Math.abs(b - chooser.blueSize) + Math.abs(a - chooser.alphaSize);
                if (diff < diffBest) {
                    diffBest = diff;
                    config = aconfig;
                }
            }
        }
        // Reached when no config had enough depth and stencil, or every distance was 1000 or more.
        if (config == null) {
            throw new IllegalArgumentException("No config chosen");
        }
        return config;
    }

    public static class ComponentConfigChooser extends EglConfigChooser {

        public int depthSize, stencilSize;
        public int redSize, greenSize, blueSize, alphaSize;
        /**
         * Single scratch slot shared by every eglGetConfigAttrib call in chooseConfig.
         */
        public int[] attribValue = new int[1];

        public ComponentConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize, int version) {
            super(new int[]{
                    EGL10.EGL_RED_SIZE, redSize,
                    EGL10.EGL_GREEN_SIZE, greenSize,
                    EGL10.EGL_BLUE_SIZE, blueSize,
                    EGL10.EGL_ALPHA_SIZE, alphaSize,
                    EGL10.EGL_DEPTH_SIZE, depthSize,
                    EGL10.EGL_STENCIL_SIZE, stencilSize,
                    EGL10.EGL_NONE
            }, version);
            this.redSize = redSize;
            this.greenSize = greenSize;
            this.blueSize = blueSize;
            this.alphaSize = alphaSize;
            this.depthSize = depthSize;
            this.stencilSize = stencilSize;
        }
    }

    /**
     * This class will choose a RGB_565 surface with or without a depth buffer.
     */
    public static class SimpleConfigChooser extends ComponentConfigChooser {
        public SimpleConfigChooser(boolean withDepthBuffer, int version) {
            // EGL treats these sizes as minimums, so the list asks for at least 4 bits per color
            // channel, plus 16 depth bits when requested. The 5/6/5 written afterwards changes
            // only the preferred sizes used for scoring, which makes an RGB_565 config the closest
            // match.
            super(4, 4, 4, 0, withDepthBuffer ? 16 : 0, 0, version);
            redSize = 5;
            greenSize = 6;
            blueSize = 5;
        }
    }
}
