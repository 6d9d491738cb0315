/*
 * A vendor's options file: its path, whether it is in use, and where its backups go.
 */
package project.configXml;

public class OptionFile {
    private String path;
    private boolean enabled;
    String backupFolderPath;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
