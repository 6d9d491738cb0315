/*
 * Finds a running LRLicenceService process on Windows and turns it into a single Port for the
 * local host, reporting each step through the supplied progress consumer. The port number comes
 * from detectPortNumber, which reads the registry on Windows or a key=value file on Linux, and
 * uses 11362 when no value is found. On other platforms, or when no process matches, detect
 * returns an empty list; an IOException is logged and also yields an empty list.
 */
package project.configXml.detectSettings.limbr;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

import project.configXml.COMMAND_KEY;
import project.configXml.LicenseServer;
import project.configXml.Port;
import project.configXml.detectSettings.IDetector;
import project.configXml.detectSettings.Registry;
import project.configXml.detectSettings.WinUtils;

import tools.SystemTools;

public class LiMBRDetector implements IDetector {
    public static final String DEFAULT_LIMBR_PORT = "11362";
    public static final String LiMBR_PORT_REG_PATH = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Lloyd's Register\\LR Licence Server";

    @Override
    public List<Port> detect(Consumer<String> progress) {
        try {
            progress.accept("Scanning for LiMBR");
            if (SystemTools.isWindows()) {
                WinUtils winUtils = new WinUtils();
                List<Integer> pids = winUtils.findPID("LRLicenceService");
                for (Integer pid : pids) {
                    progress.accept("LiMBR PID " + pid);
                    String serviceName = winUtils.serviceName(pid);
                    // The server is recorded under this machine's canonical host name, because the
                    // process was found locally.
                    String hostName = InetAddress.getLocalHost().getCanonicalHostName();
                    LicenseServer lm = new LicenseServer(hostName);
                    String portNum = detectPortNumber();
                    Port port = new Port(lm, "LiMBR", "", serviceName, null, portNum);
                    port.getCommandByKey(COMMAND_KEY.status).setEnabled(false);
                    progress.accept("LiMBR port created");
                    // Returns inside the loop, so only the first PID produces a port even when
                    // several match.
                    return Collections.singletonList(port);
                }
            }
        } catch (IOException e) {
            LoggerFactory.getLogger(getClass()).error(e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    /**
     * Returns the port as a decimal string. A blank result from every source ends as
     * DEFAULT_LIMBR_PORT; a NumberFormatException from either parse is logged rather than thrown.
     */
    private String detectPortNumber() {
        String portNum = null;
        try {
            if (SystemTools.isWindows()) {
                // The registry is read with the flag true first and, if that gives a blank value,
                // again with false.
                portNum = Registry.readRegistryKeyValue(LiMBR_PORT_REG_PATH, "Port", "REG_DWORD", true);
                if (StringUtils.isBlank(portNum)) {
                    portNum = Registry.readRegistryKeyValue(LiMBR_PORT_REG_PATH, "Port", "REG_DWORD", false);
                }
                if (StringUtils.isNotBlank(portNum)) {
                    // Integer.decode accepts hex, so a REG_DWORD reported as 0x2c62 becomes
                    // "11362".
                    portNum = String.valueOf(Integer.decode(portNum));
                }
            }
            if (SystemTools.isLinux()) {
                Path path = Paths.get("/etc/lr-licence-server");
                if (Files.exists(path)) {
                    try (Stream<String> lines = Files.lines(path)) {
                        // Spaces are removed and case is folded only for matching, so "Port =
                        // 11400" matches as "port=11400"; findAny takes one such line.
                        Optional<String> line = lines.filter(l -> l.replace(" ", "").toLowerCase().startsWith("port=")).findAny();
                        if (line.isPresent()) {
                            String str = line.get();
                            int equalPosition = str.indexOf('=');
                            // Extraction uses the original line: the text after the first '=' is
                            // trimmed to "11400", and parseInt normalises forms such as "011400"
                            // to "11400".
                            portNum = str.substring(equalPosition + 1).trim();
                            if (StringUtils.isNotBlank(portNum)) {
                                portNum = String.valueOf(Integer.parseInt(portNum));
                            }
                        }
                    } catch (IOException e) {
                        LoggerFactory.getLogger(getClass()).error(e.getMessage(), e);
                    }
                }
            }
        } catch (NumberFormatException e) {
            LoggerFactory.getLogger(getClass()).error(e.getMessage(), e);
        }
        if (StringUtils.isBlank(portNum)) portNum = DEFAULT_LIMBR_PORT;
        return portNum;
    }

}
