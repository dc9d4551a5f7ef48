package app.request.engine.source.model;

import com.beltevik.sdk.common.ext.LansatorDescriptor;

/** A lansator on screen, as ViewTracker records it: its uid, resource id, descriptor and shared flag. */
public class ViewItem {
    public String uid;
    public int resourceId;
    public LansatorDescriptor descriptor;
    public boolean isShared;
}
