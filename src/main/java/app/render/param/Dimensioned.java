package app.render.param;

/**
 * Marks an effect node that uses more than one control value.
 */
public interface Dimensioned {
}
