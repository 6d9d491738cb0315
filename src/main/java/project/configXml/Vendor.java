/*
 * A vendor daemon of a port and its options file. A new vendor carries a placeholder name until
 * it is named.
 */
package project.configXml;

public class Vendor {
    private static final String DEFAULT_NAME = "Vendor Name to Be filled";

    private String vendor = DEFAULT_NAME;
    private OptionFile optionFile = new OptionFile();

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public OptionFile getOptionFile() {
        if (optionFile == null) {
            optionFile = new OptionFile();
        }
        return optionFile;
    }

    public boolean isOptionFileEnabled() {
        return getOptionFile().isEnabled();
    }

    public boolean isDefault() {
        return DEFAULT_NAME.equals(vendor);
    }
}
