/*
 * Broker message carrying an HTTP port and a version string; suitableToCurrentConfig returns true,
 * so it suits every configuration.
 */
package project.commands;

import tools.messaging.AbstractBrokerMessage;

public class BroadcastUILocation extends AbstractBrokerMessage {

    public final int httpPort;
    public final String version;

    public BroadcastUILocation(int httpPort, String version) {
        this.httpPort = httpPort;
        this.version = version;
    }

    @Override
    public boolean suitableToCurrentConfig() {
        return true;
    }
}
