/*
 * One log type of a license-manager descriptor: its type key, display name, the pattern that
 * finds the vendor in a log, and the class that reads it.
 */
package project.lmsettings;

public class LogSettings {
    private final String type;
    private final String name;
    private final String vendorPattern;
    private final String readerClass;

    public LogSettings(String type, String name, String vendorPattern, String readerClass) {
        this.type = type;
        this.name = name;
        this.vendorPattern = vendorPattern;
        this.readerClass = readerClass;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getVendorPattern() {
        return vendorPattern;
    }

    public String getReaderClass() {
        return readerClass;
    }
}
