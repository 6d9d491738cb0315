/*
 * File helpers: backupFile copies a file to a backup beside it, replacing an older backup.
 */
package tools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FilesManagement {
    public static void backupFile(String file, String backupName) throws IOException {
        Path source = Paths.get(file).toAbsolutePath();
        Files.copy(source, source.resolveSibling(backupName), StandardCopyOption.REPLACE_EXISTING);
    }
}
