/*
 * Checks how LogFile chooses among sibling log files by their modification times.
 */
package project.configXml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogFileTest {
    @TempDir
    Path dir;

    File log(String name, long modified) throws Exception {
        File file = Files.write(dir.resolve(name), Collections.singletonList(name)).toFile();
        file.setLastModified(modified);
        return file;
    }

    @Test
    void findsTheNewestRolledFileAndTheNewestFileOfTheSameNamePattern() throws Exception {
        // Modification times in milliseconds: server.0 at 50000, server.1 at 100000, server.2 at
        // 200000, server.10 at 300000.
        File original = log("server.1.log", 100_000);
        File older = log("server.0.log", 50_000);
        File rolled = log("server.2.log", 200_000);
        File otherShape = log("server.10.log", 300_000);

        // The pattern search skips server.10.log even though it is newest, while the rolled-file
        // search picks it.
        assertEquals(rolled, LogFile.findTheNewestFileMatchingPattern(original));
        assertEquals(otherShape, LogFile.findTheNewestRolledFile(original));
        otherShape.delete();
        rolled.delete();
        // Once the newer files are gone, the pattern search returns the given file itself, and the
        // rolled-file search falls back to the older server.0.log.
        assertEquals(original, LogFile.findTheNewestFileMatchingPattern(original));
        assertEquals(older, LogFile.findTheNewestRolledFile(original));
    }
}
