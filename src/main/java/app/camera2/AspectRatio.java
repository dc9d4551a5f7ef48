/*
 * Enumerates three aspect ratios, each holding its width and height terms; toString joins them,
 * e.g. 16by9.
 */
package app.camera2;

public enum AspectRatio {

    ASPECT_16x9(16, 9),
    ASPECT_4x3(4, 3),
    ASPECT_1x1(1, 1);

    public int width;
    public int height;

    AspectRatio(final int width, final int height){
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString(){
        return width + "by" + height;
    }
}
