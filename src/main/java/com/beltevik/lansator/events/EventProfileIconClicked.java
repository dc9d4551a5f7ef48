package com.beltevik.lansator.events;

/**
 * The listener on the profile icon in a feed item is clicked
 * <p/>
 */
public class EventProfileIconClicked {

    /**
     * Final, and holds whatever username the caller passed in.
     */
    public final String username;

    /**
     * Instantiates a new EventProfileIconClicked event.
     *
     * @param username the username that was clicked.
     */
    public EventProfileIconClicked(String username) {
        this.username = username;
    }
}
