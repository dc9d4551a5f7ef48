/*
 * Records whether a pooled object is released: setReleased(true) stores a new exception marking
 * where the release happened, and checkNotReleased throws IllegalStateException with it as the
 * cause.
 */
package app.pool2;

public class StateVerifier {
    public volatile RuntimeException releaseTrace;

    public static StateVerifier create() {
        return new StateVerifier(null /*token*/);
    }

    public StateVerifier(Token token) {
    }

    public void setReleased(boolean isReleased) {
        if (isReleased) {
            releaseTrace = new RuntimeException("Released");
        } else {
            releaseTrace = null;
        }
    }

    public boolean checkNotReleased() {
        if (releaseTrace != null) {
            throw new IllegalStateException("Already released", releaseTrace);
        }
        return false;
    }
}
