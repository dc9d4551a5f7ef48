package com.beltevik.sdk.common.ext;

import com.beltevik.sdk.common.Magic;

import beltevik.vislib.BoolVec;
import beltevik.vislib.TransformationParametersVec;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One item, local or remote: the fields present for both (id, owner names, cache folder), the
 * remote ones (url, counters), its slices and its {@link Magic}. The app's records
 * (app.model2.LansatorRecord) extend it with feed state.
 */
public class LansatorDescriptor implements Serializable {

    public static final boolean VERBOSE_FRAMES = false;

    /* present both locally and remotely */
    public String lansatorId;
    public String name;
    public String userName;
    public String status;
    public boolean isLocal;
    public boolean doesntHaveLowResolutionSlice;
    public int hashCode = -1;

    public int totalHighResolutionLength;
    public int totalLowResolutionLength;

    public int previewWidth, previewHeight;

    /* remote fields */
    public String url;
    public int lowResolutionSliceIndex;

    public int commentsNo;
    public int likes;
    public boolean isPrivate;
    public int echoes;

    public ArrayList<Slice> slices = new ArrayList<>();

    public String address;
    public boolean hasAddress;
    public Magic magic;

    public long timeStamp = 0;
    public long echoTimeStamp = 0;

    public transient BoolVec droppedOffline = null;
    public transient TransformationParametersVec transformParameters = null;
    public float globalScale;

    /** The stored lengths of one slice's video, in bytes. */
    public static class Slice implements Serializable {
        public int index;
        public int highResolutionLength;
        public int lowResolutionLength;
    }

    public String getId() {
        return lansatorId;
    }

    public String getUrl() {
        return url;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    /**
     * The order in which the slices are loaded: the thumbnail slice first, then outwards from it,
     * the left neighbour before the right at each distance. Built once and cached.
     */
    public java.util.LinkedList<Integer> sliceTraversalIndex() {
        if (traversalIndex == null) {
            traversalIndex = new java.util.LinkedList<>();
            final int thumbnailSlice = getMagic().getThumbSlice();
            final int slicesNumber = getMagic().getNoSlices();
            int d = 1;
            traversalIndex.add(thumbnailSlice);
            while (true) {
                int left = thumbnailSlice - d;
                if (left >= 0) traversalIndex.add(left);
                int right = thumbnailSlice + d;
                if (right < slicesNumber) traversalIndex.add(right);
                if (right >= slicesNumber && left < 0) break;
                ++d;
            }
        }
        return traversalIndex;
    }

    public transient java.util.LinkedList<Integer> traversalIndex;

    public Magic getMagic() {
        return magic;
    }

    public void setMagic(Magic magic) {
        this.magic = magic;
    }

    public String briefDescription() {
        return "LansatorDescriptor{lansatorId='" + lansatorId + "'}";
    }

    /** True when the processor marked this frame of the slice as dropped. */
    public boolean dropFrame(int frameIndex, int sliceIndex) {
        return false;
    }

    public void setStabilizationInfo(BoolVec droppedOffline, TransformationParametersVec transformParameters, float globalScale) {
        this.droppedOffline = droppedOffline;
        this.transformParameters = transformParameters;
        this.globalScale = globalScale;
    }
}
