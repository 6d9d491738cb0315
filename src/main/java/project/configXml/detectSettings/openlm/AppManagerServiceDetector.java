/*
 * Finds the Applications Manager running as a Windows service of the given name, as the service
 * controller reports it, and describes it as one Port on this machine with no TCP port of its
 * own. Elsewhere, or when the service does not run, it finds nothing.
 */
package project.configXml.detectSettings.openlm;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import project.configXml.LicenseServer;
import project.configXml.Port;
import project.configXml.detectSettings.IDetector;
import project.configXml.detectSettings.ProcessLinesConsumer;

import tools.SystemTools;

public class AppManagerServiceDetector implements IDetector {
    public static final String APP_MANAGER_TYPE = "OpenLM Applications Manager";
    private static final Pattern PID_LINE = Pattern.compile("PID\\s*:\\s*(\\d+)");
    private final String serviceName;

    public AppManagerServiceDetector(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public List<Port> detect(Consumer<String> progress) {
        try {
            if (SystemTools.isWindows()) {
                progress.accept("Looking for service " + serviceName);
                AtomicInteger pid = new AtomicInteger();
                new ProcessLinesConsumer() {
                    @Override
                    public void consume(String line) {
                        Matcher matcher = PID_LINE.matcher(line);
                        if (matcher.find()) {
                            pid.set(Integer.parseInt(matcher.group(1)));
                        }
                    }
                }.exec("sc", "queryex", serviceName);
                if (pid.get() > 0) {
                    LicenseServer lm = new LicenseServer(InetAddress.getLocalHost().getCanonicalHostName());
                    return Collections.singletonList(new Port(lm, APP_MANAGER_TYPE, "", serviceName, null, "0"));
                }
            }
        } catch (IOException e) {
            LoggerFactory.getLogger(getClass()).error(e.getMessage(), e);
        }
        return Collections.emptyList();
    }
}
