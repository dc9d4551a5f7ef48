package app.share;

/**
 * Marker interface for objects that can be tapped.
 */
public interface Tappable {
    void onTap();
}
