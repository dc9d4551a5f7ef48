package app.render.param;

import app.effect.Effect;
import app.filter.node.FilterNode;

/**
 * One named control of an image effect. Its value runs from getMinValue() to getMaxValue() and
 * starts at getDefaultValue(); the panels move it through the normalized progress [0..1].
 */
public abstract class Parameter implements Cloneable {
    public final String name;
    public float value;
    public boolean valueSet;

    public Parameter(String name) {
        this.name = name;
    }

    public abstract float getDefaultValue();

    public abstract float getMaxValue();

    public abstract float getMinValue();

    public abstract Class<? extends FilterNode> getEffectClass();

    public String getName() {
        return name;
    }

    public float getValue() {
        return valueSet ? value : getDefaultValue();
    }

    public void setRawValue(float value) {
        this.value = value;
        valueSet = true;
    }

    public float getProgress() {
        final float range = getMaxValue() - getMinValue();
        return range == 0 ? 0 : (getValue() - getMinValue()) / range;
    }

    public void setNormalized(float progress) {
        setRawValue(getMinValue() + progress * (getMaxValue() - getMinValue()));
    }

    public void reset() {
        valueSet = false;
    }

    /**
     * The effect node of this control, or null when no node backs it.
     */
    public Effect createEffect() {
        final Class<? extends FilterNode> c = getEffectClass();
        if (c == null) {
            return null;
        }
        try {
            final FilterNode node = c.newInstance();
            node.setControl(this);
            return new Effect(node);
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
