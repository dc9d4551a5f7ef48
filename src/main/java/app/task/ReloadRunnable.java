/*
 * Forces a reload of the given gallery loader each time it runs.
 */
package app.task;

public class ReloadRunnable implements Runnable {
	public final LansatorGalleryLoader loader;

	public ReloadRunnable(LansatorGalleryLoader loader) {
		this.loader = loader;
	}

	@Override
	public void run() {
		loader.forceLoad();
	}
}
