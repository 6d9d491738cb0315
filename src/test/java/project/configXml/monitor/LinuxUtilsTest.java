/*
 * Opens a loopback TCP connection and checks that LinuxUtils.getEstablishedConnections counts it
 * on the server's port. It runs once with IPv4-only sockets and once with default dual-stack
 * sockets.
 */
package project.configXml.monitor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.jupiter.api.Test;

class LinuxUtilsTest {
    @Test
    void countsAnEstablishedConnectionOnItsLocalPort() throws Exception {
        countsAConnection(ServerSocketChannel.open(StandardProtocolFamily.INET), SocketChannel.open(StandardProtocolFamily.INET));
        // dual-stack sockets, which ss prints as [::ffff:127.0.0.1]:port
        countsAConnection(ServerSocketChannel.open(), SocketChannel.open());
    }

    static void countsAConnection(ServerSocketChannel server, SocketChannel client) throws Exception {
        // Both channels are closed when the block ends, even if an assertion fails. The accepted
        // channel is closed by the inner block.
        try (ServerSocketChannel s = server; SocketChannel c = client) {
            // Binding to port 0 lets the system pick a free port, which is read back right after.
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            int port = ((InetSocketAddress) server.getLocalAddress()).getPort();
            try (SocketChannel accepted = connect(client, server, port)) {
                ConnectionInfo info = new LinuxUtils().getEstablishedConnections();
                // Each end of the connection is counted, so the total is at least two. The checks
                // use >= because other connections on the machine are counted too.
                assertTrue(info.getPortToConnectionsNumber().getOrDefault(port, 0) >= 1);
                assertTrue(info.getTotalConnections() >= 2);
            }
        }
    }

    /**
     * A blocking connect finishes the handshake, so accept returns the server end of the
     * connection.
     */
    static SocketChannel connect(SocketChannel client, ServerSocketChannel server, int port) throws Exception {
        client.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        return server.accept();
    }
}
