/*
 * Reports processing progress as a slice index and frame index within a DpaWorkItem, with the
 * consumed flag from EventCommon.
 */
package com.beltevik.lansator.events;

import com.beltevik.lansator.DpaWorkItem;

public class EventProcessSliceProgress extends EventCommon{

    public int sliceIndex = 0;
    public int frameIndex = 0;
    public DpaWorkItem dpaWorkItem;

    public EventProcessSliceProgress(DpaWorkItem dpaWorkItem, int slice, int frame){
        this.dpaWorkItem = dpaWorkItem;
        this.sliceIndex = slice;
        this.frameIndex = frame;
    }

    public String toString(){
        // Prints the work item through its own toString, whereas the download event prints the
        // lansator id.
        return "{P_prog:" + dpaWorkItem + "," + sliceIndex + "," + frameIndex + "}";
    }

    /**
     * Overwrites all three fields in place and clears the consumed flag, so one instance can be
     * reused; unlike the download event, there is no resolution to recompute.
     */
    public void update(DpaWorkItem dpaWorkItem, int slice, int frame){
        this.dpaWorkItem = dpaWorkItem;
        this.sliceIndex = slice;
        this.frameIndex = frame;
        resetEvent();
    }
}
