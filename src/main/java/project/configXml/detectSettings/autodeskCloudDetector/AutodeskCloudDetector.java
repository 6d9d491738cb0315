/*
 * Finds the Autodesk desktop licensing service (AdskLicensingService) on Windows, as ZooDetector
 * finds its service, and describes it as one Port on this machine for cloud-licensed usage.
 */
package project.configXml.detectSettings.autodeskCloudDetector;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.LoggerFactory;

import project.configXml.LicenseServer;
import project.configXml.Port;
import project.configXml.detectSettings.IDetector;
import project.configXml.detectSettings.WinUtils;

import tools.SystemTools;

public class AutodeskCloudDetector implements IDetector {
    @Override
    public List<Port> detect(Consumer<String> progress) {
        try {
            // On any other system nothing is scanned and an empty list is returned.
            if (SystemTools.isWindows()) {
                progress.accept("Scanning for Autodesk Cloud licensing");
                WinUtils winUtils = new WinUtils();
                // The return is inside the loop, so only the first PID found becomes a port; with
                // no PID the loop ends and the empty list follows.
                for (Integer pid : winUtils.findPID("AdskLicensingService")) {
                    String name = winUtils.serviceName(pid);
                    // getLocalHost can throw UnknownHostException, which is an IOException and so
                    // is caught below.
                    LicenseServer lm = new LicenseServer(InetAddress.getLocalHost().getCanonicalHostName());
                    return Collections.singletonList(new Port(lm, "Autodesk Cloud", "", name, null, "0"));
                }
            }
        } catch (IOException e) {
            // An I/O failure is only logged, and the detector then reports that nothing was found.
            LoggerFactory.getLogger(getClass()).error(e.getMessage(), e);
        }
        return Collections.emptyList();
    }
}
