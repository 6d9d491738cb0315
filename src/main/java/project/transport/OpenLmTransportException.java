/*
 * Checked exception for transport failures; it can carry the HTTP status and reason phrase of a
 * failed server reply.
 */
package project.transport;

/**
 * Transport failure, optionally carrying the HTTP status and reason of the server reply
 */
public class OpenLmTransportException extends Exception {
    public OpenLmTransportException() {
        super();
        this.httpStatus = NO_HTTP_STATUS;
        this.httpReason = null;
    }
    /**
     * A status of 0 marks a failure with no HTTP reply. Every constructor except the
     * three-argument one sets it, together with a null reason.
     */
    public static final int NO_HTTP_STATUS = 0;

    private final int httpStatus;
    private final String httpReason;

    public OpenLmTransportException(String message) {
        this(message, NO_HTTP_STATUS, null);
    }
    public OpenLmTransportException(String message, Throwable cause) {
        super(message, cause);
        this.httpStatus = NO_HTTP_STATUS;
        this.httpReason = null;
    }

    public OpenLmTransportException(String message, int httpStatus, String httpReason) {
        super(message);
        this.httpStatus = httpStatus;
        this.httpReason = httpReason;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public String getHttpReason() {
        return httpReason;
    }
}
