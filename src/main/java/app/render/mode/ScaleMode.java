package app.render.mode;

/**
 * How an image is fitted into a window of another aspect ratio.
 */
public enum ScaleMode {
    NONE,
    ZOOM_TO_CROP, //    crop top/down or left/right, image fills window
    ZOOM_TO_FIT     // add padding, image inside window
}
