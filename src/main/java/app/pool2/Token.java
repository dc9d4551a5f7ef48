package app.pool2;

/**
 * Parameter type of the {@link StateVerifier} constructor.
 */
public abstract class Token {
}
