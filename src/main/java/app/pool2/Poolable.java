package app.pool2;

/**
 * An optional interface for pooled values. {@link CreatingPool} marks instances implementing it
 * as released or in use through their {@link StateVerifier}.
 */
public interface Poolable {
    /**
     * Implementations must return a non-null verifier, because the pool calls it on every get and
     * put.
     */
    StateVerifier getVerifier();
}
