/*
 * Serializable record of a filter choice: its type, an integer strength and whether it is applied,
 * defaulting to the default type, strength 50 and not applied.
 */
package com.beltevik.lansator.filtering;

import java.io.Serializable;

/**
 * Used as a model for filter item that specifies some initial filter settings.
 */
public class FilterItem implements Serializable {

    /**
     * Fixed so that instances serialized earlier still deserialize; changing it makes them
     * incompatible.
     */
    private static final long serialVersionUID = 1L;

    private FilterType type = FilterType.DEFAULT;
    private int strength = 50;
    private boolean applied = false;

    public int getStrength ()
    {
        return strength;
    }

    public FilterType getType ()
    {
        return type;
    }

    public boolean isApplied ()
    {
        return applied;
    }

    public void setApplied (boolean applied)
    {
        this.applied = applied;
    }

    /**
     * No range check is done on strength.
     */
    public void setStrength (int strength)
    {
        this.strength = strength;
    }

    public void setType (FilterType type)
    {
        this.type = type;
    }

    @Override
    public String toString ()
    {
        return type.getName () + "\t Strength:" + strength + "\t applied:" + applied;
    }

}
