/*
 * Platform-specific source of established TCP connection counts, grouped by local port.
 */
package project.configXml.monitor;

import java.io.IOException;

public interface OSUtils {
    ConnectionInfo getEstablishedConnections() throws IOException;
}
