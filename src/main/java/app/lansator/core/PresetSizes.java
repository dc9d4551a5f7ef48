/*
 * Shared constant sizes: 1280x720 and 1136x640 as ImageSize, and 1280x720 as a CGSize.
 */
package app.lansator.core;

import com.beltevik.lansator.CGSize;

public class PresetSizes {
    public static final ImageSize hdSize = new ImageSize(1280, 720);
    public static final ImageSize lowSize = new ImageSize(1136, 640);
    public static final CGSize floatSize = new CGSize(1280.0, 720.0);
}
