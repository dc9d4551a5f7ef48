package app.share;

/**
 * a class which implements this interface can be instructed to perform an action.
 */
public interface ActionListener {
    /**
     * Called when the implementer should carry out its action.
     */
    void onAction();
}
