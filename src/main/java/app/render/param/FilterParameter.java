package app.render.param;

/**
 * A control chosen in the filter (tone) panel.
 */
public abstract class FilterParameter extends Parameter {
    public FilterParameter(String name) {
        super(name);
    }
}
