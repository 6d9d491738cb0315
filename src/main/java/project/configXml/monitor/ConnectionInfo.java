/*
 * Immutable pair of a total established-connection count and a map from local port to connection
 * count, built by the OSUtils implementations. The map is stored as given, not copied.
 */
package project.configXml.monitor;

import java.util.Map;

public class ConnectionInfo {
    private final int totalConnections;
    private final Map<Integer, Integer> portToConnectionsNumber;

    public ConnectionInfo(int totalConnections, Map<Integer, Integer> portToConnectionsNumber) {
        this.totalConnections = totalConnections;
        this.portToConnectionsNumber = portToConnectionsNumber;
    }

    public int getTotalConnections() {
        return totalConnections;
    }

    public Map<Integer, Integer> getPortToConnectionsNumber() {
        return portToConnectionsNumber;
    }

}
