/*
 * Checks that LicenseParser.findOptionsFilePath maps each vendor daemon to its options file. The
 * path comes from OPTIONS= or from the field after the daemon path, and quotes and line
 * continuation are handled.
 */
package project.configXml.detectSettings.flexNet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseParserTest {
    @TempDir
    Path dir;

    @Test
    void findsTheOptionsFileOfEachVendorLine() throws Exception {
        Path license = dir.resolve("license.lic");
        // vend3 has no options file and is left out. vend6 keeps its relative path as written. The
        // backslash joins vend4's line with the next one. The standalone OPTIONS line maps to
        // DEFAULT_VENDOR.
        Files.write(license, Arrays.asList(
                "SERVER this_host ANY 27000",
                "VENDOR vend1 /opt/vend1 OPTIONS=/opt/v1.opt",
                "DAEMON vend2 /opt/vend2 /opt/v2.opt",
                "DAEMON vend3 /opt/vend3",
                "DAEMON vend5 \"/opt/vend5\" \"/opt/v5.opt\"",
                "DAEMON vend6 /opt/vend6 options.opt",
                "VENDOR vend4 \\",
                "OPTIONS=\"/opt/a b/v4.opt\"",
                "OPTIONS=/opt/default.opt",
                "FEATURE f1 vend1 1.0 permanent 1 SIGN=0"));
        Map<String, String> expected = new HashMap<>();
        expected.put("vend1", "/opt/v1.opt");
        expected.put("vend2", "/opt/v2.opt");
        expected.put("vend4", "/opt/a b/v4.opt");
        expected.put("vend5", "/opt/v5.opt");
        expected.put("vend6", "options.opt");
        expected.put(LicenseParser.DEFAULT_VENDOR, "/opt/default.opt");
        assertEquals(expected, new LicenseParser().findOptionsFilePath(license.toFile()));
    }
}
