package app.lansator.editor.share;

public class SetFlagTask implements Runnable {
    public final ShareFragment.Updater updater;

    public SetFlagTask(ShareFragment.Updater owner) {
        updater = owner;
    }

    @Override
    public void run() {
        // Sets the updater's fragment button state to 1 each time this task runs.
        ShareFragment.setButtonStateOf(updater.fragment, 1);
    }
}
