package app.effect;

import app.filter.node.FilterNode;

/**
 * One effect node ready to be run over an image, with its control set.
 */
public class Effect {
    public final FilterNode node;

    public Effect(FilterNode node) {
        this.node = node;
    }
}
