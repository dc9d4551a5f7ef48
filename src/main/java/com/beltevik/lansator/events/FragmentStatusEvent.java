/*
 * Pairs a fragment tag with one of eleven integer status codes, DEFAULT through
 * END_MOVING_TO_FULLSCREEN, and toString renders the code by name. Both fields are public and also
 * have setters, so an instance can be changed after construction.
 */
package com.beltevik.lansator.events;

import java.io.Serializable;

/**
 *  Events for fragmentStatusChange
 */

public class FragmentStatusEvent implements Serializable {
    public String currentTag;
    /**
     * Defaults to DEFAULT, though the constructor always overwrites it with its status argument.
     */
    public int currentStatus = 0;

    /**
     * Codes run from 0 to 10 without gaps; a new code needs a matching case in toString, or it
     * prints as UNKNOWN.
     */
    public final static int DEFAULT = 0;
    public final static int START = 1;
    public final static int RESUME = 2;
    public final static int PAUSE = 3;
    public final static int STOP = 4;
    public final static int BEHIND_START = 5;
    public final static int BEHIND_END = 6;
    public final static int SWITCHED_TAB_TO = 7;
    public final static int SWITCHED_TAB_AWAY = 8;

    public final static int START_MOVING_TO_FULLSCREEN = 9;
    public final static int END_MOVING_TO_FULLSCREEN = 10;

    public void setCurrentStatus(int currentStatus) {
        this.currentStatus = currentStatus;
    }

    public void setCurrentTag(String currentTag) {
        this.currentTag = currentTag;
    }

    public FragmentStatusEvent(String tag, int status) {
        this.currentTag = tag;
        this.currentStatus = status;
    }

    @Override
    public String toString() {
        // Any value outside the eleven cases, such as -1 or 11, leaves this as UNKNOWN, giving
        // {FragmentStatusEvent-UNKNOWN}.
        String status = "UNKNOWN";
        switch (currentStatus) {
            case DEFAULT: {
                status = "DEFAULT";
                break;
            }
            case START: {
                status = "START";
                break;
            }
            case RESUME: {
                status = "RESUME";
                break;
            }
            case PAUSE: {
                status = "PAUSE";
                break;
            }
            case STOP: {
                status = "STOP";
                break;
            }
            case BEHIND_START: {
                status = "BEHIND_START";
                break;
            }
            case BEHIND_END: {
                status = "BEHIND_END";
                break;
            }
            case SWITCHED_TAB_TO: {
                status = "SWITCHED_TAB_TO";
                break;
            }
            case SWITCHED_TAB_AWAY: {
                status = "SWITCHED_TAB_AWAY";
                break;
            }
            case START_MOVING_TO_FULLSCREEN: {
                status = "START_MOVING_TO_FULLSCREEN";
                break;
            } case END_MOVING_TO_FULLSCREEN: {
                status = "END_MOVING_TO_FULLSCREEN";
                break;
            }
        }
        // The tag is left out, so two fragments with the same status print the same; for example,
        // status 2 gives {FragmentStatusEvent-RESUME}.
        return "{FragmentStatusEvent-" + status + "}";
    }
}
