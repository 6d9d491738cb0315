/*
 * The FlexLM part of the generic detection: the port's license path comes from the daemon's -c
 * argument, and each VENDOR, DAEMON or OPTIONS line of its license files that names an options
 * file adds that vendor with its options file.
 */
package project.configXml.detectSettings.flexNet;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import project.configXml.OptionFile;
import project.configXml.Port;
import project.configXml.Vendor;
import project.configXml.detectSettings.Discoverable;
import project.configXml.detectSettings.GenericLMDetector;

public class GenericFlexDetector extends GenericLMDetector {
    public GenericFlexDetector(String processNamePattern, String lmType, String[] statusFailurePatterns, String[] statusSuccessPatterns, String... logPathKeys) {
        super(processNamePattern, lmType, statusFailurePatterns, statusSuccessPatterns, logPathKeys);
    }

    @Override
    protected Port createPort(Discoverable d) throws IOException {
        Port port = super.createPort(d);
        String licensePath = extractCommandLineParameter(d.commandLine, "-c");
        if (StringUtils.isNotBlank(licensePath)) {
            port.setLicenseFilePath(licensePath);
            addVendors(port);
        }
        return port;
    }

    private void addVendors(Port port) {
        LicenseParser parser = new LicenseParser();
        for (File licenseFile : port.getLicenseFiles()) {
            for (Map.Entry<String, String> entry : parser.findOptionsFilePath(licenseFile).entrySet()) {
                Vendor vendor = port.getVendorByName(entry.getKey());
                if (vendor == null) {
                    vendor = new Vendor();
                    vendor.setVendor(entry.getKey());
                    port.addVendor(vendor);
                }
                OptionFile optionFile = vendor.getOptionFile();
                optionFile.setPath(entry.getValue());
                optionFile.setEnabled(true);
            }
        }
    }
}
