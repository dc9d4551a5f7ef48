package com.beltevik.sdk.common;

import java.io.Serializable;

/**
 * The capture metadata of one item (the "fy" object of a record, isd_magic.dat of a local capture):
 * frame size, slices, swipe direction and the flags the viewer reads.
 */
public class Magic implements Serializable {

    /** Flag bits of {@link #getFlags()}. */
    public static final int FLAG_LOOP_CLOSED = 1;
    public static final int FLAG_CONVEX = 2;

    public int width;
    public int height;
    public int cameraWidth;
    public int cameraHeight;
    public boolean has_tweens = true;

    private float directionX;
    private float directionY;
    private int numProcessedFrames;
    private float curvature;
    private int thumbnailIndex;
    private int frontCamera;
    private boolean android;
    private int flags;
    private int[] bounds;
    private int[] sliceStart = new int[0];
    private int[] sliceEnd = new int[0];
    private int[] sliceDirection = new int[0];
    private int sliceCount;
    private int stabilizationDataFrameOffset;
    private boolean horiz;
    private int rotation_mode;
    private int thumbSlice;
    private int startFrame = -1;
    private int endFrame = -1;
    private String deviceId;
    private String uniqueDeviceId;

    public void setWidth(int width) { this.width = width; }
    public int getWidth() { return width; }
    public void setHeight(int height) { this.height = height; }
    public int getHeight() { return height; }
    public void setCameraWidth(int cameraWidth) { this.cameraWidth = cameraWidth; }
    public void setCameraHeight(int cameraHeight) { this.cameraHeight = cameraHeight; }
    public void setDirectionX(float directionX) { this.directionX = directionX; }
    public void setDirectionY(float directionY) { this.directionY = directionY; }
    public float getSwipeDirectionX() { return directionX; }
    public float getSwipeDirectionY() { return directionY; }
    /** The device moves against the swipe: tilting right shows what a swipe to the left shows. */
    public float getIMUDirectionX() { return -directionX; }
    public float getIMUDirectionY() { return -directionY; }
    public void setNumProcessedFrames(int numProcessedFrames) { this.numProcessedFrames = numProcessedFrames; }
    public int getNumProcessedFrames() { return numProcessedFrames; }
    public float getCurvature() { return curvature; }
    public void setCurvature(float curvature) { this.curvature = curvature; }
    public void setThumbnailIndex(int thumbnailIndex) { this.thumbnailIndex = thumbnailIndex; }
    public void setFrontCamera(int frontCamera) { this.frontCamera = frontCamera; }
    public boolean isFromFrontCamera() { return frontCamera > 0; }
    public void setAndroid(boolean android) { this.android = android; }
    public void setFlags(int flags) { this.flags = flags; }
    public void setBounds(int[] bounds) { this.bounds = bounds; }
    public void setStabilizationDataFrameOffset(int offset) { this.stabilizationDataFrameOffset = offset; }
    public void setHoriz(boolean horiz) { this.horiz = horiz; }
    public boolean getHoriz() { return horiz; }
    public void setRotation_mode(int rotationMode) { this.rotation_mode = rotationMode; }
    public int getRotationMode() { return rotation_mode; }
    public boolean isPortrait() { return rotation_mode == 2; }
    public void setThumbSlice(int thumbSlice) { this.thumbSlice = thumbSlice; }
    public int getThumbSlice() { return thumbSlice; }
    public boolean isLoopClosed() { return (flags & FLAG_LOOP_CLOSED) != 0; }
    public boolean isConvex() { return (flags & FLAG_CONVEX) != 0 || curvature > 0; }
    /** Frames run in the swipe direction when the recorded direction is not negative. */
    public boolean isForward() { return directionX + directionY >= 0; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getDeviceId() { return deviceId; }
    public String getUniqueDeviceId() { return uniqueDeviceId != null ? uniqueDeviceId : deviceId; }

    /** Makes room for {@code count} slices; {@link #addSlice} fills them in order. */
    public void setSlicesLength(int count) {
        sliceStart = new int[count];
        sliceEnd = new int[count];
        sliceDirection = new int[count];
        sliceCount = 0;
    }

    public void addSlice(int start, int end, int direction) {
        if (sliceCount == sliceStart.length) {
            sliceStart = java.util.Arrays.copyOf(sliceStart, sliceCount + 1);
            sliceEnd = java.util.Arrays.copyOf(sliceEnd, sliceCount + 1);
            sliceDirection = java.util.Arrays.copyOf(sliceDirection, sliceCount + 1);
        }
        sliceStart[sliceCount] = start;
        sliceEnd[sliceCount] = end;
        sliceDirection[sliceCount] = direction;
        sliceCount++;
    }

    public int getNoSlices() { return sliceCount; }
    public int getSliceStartFrame(int slice) { return sliceStart[slice]; }
    public int getSliceEndFrame(int slice) { return sliceEnd[slice]; }
    public int getSliceFrames(int slice) { return sliceEnd[slice] - sliceStart[slice]; }

    public void setStartFrame(int startFrame) { this.startFrame = startFrame; }
    /** The set start frame, else the start of the first slice. */
    public int getStartFrame() { return startFrame >= 0 || sliceCount == 0 ? Math.max(startFrame, 0) : sliceStart[0]; }
    public void setEndFrame(int endFrame) { this.endFrame = endFrame; }
    /** -1 while unset. */
    public int getEndFrame() { return endFrame; }

    /**
     * The rotation that shows the content upright for a device held at {@code orientation}
     * degrees: a capture made in portrait (rotation mode 2) needs a quarter turn less.
     */
    public int computeGravityOrientation(int orientation) {
        int rotation = isPortrait() ? orientation : orientation + 90;
        return ((rotation % 360) + 360) % 360;
    }
}
