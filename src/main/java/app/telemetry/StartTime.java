/*
 * Records the Clock time, in nanoseconds, at which the object is built.
 */
package app.telemetry;

import app.executor.Clock;

public class StartTime
{

    public long startTime;

    public StartTime()
    {
        this.startTime = Clock.nowNanos();
    }
}
