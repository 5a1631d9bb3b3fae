// Stand-in for the InMobi SDK (not the real SDK): only what the adapters call, written from their calls.
package com.inmobi.ads;

public class InMobiAdRequestStatus {
    private final StatusCode statusCode;

    public InMobiAdRequestStatus(StatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return "Stand-in request status " + statusCode.name();
    }

    /**
     * Only three codes here; the real enum has more.
     */
    public enum StatusCode {
        NETWORK_UNREACHABLE,
        NO_FILL,
        REQUEST_TIMED_OUT
    }
}
