package app.image.processing;

/** The EGL configuration an offscreen FrameRenderer is made with. */
public interface CodecConfig {
    int[] getConfigAttributes();
}
