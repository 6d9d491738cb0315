/*
 * Loads lm and command descriptors from inline XML through Descriptors and fills command templates
 * from Port objects. It also stores, moves and deletes per-port property files under a temporary
 * broker.path, and sends LUM cluster commands to serving hosts only. Each test builds its own
 * FLEXlm, LUM or FVA port on localhost:27000. The tests share only the @TempDir directory and the
 * broker.path system property, which one test changes and then restores.
 */
package project.lmsettings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import project.configXml.COMMAND_KEY;
import project.configXml.LogFile;
import project.configXml.Port;

class LicenseManagerSettingsTest {
    @TempDir
    Path dir;

    @Test
    void loadsCommandsWhoseConditionsAreMet() throws Exception {
        // The descriptor exercises each condition form: negated and plain use_service, linux and
        // windows. It also has a hex time-interval, and a denial whose CDATA is followed by
        // whitespace and an XML comment.
        LicenseManagerSettings settings = Descriptors.settings("<lm name=\"X\" license-file=\"true\"><commands>"
                + "<start condition=\"not use_service\">a</start><stop condition=\"use_service\">b</stop>"
                + "<status condition=\"linux\">c</status><reread condition=\"windows\">d</reread>"
                + "<data_inquiry type=\"periodic\" time-interval=\"0x3C\">e</data_inquiry>"
                + "<denial><![CDATA[f && g]]>\n  <!-- a note --></denial></commands></lm>");
        Port port = Descriptors.port("FLEXlm");
        assertEquals("a", settings.getCommand(COMMAND_KEY.start, port).getCommandTemplate());
        assertNull(settings.getCommand(COMMAND_KEY.stop, port));
        // With status present and reread null, these expectations hold only where the linux
        // condition is met and the windows one is not.
        assertEquals("c", settings.getCommand(COMMAND_KEY.status, port).getCommandTemplate());
        assertNull(settings.getCommand(COMMAND_KEY.reread, port));
        // The hex interval 0x3C is expected to read as 60.
        assertEquals(60, settings.getCommand(COMMAND_KEY.data_inquiry, port).getTimeInterval());
        // Only the CDATA text counts, with the trailing whitespace and comment dropped.
        assertEquals("f && g", settings.getCommand(COMMAND_KEY.denial, port).getCommandTemplate());
        // Turning on use_service flips which of start and stop pass their condition.
        port.setUseService(true);
        assertNull(settings.getCommand(COMMAND_KEY.start, port));
        assertEquals("b", settings.getCommand(COMMAND_KEY.stop, port).getCommandTemplate());
        assertTrue(settings.isLicenseFileSupported());
        assertFalse(settings.isLogBased());
        assertEquals("other", Port.getDefaultLogType(settings));
    }

    @Test
    void fillsTheTemplatePlaceholdersFromThePort() throws Exception {
        Port port = Descriptors.port("FLEXlm");
        port.setCommandPath("/opt/flex");
        port.setLicenseFilePath("/opt/flex/a.lic");
        port.setDescription("svc");
        LogFile log = new LogFile("/opt/flex/debug.log", port);
        log.setType("debug");
        port.addLogFile(log);
        // Each placeholder is filled from the port. {$path} becomes the command path plus a
        // separator, {$port}@{$host} becomes 27000@localhost, and {$license_path} and {$log_path}
        // give the license file and the debug log. {$cluster} is empty on this non-cluster port,
        // which leaves the trailing space.
        CommandSettings template = Descriptors.command("<status>{$path}lmutil -c {$port}@{$host} {$license_path} {$log_path} {$cluster}</status>");
        assertEquals("/opt/flex/lmutil -c 27000@localhost /opt/flex/a.lic /opt/flex/debug.log ", port.getCommandLine(template));
    }

    @Test
    void storesPortPropertiesWithSecretsEncryptedAndMovesAndDeletesThem() throws Exception {
        // The previous broker.path is saved so the finally block can put it back, or clear it if
        // unset, for later tests.
        String brokerPath = System.getProperty("broker.path");
        System.setProperty("broker.path", dir.toString());
        try {
            // The file name is the lowercased type, @, then the port. The old=1 entry is expected
            // to vanish, so an update rewrites the whole file rather than merging.
            File file = Files.write(dir.resolve("fva@27000.properties"), Collections.singletonList("old=1")).toFile();
            Map<String, String> values = new HashMap<>();
            values.put("oauth.client_secret", "s1");
            values.put("token.url", "http://localhost/token");
            Registry.updateProperties("FVA", 27000, values);
            Properties stored = new Properties();
            try (java.io.FileReader reader = new java.io.FileReader(file)) {
                stored.load(reader);
            }
            // The secret is stored in a form other than plain text, yet loadProperties gives back
            // s1, while the URL is stored as given.
            assertNotEquals("s1", stored.getProperty("oauth.client_secret"));
            assertEquals("http://localhost/token", stored.getProperty("token.url"));
            assertNull(stored.getProperty("old"));
            assertEquals("s1", Registry.loadProperties("FVA", 27000).getProperty("oauth.client_secret"));

            Registry.moveProperties("FVA", 27000, 27001);
            // After the move, only the file for the new port is left in the directory.
            assertEquals(Arrays.asList("fva@27001.properties"), Arrays.asList(dir.toFile().list()));
            assertEquals("s1", Registry.loadProperties("FVA", 27001).getProperty("oauth.client_secret"));
            Registry.deleteProperties("FVA", 27001);
            assertEquals(0, dir.toFile().list().length);
        } finally {
            if (brokerPath == null) System.clearProperty("broker.path");
            else System.setProperty("broker.path", brokerPath);
        }
    }

    @Test
    void lumCommandsGoToTheServingHostsOfTheCluster() throws Exception {
        // Imitates LUM status output for two cluster members, where only lum1 is serving.
        Path status = Files.write(dir.resolve("status.txt"), Arrays.asList(
                "Server Name:            ip:lum1", "Server Status:          Serving",
                "Server Name:            ip:lum2", "Server Status:          Down"));
        Port port = Descriptors.port("LUM");
        port.setIsCluster(true);
        // The status command is replaced with cat of that file, so the cluster state comes from
        // it. This relies on a Unix cat.
        port.getCommandByKey(COMMAND_KEY.status).setCommandLine("cat " + status);
        CommandSettings dataInquiry = port.getCommandSettings(COMMAND_KEY.data_inquiry);
        // The data inquiry names only lum1, the serving host, and skips lum2, which is down.
        assertEquals("i4blt -s -lc -n lum1 ", port.getCommandLine(dataInquiry));
    }
}
