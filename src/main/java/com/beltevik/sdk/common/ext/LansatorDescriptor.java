package com.beltevik.sdk.common.ext;

import com.beltevik.sdk.common.Magic;

import beltevik.vislib.BoolVec;
import beltevik.vislib.TransformationParametersVec;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Represents a lansator, local or remote: its id, owner, sizes, slices, capture parameters
 * (Magic) and the stabilizer's dropped frames. app.model2.LansatorRecord extends it with the feed
 * fields.
 */
public class LansatorDescriptor implements Serializable {

    public static final boolean VERBOSE_FRAMES = false;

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

    public String url;

    public int lowResolutionSliceIndex;

    public long timeStamp = 0;
    public int commentsNo;
    public int likes;
    public boolean isPrivate;
    public int echoes;
    public ArrayList<Slice> slices = new ArrayList<>();

    public String address;
    public boolean hasAddress;
    public Magic magic;

    public TransformationParametersVec transformParameters = null;
    public float globalScale;
    public BoolVec droppedOffline = null;

    private LinkedList<Integer> traversalIndex = null;

    /** Byte lengths of one slice's high- and low-resolution media. */
    public static class Slice implements Serializable {
        public int index;
        public int highResolutionLength;
        public int lowResolutionLength;

        @Override
        public String toString() {
            return "Slice{index=" + index + ", high=" + highResolutionLength + ", low=" + lowResolutionLength + '}';
        }
    }

    public Magic getMagic() {
        return magic;
    }

    public void setMagic(Magic magic) {
        this.magic = magic;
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

    public String briefDescription() {
        return "LansatorDescriptor{lansatorId='" + lansatorId + "'}";
    }

    /**
     * The dropped-frame vector is indexed relative to the slice's start frame; frames past its end
     * count as kept.
     */
    public boolean dropFrame(int frameIndex, int sliceIndex) {
        if (droppedOffline != null) {
            int idx = frameIndex - getMagic().getSliceStartFrame(sliceIndex);
            if (idx < droppedOffline.size()) {
                return droppedOffline.get(idx);
            }
        }
        return false;
    }

    public void setStabilizationInfo(BoolVec droppedOffline, TransformationParametersVec transformParameters, float globalScale) {
        this.droppedOffline = droppedOffline;
        this.transformParameters = transformParameters;
        this.globalScale = globalScale;
    }

    /**
     * Slice order for loading: the thumbnail slice first, then outwards, left before right
     * (thumbnail slice 2 of 5 gives 2, 1, 3, 0, 4). Built once and cached.
     */
    public LinkedList<Integer> sliceTraversalIndex() {
        if (traversalIndex == null) {
            traversalIndex = new LinkedList<>();
            final int thumbnailSlice = getMagic().getThumbSlice();
            final int slicesNumber = getMagic().getNoSlices();
            traversalIndex.add(thumbnailSlice);
            for (int d = 1; ; d++) {
                int left = thumbnailSlice - d;
                if (left >= 0) traversalIndex.add(left);
                int right = thumbnailSlice + d;
                if (right < slicesNumber) traversalIndex.add(right);
                if (right >= slicesNumber && left < 0) break;
            }
        }
        return traversalIndex;
    }
}
