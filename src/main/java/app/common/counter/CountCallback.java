package app.common.counter;

import app.common.tilt.listener.TiltListener;

/**
 * The tilt counter's callback for one item, under the name the viewer imports it by.
 */
public interface CountCallback extends TiltListener {
}
