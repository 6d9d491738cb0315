/*
 * Accepts the license files of a folder: FlexLM's .lic and .dat files.
 */
package project.configXml;

import java.io.File;
import java.io.FilenameFilter;

public class LicenseFileFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        String lower = name.toLowerCase();
        return lower.endsWith(".lic") || lower.endsWith(".dat");
    }

    @Override
    public String toString() {
        return "*.lic, *.dat";
    }
}
