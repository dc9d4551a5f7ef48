package app.render.core.gl.filter.param.node;

/**
 * Filter node ids. The id is the node's priority, so the graph runs the nodes in this order:
 * the ones that read neighbouring pixels first, the clamp last.
 */
public enum FilterType {
    SHARPEN(1),
    BLUR(2),
    TONECURVE(3),
    BRIGHTNESS(4),
    CONTRAST(5),
    EXPOSURE(6),
    SATURATION(7),
    SKINTONESATURATION(8),
    HIGHLIGHTSHADOW(9),
    VIGNETTE(10),
    CLAMP(11);

    public final int id;

    FilterType(int id) {
        this.id = id;
    }
}
