package app.net;

/**
 * Timeout and retry settings of a request.
 */
public class RetryPolicy {
    /** The current timeout in milliseconds. */
    public int timeoutMs;

    /** The current retry count. */
    public int retryCount;

    /**
     * The maximum number of attempts.
     */
    public final int maxRetries;

    /**
     * The backoff multiplier for the policy.
     */
    public final float backoffMultiplier;

    /**
     * Constructs a new retry policy.
     * @param initialTimeoutMs The initial timeout for the policy.
     * @param maxNumRetries The maximum number of retries.
     * @param backoffMultiplier Backoff multiplier for the policy.
     */
    public RetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        // retryCount is not set here, so it starts at 0. This class only holds the values and does
        // no arithmetic with the multiplier.
        this.timeoutMs = initialTimeoutMs;
        this.maxRetries = maxNumRetries;
        this.backoffMultiplier = backoffMultiplier;
    }
}
