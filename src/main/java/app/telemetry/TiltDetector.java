package app.telemetry;

import app.request.tilt.TiltCounterPool;

/**
 * <p/>
 * Detects tilts from a stream of angle samples. A tilt is counted when the accumulated change
 * in one direction, or the range between the min and max sample while the direction is
 * undecided, reaches the threshold.
 */
public class TiltDetector
{

    public int lastSample = 0;

    public int accumulatedTilt = 0;

    public TiltDirection direction = TiltDirection.TILT_DIRECTION_UNDECIDED;

    public boolean hasLastSample;

    public boolean hasMin;

    public boolean hasMax;

    public int minSample;

    public int maxSample;

    public TiltCounterPool.Counter tiltCounter;

    public void release()
    {
        TiltCounterPool.InstanceHolder.INSTANCE.release(tiltCounter);
    }

    /**
     * tiltCounter must be set through loadProfile before a tilt is detected. The first sample
     * after a reset is only stored.
     */
    public void onSample(int sample,int angleThreshold)
    {

        if (!hasLastSample)
        {
            hasLastSample = true;
            lastSample = sample;
            return;
        }
        else
        {
            // track the min and max sample while the direction is undecided
            if(direction == TiltDirection.TILT_DIRECTION_UNDECIDED)
            {
                if(!hasMax)
                {
                    maxSample = sample;
                    hasMax = true;
                }
                else
                {
                    maxSample = Math.max(maxSample, sample);
                }

                if(!hasMin)
                {
                    minSample = sample;
                    hasMin = true;
                }
                else
                {
                    minSample = Math.min(minSample, sample);
                }
            }

            // With a direction set, a rise adds to the total in FORWARD and resets it in BACKWARD.
            // A fall does the opposite. An equal sample adds 0.
            if(direction != TiltDirection.TILT_DIRECTION_UNDECIDED && lastSample != sample)
            {
                if(lastSample < sample)
                {
                    if(direction == TiltDirection.TILT_DIRECTION_BACKWARD)
                    {
                        accumulatedTilt = 0;
                    }
                    else if(direction == TiltDirection.TILT_DIRECTION_FORWARD)
                    {
                        // consolidate forward tilt
                        accumulatedTilt += sample-lastSample;
                    }
                }
                else if(lastSample > sample)
                {
                    if(direction == TiltDirection.TILT_DIRECTION_FORWARD)
                    {
                        accumulatedTilt = 0;
                    }
                    else if(direction == TiltDirection.TILT_DIRECTION_BACKWARD)
                    {
                        // consolidate backward tilt
                        accumulatedTilt += sample-lastSample;
                    }
                }
            }
            else
            {
                // consolidate away from no tilt
                accumulatedTilt += sample-lastSample;
            }

            int autoThreshold = 10;

            // derive the threshold from the given angle threshold if it is set
            if(angleThreshold > 0)
            {
                // For example, 5 gives ceil(4.0) = 4, and 20 gives 16, capped to 10.
                autoThreshold = (int)Math.min(10, Math.ceil(angleThreshold*.8f));
            }

            // Categorized as absolute tilt decision (tilt is exactly this far in the last direction)
            boolean isAbsoluteTiltDecision = Math.abs(accumulatedTilt) + 1 >= autoThreshold;

            // Categorized as relative tilt decision (min/max range while undecided is this far)
            boolean isRelativeTiltDecision = ((direction == TiltDirection.TILT_DIRECTION_UNDECIDED) &&
                    ((maxSample - minSample) + 1 >= autoThreshold));

            // Decide if any tilt was detected
            if (isAbsoluteTiltDecision || isRelativeTiltDecision)
            {
                // A total of zero, which can happen on a range-only decision, counts as BACKWARD.
                direction = (accumulatedTilt < 0) ? TiltDirection.TILT_DIRECTION_FORWARD : TiltDirection.TILT_DIRECTION_BACKWARD;

                this.tiltCounter.addTilt();

                accumulatedTilt = 0;
                hasLastSample = false;
                maxSample = 0;
                minSample = 0;
                hasMax = hasMin = false;

            }
        }
        // This overrides the reset above, so the next sample is compared with this one.
        lastSample = sample;
        hasLastSample = true;

    }

    /**
     * Sets up a tilt detector to report tilt counts for specified profileId
     *
     * @param profileId id the tilt counter is requested for
     */
    public void loadProfile(String profileId)
    {
        TiltCounterPool pool = TiltCounterPool.InstanceHolder.INSTANCE;
        pool.release(this.tiltCounter);
        this.tiltCounter = pool.getCounter(profileId);

        lastSample = 0;
        accumulatedTilt = 0;
        direction = TiltDirection.TILT_DIRECTION_UNDECIDED;

        hasLastSample = false;
        maxSample = 0;
        minSample = 0;
        hasMax = hasMin = false;
    }
}
