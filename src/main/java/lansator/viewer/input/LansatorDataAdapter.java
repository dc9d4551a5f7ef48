/*
 * Wraps one lansator object and its Magic metadata and answers what InputProcessor asks of them:
 * visible frame bounds, the start and end of the span, tilt and swipe directions, frame size,
 * whether a closed loop reaches its end, and how to clamp a frame. frameRange comes from Magic
 * when its width is positive and otherwise stays at -1, which the bound methods treat as unset.
 * Size is cached in dimensions from Magic, from the first cache file, or from the first decoded
 * frame.
 */
package lansator.viewer.input;

import app.cache.image.CacheFile;
import app.cache.image.CacheableImage;
import app.lansator.control.FrameBlenderLoader;
import lib.fyuse.viewer.internal.engine.load.model.fyuse.FyuseData;
import app.util.AppUtils;

import com.beltevik.sdk.common.Magic;
import com.beltevik.sdk.viewer.internal.codec.FrameExtractor;

/**
 * Class for exposing all relevant viewer information necessary for input processing and the like to work.
 * This assumes a valid or at least reasonably reliable Magic.
 */
public class LansatorDataAdapter {

    public FyuseData lansator;

    public Magic magic;

    public FrameExtractor frameExtractor;

    /**
     * Start and end frame from Magic; -1 marks an unset bound.
     */
    public int[] frameRange = new int[] { -1, -1 };

    /**
     * Width and height cache; 0 means not known yet and triggers another lookup.
     */
    public int[] dimensions = new int[] { 0, 0 };

    public boolean convexOnly;

    public FrameBlenderLoader orientationConfig;

    public LansatorDataAdapter(FyuseData lansator) {
        super();
        this.lansator = lansator;
        // May be null; the bound and direction methods fall back when it is.
        this.magic = lansator.magic;
        if ( magic != null && magic.getWidth() > 0 ) {
            frameRange[0] = magic.getStartFrame();
            frameRange[1] = magic.getEndFrame();
        }
        this.frameExtractor = new FrameExtractor();
        new FrameExtractor();
    }

    /**
     * Current frame's offset from the start over the start-to-end span, or -1 without a lansator or
     * a current frame. Frame 30 with span 20 to 60 gives 0.2501. The span is at least 1.
     */
    public float getProgress() {
        int cur = lansator != null ? lansator.getCurrentFrame() : -1;
        if ( cur >= 0.0f ) {
            int start = getStartBound();
            float range = Math.max(1.0f, getEndFrame() - start);
            // The added 0.0001 makes the start frame report 0.0001 rather than 0.
            return (cur - start) / range + 0.0001f;
        }
        return -1.0f;
    }

    public boolean isPortrait() {
        // Throws without a lansator object; the portrait flag itself comes from Magic.
        if ( lansator == null ) {
            throw new IllegalStateException("No Lansator stored in adapter");
        }
        return magic.isPortrait();
    }

    public void getTiltDirection(float[] output) {
        if ( lansator.mirrored ) {
            output[0] = 1.0f;
            output[1] = 0.0f;
        }
        // Writes two entries, so output needs a length of at least 2; without Magic both entries
        // are 0 and tilts have no effect.
        if (magic != null) {
            // Preset based on upright position. User correction is done later
            output[0] = magic.getIMUDirectionX();
            output[1] = magic.getIMUDirectionY();
        }
        else {
            output[0] = output[1] = 0.0f;
            AppUtils.log("LansatorDataAdp", "No magic data found, tilts disabled");
        }
    }

    public void getSwipeDirection(float[] output) {
        if ( lansator.mirrored ) {
            output[0] = -1.0f;
            output[1] = 0.0f;
        }
        // Same layout as getTiltDirection, using Magic's swipe direction; without Magic both
        // entries are 0 and swipes have no effect.
        if (magic != null) {
            // Preset based on upright position. User correction is done later
            output[0] = magic.getSwipeDirectionX();
            output[1] = magic.getSwipeDirectionY();
        }
        else {
            AppUtils.log("LansatorDataAdp", "No magic data found, swipes disabled");
            output[0] = output[1] = 0.0f;
        }
    }

