package app.auth2;

/** One of the two frames a blend mixes (see FrameBlenderLoader.BlendingInfo). */
public class FrameHolder {
}
