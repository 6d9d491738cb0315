/*
 * Discovers lmadmin-based FlexNet Publisher servers through GenericFlexDetector and enriches each
 * Port from lmadmin's server.xml. createPort lets the base class build the Port, then tries
 * candidate server.xml locations in order and parses the first one that exists and is readable,
 * adding a debug log file and vendor per daemon element and collecting listening ports and license
 * paths into the instance sets. canBeQueried then uses those sets to accept ports the base check
 * rejects. The sets are cleared for each Port, so they hold only what its own server.xml names.
 */
package project.configXml.detectSettings.flexNet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import project.configXml.ConfigFile;
import project.configXml.LogFile;
import project.configXml.Port;
import project.configXml.Vendor;
import project.configXml.detectSettings.Discoverable;
import project.configXml.detectSettings.Registry;

import tools.SystemTools;
import tools.XMLAPIFactory;

public class FlexNetPublisherDetector extends GenericFlexDetector {

    private static final Logger log = LoggerFactory.getLogger(FlexNetPublisherDetector.class);
    /**
     * Ports and license paths of the server.xml parsed for the Port being created; filled only by
     * parseAndApply and cleared by createPort.
     */
    private Set<Integer> validPorts = new HashSet<>();
    private Set<String> licenseFiles = new HashSet<>();

    public FlexNetPublisherDetector() {
        super("lmadmin", "FLEXlm", NONE, new String[]{"License server status"} ,"-logDir");
    }

    @Override
    public List<Port> detect(Consumer<String> progress) {
        return super.detect(progress);
    }

    @Override
    protected Port createPort(Discoverable d) throws IOException {
        Port port = super.createPort(d);
        validPorts.clear();
        licenseFiles.clear();

        // Candidates are tried lazily in order: the registry config value in the default view,
        // then in the 64-bit view, then the path derived from the command line, then
        // conf/server.xml beside the executable; a later supplier runs only if no earlier one gave
        // an existing, readable file.
        Optional<Path> maybePath = Stream.<Supplier<String>>of(
                () -> readPathFromRegistry(false),
                () -> readPathFromRegistry(true),
                () -> resolveFromCommandLine(d),
                () -> resolveRelativeConfigPath(d))
                .map(Supplier::get)
                .peek(p -> log.debug("Path: [" + p + "]"))
                .filter(Objects::nonNull)
                .filter(StringUtils::isNotBlank)
                .map(String::trim)
                .map(pathText -> Paths.get(pathText))
                .filter(path -> Files.exists(path))
                .filter(Files::isReadable)
                .findFirst();

        if (maybePath.isPresent()) {
            parseAndApply(maybePath.get(), port);
        } else {
            log.info("No valid server.xml path found for " + d);
        }

        File tools = ConfigFile.getTools();
        // Commands always point at the configured tools directory, whether or not server.xml was
        // found.
        port.updateCommandPath(tools.getAbsolutePath());

        return port;
    }

    private String resolveFromCommandLine(Discoverable d) {
        // Example: executable /opt/lm/lmadmin with no -configDir and -config custom.xml gives
        // /opt/lm/conf/custom.xml; an absolute -config value replaces the directory, as
        // Path.resolve returns an absolute argument unchanged.
        String configDir = extractCommandLineParameter(d.commandLine, "-configDir");
        Path dir;
        if (StringUtils.isNotBlank(configDir)) {
            dir = Paths.get(configDir);
        } else {
            dir = Paths.get(d.executable).toAbsolutePath().getParent().resolve("conf");
        }
        String config = extractCommandLineParameter(d.commandLine, "-config");
        Path conf;
        if (StringUtils.isNotBlank(config)) {
            conf = dir.resolve(Paths.get(config));
        } else {
            conf = dir.resolve("server.xml");
        }
        return conf.toAbsolutePath().toString();
    }

    /**
     * Gives the same path that resolveFromCommandLine yields when neither parameter is set.
     */
    private String resolveRelativeConfigPath(Discoverable d) {
        String conf = Paths.get(d.executable)
                .toAbsolutePath()
                .getParent().resolve("conf").resolve("server.xml").toAbsolutePath().toString();
        log.debug("Trying to find server xml at conf/server.xml: " + conf);
        return conf;
    }

    private String readPathFromRegistry(boolean x64) {
        // Returns null off Windows or when the read throws; createPort's candidate filter drops
        // the null.
        if (!SystemTools.isWindows()) return null;
        String path = null;
        try {
            path = Registry.readRegistryKeyValue("HKEY_LOCAL_MACHINE\\SOFTWARE\\FNPlm\\License Server\\lmadmin", "config", x64);
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }
        log.debug("lmadmin config path found " + path + " in " + (x64 ? "x64" : "x86"));
        return path;
    }

    @Override
    protected boolean canBeQueried(Port p, Discoverable d) {
        boolean canBeQueried = super.canBeQueried(p, d);

        int portNumber = p.getPortAsNumber();
        // The sets are filled only by parseAndApply, so this override only accepts ports whose
        // number appeared in the server.xml parsed for this port; the port then gets its license
        // paths joined by semicolons, e.g. a.lic;b.lic.
        if (!canBeQueried && validPorts.contains(portNumber)) {
            log.info(String.format("Port #%s found in server.xml. Consider it as a valid one.", portNumber));
            p.setLicenseFilePath(String.join(";", licenseFiles));
            return true;
        }
        return canBeQueried;
    }

    private void parseAndApply(Path path, Port port) {
        log.debug("Parsing " + path);
        try {
            SAXParser saxParser = XMLAPIFactory.newSAXParser();
            saxParser.parse(path.toFile(), new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    // Both port attributes of licenseServer are recorded, so either value makes a
                    // port count as valid.
                    if ("licenseServer".equalsIgnoreCase(qName)) {
                        addPort(attributes.getValue("port"));
                        addPort(attributes.getValue("selectedDefaultPort"));
                    }
                    if ("daemon".equalsIgnoreCase(qName)) {
                        String name = attributes.getValue("name");
                        String logFile = attributes.getValue("logFile");
                        String license = attributes.getValue("license");

                        // Each daemon contributes its license path, a debug log file tagged with
                        // its name, and a vendor unless the Port already has one by that name.
                        licenseFiles.add(license);

                        LogFile log = new LogFile(logFile, port);
                        log.setVendor(name);
                        log.setType("debug");
                        port.addLogFile(log);

                        if (port.getVendorByName(name) == null) {
                            Vendor vendor = new Vendor();
                            vendor.setVendor(name);
                            port.addVendor(vendor);
                        }
                    }
                }
            });


            log.info(String.format("FlexNet Publisher server.xml parsing complete. Ports [%s], Licenses [%s]", validPorts, licenseFiles));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            log.error(e.getMessage(), e);
        }
    }


    private void addPort(String port) {
        // Blank values and numbers of zero or below are ignored.
        if (StringUtils.isNotBlank(port)) {
            int p = Integer.parseInt(port);
            if (p > 0) {
                validPorts.add(p);
            }
        }
    }
}
