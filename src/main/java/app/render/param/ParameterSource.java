package app.render.param;

import app.settings2.Preferences;

/**
 * An effect that holds controls: the effect nodes of a filter graph.
 */
public interface ParameterSource extends Preferences<Parameter> {
}
