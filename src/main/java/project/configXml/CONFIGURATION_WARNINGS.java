/*
 * Warnings about the configuration, each with its text; the file warnings take the port, the
 * path and the reason.
 */
package project.configXml;

public enum CONFIGURATION_WARNINGS {
    RECEIVER_IS_NOT_DEFINED("No receiver is defined."),
    DUPLICATE_PORTS("Port %s is defined more than once."),
    DEBUG_LOG_FILE_PROBLEM("Port %s: debug log file [%s]: %s"),
    OPTION_FILE_PROBLEM("Port %s: options file [%s]: %s");

    private final String warningText;

    CONFIGURATION_WARNINGS(String warningText) {
        this.warningText = warningText;
    }

    public String getWarningText() {
        return warningText;
    }
}
