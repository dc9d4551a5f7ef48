package app.render.param;

/**
 * An adjustment control (brightness, contrast ...); several can be applied at once.
 */
public abstract class ParameterBase extends Parameter {
    public ParameterBase(String name) {
        super(name);
    }
}
