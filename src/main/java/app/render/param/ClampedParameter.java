package app.render.param;

/**
 * A tone curve: its value is the curve's strength, 0..1, full by default. The filter collection
 * keeps at most one, and it is saved as the lansator's selected filter.
 */
public abstract class ClampedParameter extends FilterParameter implements EmptyMarker {
    public ClampedParameter(String name) {
        super(name);
    }

    @Override
    public float getDefaultValue() {
        return 1;
    }

    @Override
    public float getMaxValue() {
        return 1;
    }

    @Override
    public float getMinValue() {
        return 0;
    }
}
