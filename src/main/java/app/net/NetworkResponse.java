package app.net;

import java.util.Map;

/**
 * Data and headers of a network response.
 */
public class NetworkResponse {
    /** Raw data from this response. */
    public final byte[] data;

    /** Response headers. */
    public final Map<String, String> headers;

    /** True if the data was not modified. */
    public final boolean notModified;

    /**
     * Creates a new network response.
     * @param statusCode the HTTP status code
     * @param data Response body
     * @param headers Headers returned with this response
     * @param notModified True if the data was not modified
     * @param networkTimeMs Network time in milliseconds
     */
    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers,
            boolean notModified, long networkTimeMs) {
        // statusCode and networkTimeMs are accepted but not stored. data and headers are kept by
        // reference, so later changes to them show through.
        this.data = data;
        this.headers = headers;
        this.notModified = notModified;
    }

}