    public int getWidth() {
        // Cached after the first non-zero lookup. Magic wins; otherwise the first cache file is
        // measured, which replaces the whole array and so fills the height too.
        if ( dimensions[0] != 0 ) {
            return dimensions[0];
        }
        if ( magic != null && magic.getWidth() > 0 ) {
            dimensions[0] = magic.getWidth();
        }
        else if ( lansator.getCacheFile(0) != null) {
            dimensions = frameExtractor.frameSize(lansator.getCacheFile(0));
        }
        return dimensions[0];
    }

    public int getHeight() {
        if ( dimensions[1] != 0 ) {
            return dimensions[1];
        }
        if ( magic != null && magic.getHeight() != 0 ) {
            dimensions[1] = magic.getHeight();
        }
        else if ( lansator.getCacheFile(0) != null ) {
            dimensions = frameExtractor.frameSize(lansator.getCacheFile(0));
        }
        return dimensions[1];
    }

    public int getMinVisibleFrame() {
        // An unset start of -1 leaves lowFrame as the bound.
        return Math.max(frameRange[0], lansator.lowFrame);
    }
    public int getMaxVisibleFrame() {
        // An unset end means highFrame; otherwise the smaller of the two is used.
        return frameRange[1] < 0
                ? lansator.highFrame
                : Math.min(frameRange[1], lansator.highFrame);
    }

    public boolean isAtLoopEnd() {
        boolean offsetLoopEnd = false;
        // True only for a closed loop whose visible start is not trimmed past the set start, whose
        // highFrame reaches the last processed frame or the set end, and whose lastFrame equals
        // Magic's end frame. With 120 processed frames and no end set, highFrame must be at least
        // 119.
        if ( magic != null && magic.isLoopClosed() ) {
            if ( magic != null ) {
                if ( frameRange[0] >= 0 && lansator.lowFrame > frameRange[0] ) {
                    offsetLoopEnd = false;
                }
                else if ( frameRange[1] < 0 ) {
                    offsetLoopEnd = lansator.highFrame >= magic.getNumProcessedFrames() - 1;
                }
                else {
                    offsetLoopEnd = lansator.highFrame >= frameRange[1];
                }
            }
            boolean lastFrame = lansator.lastFrame == magic.getEndFrame();
            return offsetLoopEnd && lastFrame;
        }
        return false;
    }

    public boolean needsSpecialRender() {
        // Requires convexOnly, a convex capture not taken with the front camera, and at least one
        // layer.
        return convexOnly && magic.isConvex() && !magic.isFromFrontCamera() && ( lansator.primaryLayer != null || lansator.secondaryLayer != null );
    }

    public int getEndFrame() {
        // Without Magic this falls back to the max visible frame; otherwise it is the last
        // processed index capped by a set end, so 120 processed frames with end 100 give 100, and
        // with no end give 119.
        return magic == null
                ? getMaxVisibleFrame()
                : frameRange[1] < 0
                        ? magic.getNumProcessedFrames() - 1
                        : Math.min(frameRange[1], magic.getNumProcessedFrames() - 1);
    }

    public int getStartBound() {
        // An unset start of -1 becomes 0.
        return Math.max(frameRange[0], 0);
    }

    public CacheableImage getFrame(int frameIndex) {
        CacheFile cacheFile = lansator.getCacheFile(frameIndex);

        if ( cacheFile != null ) {
            // Decodes with a 1080p size hint; the first decoded frame fills dimensions only when
            // Magic gives no width and nothing is cached yet.
            CacheableImage cached = frameExtractor.extractFrame(cacheFile, FrameExtractor.SizeHint.HINT_1080P);
            if ( cached != null && ( magic == null || magic.getWidth() == 0 ) && dimensions[0] == 0 ) {
                // Compute dimensions from first loaded frame
                dimensions[0] = cached.getWidth();
                dimensions[1] = cached.getHeight();
            }
            return cached;
        }
        return null;
    }

    public float clampFrame(float normalFrame) {
        float start = getMinVisibleFrame();
        float end = getMaxVisibleFrame();
        // When a closed loop reaches its end, overshoot wraps by end minus start: with start 0 and
        // end 59, frame -2 gives 57 and frame 61 gives 2. Otherwise the frame is clamped to the
        // visible range.
        if ( isAtLoopEnd() ) {
            if ( normalFrame < start ) {
                // Contract to closed loop
                return end - ( start - normalFrame );
            }
            else if ( normalFrame > end ) {
                return normalFrame - end + start;
            }
            return normalFrame;
        }
        return Math.min(end, Math.max( normalFrame, start ));
    }

}
