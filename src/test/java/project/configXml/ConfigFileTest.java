/*
 * Checks ConfigFile saving. SaveToFile writes in-memory changes, and updateInFile applies a change
 * to the configuration and writes it out. A save is refused with ConfigFileChangedException,
 * leaving the file untouched, when the file changed after this instance read or wrote it.
 * ConfigFile.Instance hands out a shared instance, so reset runs after each test.
 */
package project.configXml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ConfigFileTest {
    /**
     * A minimal configuration with no servers and two receivers on port 5015. ImportAuthConfigTest
     * reuses it.
     */
    public static final String TWO_RECEIVERS = "<ulm>\n<servers/>\n<receivers>\n"
            + "<receiver><saas><wsdlLocation>http://hostA:5015</wsdlLocation></saas></receiver>\n"
            + "<receiver><saas><wsdlLocation>http://hostB:5015</wsdlLocation></saas></receiver>\n"
            + "</receivers>\n</ulm>\n";

    @TempDir
    Path dir;

    @AfterEach
    void reset() {
        ConfigFile.reset();
    }

    static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    @Test
    void savesUpdatesAndRefusesToOverwriteAnOutsideChange() throws Exception {
        Path file = dir.resolve("broker.xml");
        Files.write(file, TWO_RECEIVERS.getBytes(StandardCharsets.UTF_8));
        ConfigFile cf = ConfigFile.Instance(file.toString());
        assertEquals(2, cf.getReceiverCount());

        cf.add(new Receiver("hostC", "5015", false));
        cf.SaveToFile();
        assertTrue(read(file).contains("http://hostC:5015"));

        // The function gets the configuration to change and returns it, and updateInFile returns
        // true once the result is written.
        assertTrue(cf.updateInFile(c -> {
            c.add(new Receiver("hostE", "5015", false));
            return c;
        }));
        assertTrue(read(file).contains("http://hostE:5015"));
        assertTrue(cf.updateInFile(c -> {
            c.add(new Receiver("hostG", "5015", false));
            return c;
        }));
        assertTrue(read(file).contains("http://hostG:5015"));
        // A plain SaveToFile after the two updates is refused, and both updates stay in the file.
        assertThrows(ConfigFileChangedException.class, cf::SaveToFile);
        assertTrue(read(file).contains("http://hostE:5015") && read(file).contains("http://hostG:5015"));

        ConfigFile.reset();
        cf = ConfigFile.Instance(file.toString());
        // An edit made outside the instance renames hostC to hostD. The next save must throw and
        // leave that edit exactly as written.
        String outside = read(file).replace("hostC", "hostD");
        Files.write(file, outside.getBytes(StandardCharsets.UTF_8));
        cf.add(new Receiver("hostF", "5015", false));
        assertThrows(ConfigFileChangedException.class, cf::SaveToFile);
        assertEquals(outside, read(file));
    }
}
