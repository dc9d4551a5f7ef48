package app.image.processing.scheduler;

/** Options of a slice task: its name, and whether progress and completion go to its jobs. */
public class TaskOptions {
    public final String name;
    public final boolean reportProgress;
    public final boolean reportCompletion;

    public TaskOptions(Builder builder) {
        this.name = builder.name;
        this.reportProgress = builder.reportProgress;
        this.reportCompletion = builder.reportCompletion;
    }

    public static class Builder {
        public String name = "task";
        public boolean reportProgress = true;
        public boolean reportCompletion = true;

        public TaskOptions build() {
            return new TaskOptions(this);
        }
    }
}
