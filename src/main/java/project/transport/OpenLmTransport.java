/*
 * Abstract base for sending IOLMMessage objects to a server described by a Receiver. Subclasses
 * implement sending, multipart upload, the reachability check, shutdown and a state object that
 * callers can read and replace. createTransport always builds a RestJsonTransport, whatever the
 * receiver holds.
 */
package project.transport;

import java.io.File;
import java.io.IOException;

import project.configXml.Receiver;
import project.transport.json.RestJsonTransport;

/**
 * Base class for transports used to transmit messages to OpenLM servers
 */
public abstract class OpenLmTransport {

    protected Receiver receiver;

    public OpenLmTransport(Receiver receiver) {
        this.receiver = receiver;
    }

    public Receiver getReceiver() {
        return receiver;
    }

    /**
     * @param message to send
     * @return server reply as message abstraction
     * @throws OpenLmTransportException an exception with possibly an explanation respond
     */
    public abstract ServerResponseMessage send(IOLMMessage message) throws OpenLmTransportException;

    public abstract ServerResponseMessage sendMultipart(IOLMMessage message, File file, String partName) throws OpenLmTransportException;

    public abstract boolean isServerAccessible() throws OpenLmTransportException;

    /**
     * The receiver is passed on unchanged; the only call here that can raise the declared
     * IOException is the RestJsonTransport constructor.
     */
    public static OpenLmTransport createTransport(Receiver receiver) throws IOException {
        return new RestJsonTransport(receiver);
    }

    public abstract void shutdown();

    public abstract void setState(ITransportCarryoverState state);

    public abstract ITransportCarryoverState getState();
}
