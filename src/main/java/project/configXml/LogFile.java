/*
 * Describes one monitored log file of a Port: its path, display name, type, vendor, charset,
 * streaming size limit, polling interval and flags. It also provides file-system helpers for
 * locating rotated versions of a log. The path constructor derives the description and enabled
 * flag from whether the file exists. The static lookups list the log's directory through a filter,
 * sort candidates newest first and fall back to the original file. sameNamePattern gives the loose
 * name comparison used both by that lookup and by matches when fileNamePattern is set.
 */
package project.configXml;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFile {

    /**
     * Logger instance
     */
    private static final Logger logger = LoggerFactory.getLogger(LogFile.class);
    /**
     * Parent port
     */
    @JsonIgnore
    private Port parentPort = null;

    /**
     * Path to file
     */
    private String filePath = null;

    /**
     * Buffer limit for streaming logs
     */
    private int sizeLimit = 100;

    /**
     * Interval for checking whether the log has been changed
     */
    private int timeInterval = 10;

    /**
     * Logfile name
     */
    private String description = "log";

    /**
     * Log enabled
     */
    private boolean enabled = true;

    /**
     * Log file name pattern, if enabled we don't expect just one log file with concrete name.
     * We are ready
     * to handle all logs with patterns matching with predefined logFile name.
     */
    private boolean fileNamePattern = false;

    /**
     * Log type like 'debug' or 'probe'
     */
    private String type = "other";

    /**
     * Provides Vendor context for Log
     */
    private String vendor = "";

    /**
     * Stays null unless set; no default charset is chosen here.
     */
    private String charset = null;

    /**
     * private default constructor to allow instantiation using Reflection.
     */
    private LogFile() {
    }

    /**
     * @param path selected logfile path
     * @param parent parent port instance
     */
    public LogFile(String path, Port parent) {
        // parent must be non-null, since its default log type is read immediately.
        this.parentPort = parent;
        this.type = parent.getDefaultLogType();
        // A null path leaves filePath null and the log enabled, with the default description. A
        // blank path disables the log.
        if (path != null) {
            this.filePath = path;

            if (StringUtils.isNotBlank(path)) {
                try {
                    File tmp = new File(filePath);
                    // Existence is checked only once, here. The description becomes the bare file
                    // name, e.g. /var/log/app.log gives app.log.
                    if (tmp.exists()) {
                        this.description = tmp.getName();
                    } else {
                        //file doesn't exist but is selected, keep it disabled
                        this.description = "log";
                        this.enabled = false;
                    }
                } catch (Exception ex) {
                    // Any failure in the existence check disables the log and leaves the
                    // description unchanged.
                    logger.error("Log file path problems", ex);
                    this.enabled = false;
                }
            } else {
                this.enabled = false;
            }
        }
    }

    /**
     * Looks for the most recent matching file using the passed file to determine a directory and a pattern
     * @param originalLog base file for lookup
     * @return most recent modified file from the directory or the passed parameter file
     */
    public static File findTheNewestFileMatchingPattern(File originalLog) {
        // A candidate must be at least as new as the original, must not be the original itself,
        // and must have the same name shape. For example, for server.1.log, server.2.log qualifies
        // but server.10.log does not, because the lengths differ.
        return findTheNewestFile(originalLog, (sibling) ->
                        (sibling.lastModified() >= originalLog.lastModified()) //Date cannot be older
                        && !originalLog.equals(sibling) //Same name file is not considered
                        && sameNamePattern(sibling.getName(), originalLog.getName())); //Name similarity is constrained
    }

    /**
     * Looks for the most recent file different to the original but using the same folder
     * @param originalLog base file for lookup
     * @return most recent modified file from the directory or the passed parameter file
     */
    public static File findTheNewestRolledFile(File originalLog) {
        // Any other directory entry qualifies, including subdirectories and files with unrelated
        // names.
        return findTheNewestFile(originalLog, (sibling) ->
                !originalLog.equals(sibling)); //Same name file is not considered
    }

    /**
     * Helper method to acquire the latest modified version of the file
     * @param originalLog base file that is used as targeted directory and as a prototype of searched file name
     * @param filter filter used to filter the folder content
     * @return found file or the original input
     */
    private static File findTheNewestFile(File originalLog, FileFilter filter) {
        //Get parent directory
        File directory = originalLog.getParentFile();
        if (directory != null) {
            // listFiles returns null when the directory cannot be read or is not a directory. Both
            // that and an empty result fall through to the warning branch.
            File[] newerSiblings = directory.listFiles(filter);
            if (newerSiblings != null && newerSiblings.length > 0) {
                //We have more than one, warn which one was used
                if (newerSiblings.length > 1) {
                    for (File sibling : newerSiblings) {
                        logger.warn(String.format("Multiple matches discovered: [%s]", sibling.getAbsolutePath()));
                    }
                }

                //We need to sort new candidates
                Arrays.sort(newerSiblings, Collections.reverseOrder(new ByLastModified()));

                // After sorting with the reversed ByLastModified, index 0 holds the largest
                // lastModified. Ties keep the order listFiles returned, because object sorting is
                // stable.
                File newLog = newerSiblings[0];
                logger.info(String.format("A newer log file discovered and used: [%s]", newLog.getAbsolutePath()));
                return newLog;
            } else {
                // This message is also logged when the directory was read but no entry passed the
                // filter.
                logger.warn(String.format("Can't fetch file list from the directory [%s]", directory.getAbsolutePath()));
            }
        } else {
            logger.warn(String.format("Log file parent is null [%s]", originalLog.getAbsolutePath()));
        }

        logger.info("No newer log files found.");
        // Returning the input means callers always get the original File back when nothing newer
        // is found.
        return originalLog;
    }


    /**
     * Compares this filePath against the folder file content
     *
     * @param fileToFetch file to be compared
     * @return true if this {@link LogFile} instance equals to the compared file
     */
    public boolean matches(File fileToFetch) {

        // filePath must be set, since new File(null) throws NullPointerException.
        File log = new File(this.filePath);

        // Absolute paths are compared, so the directory parts must also have equal length and
        // differ only in letters or digits, not just the file names.
        if (this.fileNamePattern) {
            /*
            in case fileNamePattern is active,
            we are constraining it with the the original name to be highly likely
             */
            return sameNamePattern(log.getAbsolutePath(), fileToFetch.getAbsolutePath());
        }

        /* Simple equality should be enough for regular files */
        return log.equals(fileToFetch);
    }

    /**
     * Pure algorithm that checks provided strings if they are a pair of values
     * that varies only by letters and digits
     *
     * @param name1 string to be compared
     * @param name2 string to be compared
     * @return true if strings differ only due to difference in digits and letters.
     * The letter case is not considered.
     */
    public static boolean sameNamePattern(String name1, String name2) {
        // Both names must be non-null.
        int length = name1.length();

        // Equal length is required first, so the loop can compare the names position by position.
        if (length != name2.length()) {
            return false;
        }

        for (int i = 0; i < length; i++) {
            char c1 = name1.charAt(i);
            char c2 = name2.charAt(i);
            /*
            The letter case is not considered
             */
            if (c1 != c2
                    && !(Character.isDigit(c1) && Character.isDigit(c2)) //Different digits are allowed (eg. 'wildfly.3.log' and 'wildfly.4.log')
                    && !(Character.isLetter(c1) && (Character.isLetter(c2)))) { //Different letters are allowed
                // A position fails only when its characters differ and are not both digits or both
                // letters. For example, app-1.log vs app_1.log fails at '-' vs '_', while app.log
                // vs log.app passes because every differing pair is two letters.
                return false;
            }
        }

        // Identical strings, including two empty strings, return true.
        return true;
    }

    /**
     * Compares using lastModified date
     */
    public static class ByLastModified implements Comparator<File> {

        @Override
        public int compare(File f1, File f2) {
            // Missing files report lastModified 0, so they sort as the oldest.
            return Long.compare(f1.lastModified(), f2.lastModified());
        }
    }

    /**
     * @return time interval for threads to check if log has been changed
     */
    public int getTimeInterval() {
        return this.timeInterval;
    }

    /**
     * @return log absolute file path
     */
    public String getFilePath() {
        return this.filePath;
    }

    /**
     * @return buffer limit for streaming logs
     */
    public int getSizeLimit() {
        return this.sizeLimit;
    }

    /**
     * @return description
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * @return enabled flag
     */
    public boolean getIsEnabled() {
        return this.enabled;
    }

    public String getType() {
        return this.type;
    }

    public boolean isOfType(String type) {
        // A null type set through setType makes this throw NullPointerException.
        return this.type.equalsIgnoreCase(type);
    }
    /**
     * @param filePath absolute file path
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * @param sizeLimit buffer limit
     */
    public void setSizeLimit(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    /**
     * @param timeInterval check interval
     */
    public void setTimeInterval(int timeInterval) {
        this.timeInterval = timeInterval;
    }

    /**
     * @param description log description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * @param enabled set enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @param type log type to string.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public Port getParentPort() {
        return parentPort;
    }

    public void setParentPort(Port parent) {
        this.parentPort = parent;
    }

    public boolean getIsFileNamePattern() {
        return fileNamePattern;
    }

    public void setFileNamePattern(boolean isFileNamePattern) {
        this.fileNamePattern = isFileNamePattern;
    }

    public String getVendorPattern() {
        // Needs a parent port. parentPort is skipped by Jackson, so after deserialization it stays
        // null until setParentPort is called.
        return this.parentPort.getLogVendorPattern(this.type);
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public boolean isDebug() {
        // Case-insensitive, and null-safe because the literal is the receiver.
        return "debug".equalsIgnoreCase(type);
    }
    @Override
    public String toString() {
        // description, sizeLimit, charset and parentPort are left out of the string.
        return "LogFile{" + "filePath='" + filePath + '\'' + ", timeInterval=" + timeInterval + ", enabled=" + enabled
            + ", fileNamePattern=" + fileNamePattern + ", type='" + type + '\'' + ", vendor='" + vendor + '\'' + '}';
    }
}
