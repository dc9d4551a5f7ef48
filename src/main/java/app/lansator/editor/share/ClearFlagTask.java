package app.lansator.editor.share;

/**
 * Runnable that sets the expanded flag of the updater's fragment back to false when run.
 */
public class ClearFlagTask implements Runnable {
    public final ShareFragment.Updater owner;

    public ClearFlagTask(ShareFragment.Updater updater) {
        owner = updater;
    }

    @Override
    public void run() {
        ShareFragment.setExpandedOf(owner.fragment, false);
    }
}
