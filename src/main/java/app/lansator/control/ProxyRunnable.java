/*
 * Runnable that calls refresh on the Refresher's outer object each time it runs.
 */
package app.lansator.control;

import app.lansator.control.LansatorBaseView.Refresher;

public class ProxyRunnable implements Runnable {

    public final Refresher owner;

    public ProxyRunnable(Refresher refresher) {
        owner = refresher;
    }

    @Override
    public void run() {
        owner.outer.refresh();
    }
}
