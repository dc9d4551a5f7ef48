package app.lansator.control;

import app.lansator.control.LansatorBaseView.DataApplier;

public class DataRunnable implements Runnable {

    public final DataApplier owner;

    public DataRunnable(DataApplier dataApplier) {
        owner = dataApplier;
    }

    @Override
    public void run() {
        // lansatorData is read when this runs, not when it is created.
        owner.outer.setLansatorData(owner.outer.lansatorData);
    }
}
