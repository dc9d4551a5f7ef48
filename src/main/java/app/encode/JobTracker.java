/*
 * Keeps, per thread pool, a list of the AsyncJob objects handed to that pool so they can be
 * queried, removed or cancelled together. submit records a job before executing it, remove
 * releases a job and drops it from whichever list holds it, and cancelAll flags every job and
 * pulls back those the pool had not started. Every method locks the map itself, so map changes and
 * list scans do not interleave; each list is also synchronized on its own.
 */
package app.encode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

public class JobTracker {
    /**
     * Lists are created lazily in submit and never taken out, so an empty list can stay for a
     * pool; isEmpty therefore checks each list rather than the map.
     */
    public final Map<ThreadPoolExecutor, List<AsyncJob>> jobsByExecutor = new HashMap();

    public void clear() {
        synchronized (this.jobsByExecutor) {
            this.jobsByExecutor.clear();
        }
    }

    public void submit(AsyncJob job, ThreadPoolExecutor executor) {
        synchronized (this.jobsByExecutor) {
            List<AsyncJob> jobs = (List) this.jobsByExecutor.get(executor);
            if (jobs == null) {
                jobs = Collections.synchronizedList(new ArrayList());
                this.jobsByExecutor.put(executor, jobs);
            }
            // The job is listed before execute runs it, so a later remove for that job finds it in
            // the list.
            jobs.add(job);
            executor.execute(job);
        }
    }

    public void remove(AsyncJob job) {
        synchronized (this.jobsByExecutor) {
            // Release happens even when the job is in no list; the loop stops at the first list
            // that held it, so a job leaves at most one list.
            job.release(false);
            for (List<AsyncJob> jobs : this.jobsByExecutor.values()) {
                if (jobs.remove(job)) {
                    return;
                }
            }
        }
    }

    public boolean isEmpty() {
        synchronized (this.jobsByExecutor) {
            for (List<AsyncJob> jobs : this.jobsByExecutor.values()) {
                if (!jobs.isEmpty()) {
                    return false;
                }
            }
            return true;
        }
    }

    public void cancelAll() {
        synchronized (this.jobsByExecutor) {
            for (Map.Entry<ThreadPoolExecutor, List<AsyncJob>> entry : this.jobsByExecutor.entrySet()) {
                ThreadPoolExecutor executor = (ThreadPoolExecutor) entry.getKey();
                Iterator<AsyncJob> iterator = ((List) entry.getValue()).iterator();

                while (iterator.hasNext()) {
                    AsyncJob job = (AsyncJob) iterator.next();
                    // Setting the flag and calling cancelWork reach running jobs too, but
                    // executor.remove succeeds only for jobs still queued; only those are unlisted
                    // and released with true, while running jobs stay listed.
                    job.cancelled = true;
                    job.cancelWork();
                    if (executor.remove(job)) {
                        iterator.remove();
                        job.release(true);
                    }
                }
            }
        }
    }
}
