/*
 * Detects a locally running Windows service from its process and describes it as a single Port.
 * detect asks WinUtils for matching process IDs and looks up the service name. It builds a Port on
 * the local canonical host name with port "80", a vendor entry, and a log path chosen by findLog.
 * findLog goes under %PROGRAMDATA% to the most recently modified entry of the vendor's service
 * folder, then to the most recently modified CSV file in its Usage folder. A non-Windows host, no
 * matching process or an IOException each yield an empty list.
 */
package project.configXml.detectSettings.zoo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LicenseServer;
import project.configXml.LogFile;
import project.configXml.Port;
import project.configXml.Vendor;
import project.configXml.detectSettings.IDetector;
import project.configXml.detectSettings.WinUtils;

import tools.SystemTools;

public class ZooDetector implements IDetector {
    private static final Logger log = LoggerFactory.getLogger( ZooDetector.class );
    @Override
    public List<Port> detect( Consumer< String > progress ) {
        try {
            if ( SystemTools.isWindows() ) {
                WinUtils winUtils = new WinUtils();
                // The loop returns during its first pass, so only the first PID found is reported
                // even when several processes match.
                for ( Integer pid : winUtils.findPID( "ZooService" ) ) {
                    String name = winUtils.serviceName(pid);
                    String hostName = InetAddress.getLocalHost().getCanonicalHostName();
                    LicenseServer lm = new LicenseServer(hostName);
                    Port port =  new Port(lm, "Zoo","",name,findLog(), "80");
                    Vendor vendor = new Vendor();
                    vendor.setVendor("McNeel");
                    port.addVendor(vendor);
                    ArrayList<LogFile> logFiles = port.getLogFiles();
                    // Only the first log file is adjusted: it is marked as a file-name pattern and
                    // given the same vendor name as the Port. The emptiness check covers a Port
                    // that holds no log files.
                    if (!logFiles.isEmpty()) {
                        LogFile logFile = logFiles.get(0);
                        logFile.setFileNamePattern(true);
                        logFile.setVendor(vendor.getVendor());
                    }
                    return Collections.singletonList( port );
                }
            }
        } catch ( IOException e ) {
            log.error( e.getMessage(), e );
        }
        return Collections.emptyList();
    }

    /**
     * Returns the absolute path of the newest CSV file. It returns null when PROGRAMDATA is blank,
     * when nothing suitable is found, or when listing fails; a missing folder makes Files.list
     * throw, and the outer catch logs that.
     */
    private String findLog() {
        try {
        String programdata = System.getenv("PROGRAMDATA");
        if (StringUtils.isNotBlank(programdata)) {
            log.debug("%PROGRAMDATA% = " + programdata);
            File vendorDir = new File(programdata, "McNeel");
            File zooDir = new File(vendorDir, "Zoo");
            try (Stream<Path> list = Files.list(zooDir.toPath())) {
                // Picks the entry with the latest modification time; for example, of entries
                // modified at 10:00 and 11:00, the 11:00 one is used.
                Optional<Path> mayBeDir = list
                        .max(Comparator.comparingLong(f -> f.toFile().lastModified()));
                if (mayBeDir.isPresent()) {
                    log.debug("%PROGRAMDATA% = " + programdata);
                    Path newestDir = mayBeDir.get();
                    Path resolve = newestDir.resolve("Usage");
                    log.debug("Usage dir is " + resolve.toAbsolutePath().toString());
                    try (Stream<Path> subList = Files.list(resolve)) {
                        Optional<Path> latestCSV = subList
                                .filter(p -> p.getFileName().toString().endsWith(".csv"))
                                .max(Comparator.comparingLong(f -> f.toFile().lastModified()));

                        if (latestCSV.isPresent()) {
                            return latestCSV.get().toAbsolutePath().toString();
                        }
                    }
                } else {
                    log.info("No subdir in " + zooDir.getAbsolutePath());
                }
            }
        }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }
}
