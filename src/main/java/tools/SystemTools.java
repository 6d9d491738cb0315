/*
 * Operating system checks. getOsArchitecture reports the operating system's architecture rather
 * than the JVM's, so a 32-bit JVM on 64-bit Windows still reads the 64-bit registry view.
 */
package tools;

import org.apache.commons.lang3.StringUtils;

public class SystemTools {
    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    public static boolean isLinux() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("linux");
    }

    public static String getOsArchitecture() {
        if (isWindows()) {
            String wow64 = System.getenv("PROCESSOR_ARCHITEW6432");
            return StringUtils.defaultIfBlank(wow64, StringUtils.defaultString(System.getenv("PROCESSOR_ARCHITECTURE")));
        }
        return System.getProperty("os.arch", "");
    }
}
