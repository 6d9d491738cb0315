/*
 * Holds one polled license SERVER as JAXB attributes (name, port, request time, status) with its
 * FEATURE children. Instances come from fromPort or the constructors, are filled through
 * addFeature, and can be combined with another poll result through merge. toXML validates first,
 * logging warnings only, then marshals. validate cascades to Feature.validate and User.validate,
 * and User.validate compares session start times with this server's request time.
 */
package project.unifiedXml;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.Port;

@SuppressWarnings({"WeakerAccess", "unused"})
@XmlRootElement(name = "SERVER")
public class Server implements Serializable{
    private static final long serialVersionUID = 1012367608135635194L;

    private static final Logger logger = LoggerFactory.getLogger(Server.class);

    String name;
    int port;
    long requestTimeUtc;
    String status;

    List<Feature> features;

    public Server() {
    }

    public Server(String name, int port, long requestTimeUtc, String status) {
        this.name = name;
        this.port = port;
        this.requestTimeUtc = requestTimeUtc;
        this.status = status;
    }

    // Stamps status "ok" and the current wall-clock time, so the result passes the request-time
    // check in validate.
    public static Server fromPort(Port port) {
        Server server = new Server();
        server.setStatus("ok");
        server.setRequestTimeUtc(System.currentTimeMillis());
        server.setName(port.getServerName());
        server.setPort(port.getPortAsNumber());
        return server;
    }

    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlAttribute
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @XmlAttribute(name = "request_time_utc")
    public long getRequestTimeUtc() {
        return requestTimeUtc;
    }

    public void setRequestTimeUtc(long requestTimeUtc) {
        this.requestTimeUtc = requestTimeUtc;
    }

    @XmlAttribute(name = "server_status")
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @XmlElement(name = "FEATURE")
    public List<Feature> getFeatures() {
        return features;
    }

    public void setFeatures(List<Feature> features) {
        this.features = features;
    }

    public void printXml(OutputStream out) throws JAXBException {
        // Builds a new JAXBContext from the runtime class on every call.
        JAXBContext jaxbContext = JAXBContext.newInstance(this.getClass());
        Marshaller marshaller = jaxbContext.createMarshaller();
        // Formatted output adds line breaks and indentation to the XML.
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        marshaller.marshal(this, out);
    }

    @Override
    public String toString() {
        return "Server{" +
               "name='" + name + '\'' +
               ", port=" + port +
               ", requestTimeUtc=" + requestTimeUtc +
               ", server_status='" + status + '\'' +
               ", features=" + features +
               '}';
    }

    public String toXML() {
        // Validation here only logs. The isWarnEnabled guard skips the walk over features and
        // users when warnings are off, and problems never block the output.
        if (logger.isWarnEnabled()) {
            validate(logger::warn);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            printXml(out);
            // The marshaller writes UTF-8.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (JAXBException e) {
            // Wraps the checked JAXBException so that toXML callers need not declare it.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    // Requires a non-blank name, a positive port and a positive request time, then validates each
    // feature against this server.
    public void validate(Consumer<String> errorConsumer) {
        if (StringUtils.isBlank(this.name)) {
            errorConsumer.accept("No port name");
        }
        if (this.port <= 0) {
            errorConsumer.accept("Invalid port number " + this.port);
        }
        if (this.requestTimeUtc <= 0) {
            errorConsumer.accept("Invalid request time " + this.requestTimeUtc);
        }

        if (this.features != null) {
            for (Feature feature : features) {
                feature.validate(this, errorConsumer);
            }
        }
    }

    public void addFeature(Feature feature) {
        if (this.features == null) {
            this.features = new ArrayList<>();
        }
        this.features.add(feature);
    }

    public void applyOveruseToTotals() {
        // A null features list means there is nothing to adjust.
        List<Feature> features = getFeatures();
        if (features != null) {
            features.forEach(Feature::applyOveruseToTotal);
        }
    }

    // Fills unset fields from other and never overwrites a non-blank name. A null other leaves
    // this server unchanged.
    public void merge(Server other) {
        if (other == null) {
            return;
        }
        if (StringUtils.isBlank(name) && StringUtils.isNotBlank(other.getName())) {
            name = other.getName();
        }
        // Two positive ports that differ throw. By then the name may already have been copied, but
        // the time, status and features are not yet changed.
        if (port > 0 && other.getPort() > 0 && port != other.getPort()) {
            throw new IllegalArgumentException("Port mismatch: " + port + " != " + other.getPort());
        } else if (port <= 0 && other.getPort() > 0) {
            port = other.getPort();
        }

        // When both times are set, keeps the earlier one and warns when they are more than 60000
        // ms apart. For example, 1000 and 70000 differ by 69000, so a warning is logged and 1000
        // is kept.
        if (requestTimeUtc > 0 && other.getRequestTimeUtc() > 0) {
            long timeDiffInMillis = Math.abs(requestTimeUtc - other.getRequestTimeUtc());
            long oneMinuteInMillis = 60 * 1000;
            if (timeDiffInMillis > oneMinuteInMillis) {
                logger.warn("Time difference between request times exceeds 1 minute: " + requestTimeUtc + " vs " + other.getRequestTimeUtc());
            }
            requestTimeUtc = Math.min(requestTimeUtc, other.getRequestTimeUtc());
        } else if (requestTimeUtc <= 0 && other.getRequestTimeUtc() > 0) {
            requestTimeUtc = other.getRequestTimeUtc();
        }

        // An "ok" status yields to any non-blank other status, and a non-ok status is replaced
        // only by another non-ok one. So "ok" plus "down" gives "down", and "down" plus "ok" stays
        // "down". A null status stays null when other is "ok".
        if (StringUtils.isNotBlank(other.getStatus())) {
            // take priority over OK status
            if ("ok".equalsIgnoreCase(status)) {
                status = other.getStatus();
            } else if (!"ok".equalsIgnoreCase(other.getStatus())) {
                status = other.getStatus(); // just update
            }
        }
        // Appends other's features without removing duplicates. When this list is null, it copies
        // other's list, so later adds here leave other's list unchanged.
        if (other.getFeatures() != null) {
            if (features == null) {
                features = new ArrayList<>(other.getFeatures());
            } else {
                features.addAll(other.getFeatures());
            }
        }
    }
}
