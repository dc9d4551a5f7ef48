/*
 * Carries a consumed flag that starts false; consumeEvent sets it and resetEvent clears it for
 * reuse.
 */
package com.beltevik.lansator.events;

public class EventCommon {


    private boolean eventConsumed  = false;

    public void consumeEvent(){
        eventConsumed = true;
    }


    public boolean isEventConsumed() {
        return eventConsumed;
    }

    public void resetEvent(){
        eventConsumed = false;
    }
}
