/*
 * Runs the generic detection for VSLM processes and then adjusts every resulting port. License
 * watching is switched off, and each log file is treated as a file-name pattern of type other.
 * extractLog points the log location at the Logs folder under the process working directory. When
 * that location is a directory, detect replaces it with the newest .log file inside it.
 */
package project.configXml.detectSettings.vslm;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.LogFile;
import project.configXml.Port;
import project.configXml.detectSettings.Discoverable;
import project.configXml.detectSettings.GenericLMDetector;

public class VSLMDetector extends GenericLMDetector {
    private static final Logger log = LoggerFactory.getLogger(VSLMDetector.class);

    public VSLMDetector() {
        super("VSLM", "VSLM", NONE, new String[]{"<!DOCTYPE html>"});
        log.debug("VSLMDetector initialized with VSLM settings.");
    }

    @Override
    public List<Port> detect(Consumer<String> progress) {
        log.debug("Starting VSLM detection.");
        List<Port> detect = super.detect(progress);
        log.debug("Detected {} ports.", detect.size());

        for (Port port : detect) {
            log.debug("Processing port: {}", port);
            port.setIsWatchLicense(false);
            ArrayList<LogFile> logFiles = port.getLogFiles();
            for (LogFile logFile : logFiles) {
                log.debug("Processing log file: {}", logFile.getFilePath());
                logFile.setFileNamePattern(true);
                logFile.setType("other");
                String path = logFile.getFilePath();
                File f = new File(path);
                // Plain file paths are kept and only directories are resolved. When no log file is
                // found, the path is set to null.
                if (f.isDirectory()) {
                    String newestFilePath = findNewestFile(f);
                    log.debug("Newest file found in directory {}: {}", path, newestFilePath);
                    logFile.setFilePath(newestFilePath);
                }
            }
        }
        log.debug("VSLM detection completed.");
        return detect;
    }

    @Override
    protected void extractLog(Discoverable d) {
        String workingDir = workingDir(d);
        log.debug("Extracting logs in working directory: {}", workingDir);
        // A working directory of C:\VSLM gives C:\VSLM\Logs; whether it exists is not checked
        // here.
        Path path = Paths.get(workingDir, "Logs");
        d.logPath = path.toAbsolutePath().toString();
        log.debug("Log path set to: {}", d.logPath);
    }

    /**
     * listFiles returns null when the directory cannot be read. An ascending sort by lastModified
     * puts the newest last, so a.log at time 100 and b.log at time 200 yield b.log. The sort is
     * stable, so on equal times the later-listed file wins.
     */
    private String findNewestFile(File dir) {
        log.debug("Searching for newest log file in directory: {}", dir.getAbsolutePath());
        File[] files = dir.listFiles((d, name) -> isLogName(name));
        if (files == null || files.length == 0) {
            log.warn("No log files found in directory: {}", dir.getAbsolutePath());
            return null;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        String newestFile = files[files.length - 1].getAbsolutePath();
        log.debug("Newest file found: {}", newestFile);
        return newestFile;
    }

    private boolean isLogName(String name) {
        // The suffix test is case-sensitive, so APP.LOG is not picked up.
        boolean isLog = name.endsWith(".log");
        log.debug("Checking if file is a log file: {} -> {}", name, isLog);
        return isLog;
    }
}
