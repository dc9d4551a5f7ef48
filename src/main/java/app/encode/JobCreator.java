/*
 * Wraps a resource in a new ResultJob that keeps its result type R.
 */
package app.encode;

public class JobCreator {

    public <R> ResultJob<R> create(Resource<R> resource) {
        return new ResultJob<>(resource);
    }

}
