package app.lansator.editor.share;

public class SetFlagTask implements Runnable {
    public final EditFragmentCallback updater;

    public SetFlagTask(EditFragmentCallback owner) {
        updater = owner;
    }

    @Override
    public void run() {
        // Sets the updater's fragment button state to BUTTON_LOCAL (1) each time this task runs.
        updater.fragment.setButtonState(EnhanceShareFragment.BUTTON_LOCAL);
    }
}
