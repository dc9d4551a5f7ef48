package app.gl2;

/**
 * Listener that releasable resources are attached to and detached from
 */
public interface ProgramListener
{
    /**
     * Texture.setListener calls attach with the texture before it stores the listener.
     */
    void attach( Releasable call );
    void detach( Releasable call );
}
