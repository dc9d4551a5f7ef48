/*
 * Reports download progress for one slice of a DpaWorkItem as a byte count, on top of the consumed
 * flag from EventCommon. Instances can be refilled through update, which also clears that flag so
 * a reused object starts unconsumed.
 */
package com.beltevik.lansator.events;

import com.beltevik.lansator.DpaWorkItem;

public class EventDownloadSliceProgress extends EventCommon {

    public int sliceIndex = 0;
    public long bytes = 0;

    public DpaWorkItem dpaWorkItem;
    public boolean isLowResolution = true;

    public EventDownloadSliceProgress(DpaWorkItem dpaWorkItem, int slice, long bytes) {
        this.dpaWorkItem = dpaWorkItem;
        this.sliceIndex = slice;
        this.bytes = bytes;
        // The first constructor and update derive the flag from the work item's resolution, so a
        // null item throws; the second constructor takes the flag as given.
        isLowResolution = (dpaWorkItem.resolution == DpaWorkItem.Resolution.LOW);
    }

    public EventDownloadSliceProgress(DpaWorkItem dpaWorkItem, int slice, long bytes, boolean isLowResolution) {
        this.dpaWorkItem = dpaWorkItem;
        this.sliceIndex = slice;
        this.bytes = bytes;
        this.isLowResolution = isLowResolution;
    }

    public String toString() {
        // Dereferences dpaWorkItem.lansator, so it throws if either of them is null.
        return "{D_prog:" + dpaWorkItem.lansator.lansatorId + "," + sliceIndex + "," + bytes + "}";
    }

    public void update(DpaWorkItem dpaWorkItem, int slice, long bytes) {
        this.dpaWorkItem = dpaWorkItem;
        this.sliceIndex = slice;
        this.bytes = bytes;
        isLowResolution = (dpaWorkItem.resolution == DpaWorkItem.Resolution.LOW);
        resetEvent();
    }
}
