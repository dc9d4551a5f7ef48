package app.common;

/**
 * Priority levels, from highest to lowest.
 */
public enum Priority {
    /**
     * Declaration order is ordinal order, so IMMEDIATE has ordinal 0.
     */
    IMMEDIATE,

    HIGH,

    NORMAL,

    LOW
}
