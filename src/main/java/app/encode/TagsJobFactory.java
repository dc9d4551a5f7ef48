/*
 * Supplies the pool with new TagsJob instances, each built with the pool held by the binding given
 * at construction.
 */
package app.encode;

import app.pool2.Factory;

public class TagsJobFactory implements Factory {
    public final JobRegistry.JobBinding binding;

    public TagsJobFactory(JobRegistry.JobBinding res) {
        this.binding = res;
    }

    @Override
    public Object create() {
        return new TagsJob(this.binding.pool);
    }
}
