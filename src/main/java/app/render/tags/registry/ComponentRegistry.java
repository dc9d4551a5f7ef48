/*
 * One-method hook taking a Context, Job and JobRegistry to register components.
 */
package app.render.tags.registry;

import android.content.Context;

import app.common.Job;
import app.encode.JobRegistry;

public interface ComponentRegistry {
    void registerComponents(Context context, Job glide, JobRegistry registry);
}
