/*
 * Specialises the generic detector for lmx-serv processes and passes -logfile and -lf as the log
 * options. Each port gets its license path from the -licpath or -l argument. The manager type
 * becomes Altair when the executable looks like an Altair install.
 */
package project.configXml.detectSettings.lmx;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.Port;
import project.configXml.detectSettings.Discoverable;
import project.configXml.detectSettings.GenericLMDetector;

public class LMXDetector extends GenericLMDetector {
    private static final Logger log = LoggerFactory.getLogger(LMXDetector.class);
    public static final String ALTAIR = "Altair";

    public LMXDetector() {
        super("lmx-serv", "LMX", NONE, NONE, "-logfile", "-lf");
    }

    private static boolean isALMUtil(Path p) {
        return p.getFileName().toString().toLowerCase().contains("almutil");
    }

    @Override
    protected Port createPort(Discoverable d) throws IOException {
        Port port = super.createPort(d);
        String licensePath = extractCommandLineParameter(d.commandLine, "-licpath", "-l");
        port.setLicenseFilePath(licensePath);
        return port;
    }

    @Override
    protected String getLMType(Discoverable d) {
        // The path test is case-sensitive. Otherwise the executable's directory is listed, and any
        // file whose lowercased name contains almutil, such as ALMUtil.exe, marks it as Altair; a
        // failed listing is logged and falls through to the base type.
        if (d.executable.contains("altair")) return ALTAIR;
        Path lmxProcDir = Paths.get(d.executable).getParent();
        try (Stream<Path> list = Files.list(lmxProcDir)) {
            if (list.anyMatch(LMXDetector::isALMUtil)) return ALTAIR;
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        return super.getLMType(d);
    }
}
