package app.common;

/**
 * Defines the image resolution sizes.
 */
public enum Resolution {

    /**
     * Short side of at most 360 pixels.
     */
    LOW_RES(360),

    /**
     * Short side of at most 720 pixels.
     */
    MEDIUM_RES(720),

    /**
     * Short side of at most 1080 pixels.
     */
    HIGH_RES(1080);

    public int height;

    Resolution(int height) {
        this.height = height;
    }

    /**
     * Calculate image height for currently defined size and keep ratio.
     *
     * @return Height of image
     */
    public int clampHeight(int width, int height) {
        // Non-positive input gives 0 instead of dividing by zero.
        if (width <= 0 || height <= 0) {
            return 0;
        }

        if (height >= width) {
            // When width is the short side, it is capped and height scales with it. MEDIUM_RES on
            // 1080x1920: 720*1920/1080 = 1280.
            int clampedHeight = this.height * height / width;
            return height > clampedHeight ? clampedHeight : height;
        }

        // When height is the short side, it is capped directly. 1920x1080 gives 720.
        return height > this.height ? this.height : height;
    }

    /**
     * Calculate image width for currently defined size and keep ratio.
     *
     * @return Width of image
     */
    public int clampWidth(int width, int height) {
        if (width <= 0 || height <= 0) {
            return 0;
        }

        if (width >= height) {
            // Same rule for width. LOW_RES on 1920x1080: 360*1920/1080 = 640. Integer division
            // truncates.
            int clampedWidth = this.height * width / height;
            return width > clampedWidth ? clampedWidth : width;
        }

        return width > this.height ? this.height : width;
    }
}
