/*
 * Subclass of OpenLmTransportException, so handlers for that type also catch it; like its parent,
 * it can carry an HTTP status and reason.
 */
package project.transport;

/**
 * This exception instructs further processing to stop transmitting further requests or stop processing request at all
 */
public class StopTransmittingException extends OpenLmTransportException {
    public StopTransmittingException(String message) {
        super(message);
    }

    public StopTransmittingException(String message, int httpStatus, String httpReason) {
        super(message, httpStatus, httpReason);
    }
}
