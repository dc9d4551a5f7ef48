package app.encode;

/**
 * A wrapper to keep reference between the instance of the viewer and the loader
 * for it.
 */
public class ViewerJobPair {

    public LoaderTask viewer;
    public AsyncJob job;

    public ViewerJobPair(LoaderTask viewer, AsyncJob job) {
        this.viewer = viewer;
        this.job = job;
    }

}
