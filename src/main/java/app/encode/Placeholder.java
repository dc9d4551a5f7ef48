package app.encode;

/**
 * Base type with a shared default instance.
 */
public abstract class Placeholder {

    /**
     * Single shared instance, created once when this class is initialized.
     */
    public static final Placeholder INSTANCE = new EmptyPlaceholder();

}
