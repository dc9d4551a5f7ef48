package app.render.param;

/**
 * Marks a control whose range is set from outside (e.g. the trim range).
 */
public interface Configurable {
}
