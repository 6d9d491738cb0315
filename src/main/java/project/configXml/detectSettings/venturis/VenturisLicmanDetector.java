/*
 * Detects the venturis_lic_man process on Windows and builds a port whose license, option and log
 * files sit in a license directory beside the executable's parent folder. netstat is replaced by a
 * PID lookup that yields one Discoverable for the local host with the fixed value 445, and
 * canBeQueried accepts it without a probe. createPort then records the files through the three add
 * helpers, all using the directory derived from the executable path.
 */
package project.configXml.detectSettings.venturis;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.configXml.OptionFile;
import project.configXml.Port;
import project.configXml.Vendor;
import project.configXml.detectSettings.Discoverable;
import project.configXml.detectSettings.GenericLMDetector;
import project.configXml.detectSettings.WinUtils;

import tools.SystemTools;

public class VenturisLicmanDetector extends GenericLMDetector {
    private static final Logger log = LoggerFactory.getLogger(VenturisLicmanDetector.class);
    private static final String VENDOR = "Venturis";

    public VenturisLicmanDetector() {
        super("venturis_lic_man", "Venturis", NONE, NONE);
    }

    @Override
    protected List<Discoverable> netstat(String processNamePattern) {
        try {
            if (SystemTools.isWindows()) {
                WinUtils winUtils = new WinUtils();
                List<Integer> pids = winUtils.findPID("venturis_lic_man");
                String hostName = InetAddress.getLocalHost().getCanonicalHostName();
                for (Integer pid : pids) {
                    Discoverable d = new Discoverable(pid, hostName, 445);
                    if (pids.size() > 1) {
                        log.warn("Multiple PIDs found for venturis_lic_man. Detection might not work properly");
                    }
                    return Collections.singletonList(d);
                }                
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    @Override
    protected boolean canBeQueried(Port p, Discoverable d) {
        // No connection check is made, so every Discoverable from netstat becomes a port.
        return true;
    }

    @Override
    protected Port createPort(Discoverable d) throws IOException {
        Port port = super.createPort(d);
        log.debug("venturis_lic_man executable: " + d.executable);

        // Goes two levels up from the executable and then into license:
        // C:\V\licman\license_manager\venturis_lic_man.exe gives C:\V\licman\license.
        Path execFilePath = Paths.get(d.executable);
        Path license_managerDir = execFilePath.getParent();
        Path licmanDir = license_managerDir.getParent();
        Path licenseDir = licmanDir.resolve("license");

        log.debug("License dir " + licenseDir.toString());

        // addLicenseFiles runs first. Its IOException propagates out of createPort before the
        // option and log entries are added.
        addLicenseFiles(port, licenseDir);
        addOptionsFile(port, licenseDir);
        addLogFile(port, licenseDir);
        return port;
    }

    /**
     * The log path is built without checking that it exists. It is tagged with the Venturis vendor
     * and the type venturis.
     */
    private void addLogFile(Port port, Path licenseDir) {
        // venturis_licman.log
        Path logPath = licenseDir.resolve("venturis_licman.log");
        LogFile logFile = new LogFile(logPath.toAbsolutePath().toString(), port);
        log.debug("Log file at " + logPath.toAbsolutePath().toString());
        logFile.setVendor(VENDOR);
        logFile.setType("venturis");
        port.addLogFile(logFile);
    }

    /**
     * Registers a new Vendor whose option file points at venturis_lic_man.ini but stays disabled.
     */
    private void addOptionsFile(Port port, Path licenseDir) {
        Path optionsFilePath = licenseDir.resolve("venturis_lic_man.ini");
        Vendor vendor = new Vendor();
        vendor.setVendor(VENDOR);
        OptionFile optionFile = vendor.getOptionFile();
        optionFile.setEnabled(false);
        String path = optionsFilePath.toAbsolutePath().toString();
        log.debug("venturis_lic_man.ini file at " + path);
        optionFile.setPath(path);
        port.addVendor(vendor);
    }

    /**
     * Every .lic file except venturis_licman_lic.lic is joined with the platform path separator:
     * a.lic and b.lic give "…\a.lic;…\b.lic" on Windows, and an empty directory gives an empty
     * string. The path is marked as manually configured and is not watched.
     */
    private void addLicenseFiles(Port port, Path licenseDir) throws IOException {
        try (Stream<Path> files = Files.list(licenseDir)) {
            String licenseFiles = files
                    .filter(p -> p.getFileName().toString().endsWith(".lic") && !p.getFileName().toString().equals("venturis_licman_lic.lic"))
                    .map(p -> p.toAbsolutePath().toString())
                    .collect(Collectors.joining(File.pathSeparator));
            log.debug("License files: " + licenseFiles);
            port.setIsLicensePathManuallyConfigured(true);
            port.setIsWatchLicense(false);
            port.setLicenseFilePath(licenseFiles);
        }
    }
}
