package app.auth2;

/**
 * A width and height kept as doubles.
 */
public class Size2 {
    public double width;
    public double height;

    public Size2(double width, double height) {
        this.width = width;
        this.height = height;
    }
}
