/*
 * Empty marker interface; TargetCallback declares a setter and getter for it.
 */
package app.render.tags.target;

public interface TargetMarker {}
