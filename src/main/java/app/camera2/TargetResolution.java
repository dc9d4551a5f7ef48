/*
 * Lists fixed capture resolutions, each pairing an android.util.Size with its AspectRatio. They
 * come in 16:9, 4:3 and 1:1 variants for heights 640 through 1440, plus 3840x2160 and 2592x1944.
 * Each Size is built once per constant. sortByArea orders a caller's list in place by pixel count,
 * and toString formats as width x height, e.g. 1280x720.
 */
package app.camera2;

import android.util.Size;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public enum TargetResolution {
    TARGET_1136x640(1136,640,AspectRatio.ASPECT_16x9),
    TARGET_854x640(854,640,AspectRatio.ASPECT_4x3),
    TARGET_640x640(640,640,AspectRatio.ASPECT_1x1),
    TARGET_1280x720(1280, 720, AspectRatio.ASPECT_16x9),
    TARGET_960x720(960,720,AspectRatio.ASPECT_4x3),
    TARGET_720x720(720,720, AspectRatio.ASPECT_1x1),
    TARGET_1920x1080(1920, 1080, AspectRatio.ASPECT_16x9),
    TARGET_1440x1080(1440,1080,AspectRatio.ASPECT_4x3),
    TARGET_1080x1080(1080,1080, AspectRatio.ASPECT_1x1),
    TARGET_2560x1440(2560, 1440, AspectRatio.ASPECT_16x9),
    TARGET_1920x1440(1920,1440,AspectRatio.ASPECT_4x3),
    TARGET_1440x1440(1440,1440, AspectRatio.ASPECT_1x1),
    TARGET_3840x2160(3840, 2160, AspectRatio.ASPECT_16x9),
    TARGET_2592x1944(2592 , 1944, AspectRatio.ASPECT_4x3);

    public Size size;
    public AspectRatio aspectRatio;

    TargetResolution(int width, int height, AspectRatio aspectRatio){
        this.size = new Size(width, height);
        this.aspectRatio = aspectRatio;
    }

    public AspectRatio getAspectRatio(){
        return aspectRatio;
    }

    /**
     * Pixel count, e.g. TARGET_1920x1080 gives 2073600.
     */
    public long getArea() {
        return size.getWidth() * size.getHeight();
    }

    @Override
    public String toString(){
        return size.getWidth() + "x" + size.getHeight();
    }

    /**
     * Sorts resolution list in a ascending or descending order according to its area.
     * @param list the resolution list to be sorted.
     * @param ascending the order of sorting.
     */
    public static void  sortByArea(List<TargetResolution> list, final boolean ascending){
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(final Object o1, final Object o2) {
                TargetResolution first = (TargetResolution) o1;
                TargetResolution second = (TargetResolution) o2;
                long lhs;
                long rhs;
                // For descending order the operands are swapped instead of negating the result, so
                // 1280x720 (921600) sorts before 854x640 (546560).
                if(ascending) {
                    lhs = first.getArea();
                    rhs = second.getArea();
                }
                else {
                    lhs = second.getArea();
                    rhs = first.getArea();
                }
                // Equal areas compare as 0, and Collections.sort is stable, so such entries keep
                // their input order.
                return Long.compare(lhs, rhs);
            }
        });
    }



}
