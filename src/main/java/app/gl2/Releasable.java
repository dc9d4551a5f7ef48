package app.gl2;

/**
 * Interface of prerequisite that can be released (if valid handle attached)
 */
public interface Releasable<T>
{
    /**
     * The type parameter is not used by release itself.
     */
    void release();
}
