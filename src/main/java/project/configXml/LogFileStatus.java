/*
 * Lists the four states a configured log file can be reported in, each with a readable label from
 * getDisplayName.
 */
package project.configXml;

public enum LogFileStatus {
    NOT_CONFIGURED("Not Configured"),
    DISABLED("Disabled"),
    ACTIVE("Active"),
    NOT_FOUND("File Not Found");

    private final String displayName;

    LogFileStatus(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
