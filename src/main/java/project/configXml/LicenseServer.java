/*
 * Holds a license server's host name and its list of Port objects, linking each added port back to
 * this server. The host is resolved once, at construction. The no-argument constructor and the
 * wildcard-address case use getDefaultAddress, and lookup failures fall back to "localhost". Ports
 * are added directly, merged by port number, or deleted together with their Registry properties.
 */
package project.configXml;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.lmsettings.Registry;

public class LicenseServer {
    /**
     * default logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(LicenseServer.class);
    private String host = "localhost";
    private ArrayList<Port> ports = new ArrayList<>();

    /**
     * Create LicenseServer with default name
     */
    public LicenseServer() {
        host = getDefaultAddress();
        logger.debug(String.format("New License Server named [%s] Created.", host));
    }

    public static String getDefaultAddress() {
        try {
            InetAddress localMachine = InetAddress.getLocalHost();
            String canonicalHostName = localMachine.getCanonicalHostName();
            if (!canonicalHostName.equals(localMachine.getHostAddress())) {
                return canonicalHostName;
            }

            return localMachine.getHostName();
        } catch (UnknownHostException e) {
            logger.error(e.getMessage(), e);

            return "localhost";
        }
    }

    /**
     * Create LicenseServer with custom name
     *
     * @param host LicenseServer detected name
     */
    public LicenseServer(String host) {
        try {
            //Name lookup to determine correct host
            InetAddress address = InetAddress.getByName(host);
            this.host = address.isAnyLocalAddress() ? getDefaultAddress() : host;
            logger.debug(String.format("New License Server named [%s] Created.", this.host));
        } catch (UnknownHostException e) {
            logger.error(e.getMessage(), e);
            this.host = "localhost";
        }
    }

    /**
     * @param port to be added
     * @return index of added port
     */
    public int addPort(Port port) {
        port.setLicenseServer(this);
        ports.add(port);
        // The index is the port's position just after appending, e.g. 0 for the first port. It
        // shifts if earlier ports are deleted later.
        return ports.size() - 1;
    }

    /**
     * @return ports collection
     */
    public ArrayList<Port> getPorts() {
        if (ports == null) {
            ports = new ArrayList<>();
        }
        return ports;
    }

    /**
     * @return the host
     */
    public String getHost() {
        return host;
    }

    /**
     * @param host the host to set
     */
    public void setHost(String host) {
        this.host = host;
    }

    public void mergeDetectedPort(Port p) {
        for (Port existing : ports) {
            // A port for which any existing entry's isSamePortNumber returns true is dropped. Only
            // otherwise is it added, and linked back, through addPort.
            if (existing.isSamePortNumber(p)) {
                return;
            }
        }
        addPort(p);
    }

    public void deletePort(Port port) {
        ports.remove(port);
        // Registry properties are deleted by type and port number even when the port was not in
        // the list.
        Registry.deleteProperties(port.getType(), port.getPortAsNumber());
    }


}
