package app.lansator.core.listener;

/**
 * Empty tag interface; implementing it adds no methods.
 */
public interface Marker {

}
