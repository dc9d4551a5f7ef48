package com.beltevik.lansator.events;

/**
 * A hash tag was clicked
 */
public class EventHashTagClicked {

    /**
     * Final, so it is set once by the constructor and holds whatever the caller passed.
     */
    public final String hashTag;

    /**
     * Instantiates a new EventHashTagClicked
     *
     * @param hashTag the hash tag that was clicked.
     */
    public EventHashTagClicked(String hashTag) {
        this.hashTag = hashTag;
    }
}
