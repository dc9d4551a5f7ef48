package com.beltevik.sdk.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The capture parameters of one lansator (the "fy" object of an item record): frame range and
 * slices, swipe direction, curvature, rotation mode, size and flags.
 */
public class Magic implements Serializable {

    private float directionX;
    private float directionY;
    private int numProcessedFrames;
    private float curvature;
    private int thumbnailIndex;
    private int frontCamera;
    private boolean android;
    private int flags;
    private int[] bounds;
    /** Each slice is {start frame, end frame, extra}. */
    private List<int[]> slices = new ArrayList<>();
    private int stabilizationDataFrameOffset;
    private boolean horiz;
    private int rotationMode;
    private int width;
    private int height;
    private int cameraWidth;
    private int cameraHeight;
    private int thumbSlice;
    private int endFrame = -1;

    public void setDirectionX(float directionX) {
        this.directionX = directionX;
    }

    public void setDirectionY(float directionY) {
        this.directionY = directionY;
    }

    public float getSwipeDirectionX() {
        return directionX;
    }

    public float getSwipeDirectionY() {
        return directionY;
    }

    public void setNumProcessedFrames(int numProcessedFrames) {
        this.numProcessedFrames = numProcessedFrames;
    }

    public int getNumProcessedFrames() {
        return numProcessedFrames;
    }

    public void setCurvature(float curvature) {
        this.curvature = curvature;
    }

    public float getCurvature() {
        return curvature;
    }

    public void setThumbnailIndex(int thumbnailIndex) {
        this.thumbnailIndex = thumbnailIndex;
    }

    public int getThumbnailIndex() {
        return thumbnailIndex;
    }

    public void setFrontCamera(int frontCamera) {
        this.frontCamera = frontCamera;
    }

    public boolean isFromFrontCamera() {
        return frontCamera > 0;
    }

    public void setAndroid(boolean android) {
        this.android = android;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }

    public void setBounds(int[] bounds) {
        this.bounds = bounds;
    }

    public void setSlicesLength(int length) {
        slices = new ArrayList<>(length);
    }

    public void addSlice(int startFrame, int endFrame, int extra) {
        slices.add(new int[]{startFrame, endFrame, extra});
    }

    public int getNoSlices() {
        return slices.size();
    }

    public int getSliceStartFrame(int slice) {
        return slices.get(slice)[0];
    }

    public int getSliceEndFrame(int slice) {
        return slices.get(slice)[1];
    }

    /** The first frame of the first slice. */
    public int getStartFrame() {
        return slices.isEmpty() ? 0 : slices.get(0)[0];
    }

    public void setEndFrame(int endFrame) {
        this.endFrame = endFrame;
    }

    /** The set end frame, else the end of the last slice. */
    public int getEndFrame() {
        return endFrame >= 0 || slices.isEmpty() ? endFrame : slices.get(slices.size() - 1)[1];
    }

    public void setStabilizationDataFrameOffset(int offset) {
        this.stabilizationDataFrameOffset = offset;
    }

    public void setHoriz(boolean horiz) {
        this.horiz = horiz;
    }

    public boolean getHoriz() {
        return horiz;
    }

    public void setRotation_mode(int rotationMode) {
        this.rotationMode = rotationMode;
    }

    public int getRotationMode() {
        return rotationMode;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public void setCameraWidth(int cameraWidth) {
        this.cameraWidth = cameraWidth;
    }

    public void setCameraHeight(int cameraHeight) {
        this.cameraHeight = cameraHeight;
    }

    public void setThumbSlice(int thumbSlice) {
        this.thumbSlice = thumbSlice;
    }

    public int getThumbSlice() {
        return thumbSlice;
    }
}
