/*
 * Lists the stages of a job in declared order, ending with FINISHED.
 */
package app.encode;

public enum JobStage {
    INITIALIZE,
    DATA_CACHE,
    SOURCE,
    METADATA,
    FINISHED
}
