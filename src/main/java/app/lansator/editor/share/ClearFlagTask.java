package app.lansator.editor.share;

/**
 * Runnable that collapses the updater's fragment (its expanded card) once the editor has loaded.
 */
public class ClearFlagTask implements Runnable {
    public final EditFragmentCallback owner;

    public ClearFlagTask(EditFragmentCallback updater) {
        owner = updater;
    }

    @Override
    public void run() {
        owner.fragment.setExpanded(false);
    }
}
