/*
 * Checks GenericLMDetector.canBeQueried against chosen status output, and
 * extractCommandLineParameter on lmgrd-style command lines.
 */
package project.configXml.detectSettings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import project.configXml.COMMAND_KEY;
import project.configXml.LicenseServer;
import project.configXml.Port;

class GenericLMDetectorTest {
    /**
     * Sets the port's status command to echo the given text, then checks a discovered process at
     * localhost:27000 whose executable is /bin/sh.
     */
    static boolean answers(GenericLMDetector detector, String statusOutput) {
        Port port = new Port(new LicenseServer("localhost"), "FLEXlm", "", "", null, "27000");
        port.getCommandByKey(COMMAND_KEY.status).setCommandLine("echo " + statusOutput);
        Discoverable d = new Discoverable(1, "localhost", 27000);
        d.executable = "/bin/sh";
        return detector.canBeQueried(port, d);
    }

    @Test
    void failureTextWinsOverSuccessTextAndNoMatchDependsOnFailureTexts() {
        GenericLMDetector withFailures = new GenericLMDetector("x", "FLEXlm", new String[]{"Cannot connect"}, new String[]{"UP"});
        // Output holding both texts is refused, so a failure text outweighs a success text.
        assertFalse(answers(withFailures, "UP but Cannot connect"));
        assertTrue(answers(withFailures, "UP"));
        // Text matching neither list passes when failure texts are given. With only success texts
        // (IDetector.NONE for failures), the same text fails.
        assertTrue(answers(withFailures, "something else"));
        GenericLMDetector successOnly = new GenericLMDetector("x", "FLEXlm", IDetector.NONE, new String[]{"UP"});
        assertFalse(answers(successOnly, "something else"));
    }

    @Test
    void extractsQuotedAndUnquotedParameterValues() {
        String commandLine = "lmgrd -c \"/opt/a b/x.lic\" -l=/var/x.log -z";
        // A quoted value keeps its spaces. -l=/var/x.log matches the second name given and takes
        // the value after '='. An absent flag gives null.
        assertEquals("/opt/a b/x.lic", GenericLMDetector.extractCommandLineParameter(commandLine, "-c"));
        assertEquals("/var/x.log", GenericLMDetector.extractCommandLineParameter(commandLine, "-logfile", "-l"));
        assertNull(GenericLMDetector.extractCommandLineParameter(commandLine, "-p"));
    }
}
