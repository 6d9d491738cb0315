/*
 * Checks COMMAND_KEY.validateSupportByPort, which throws InvalidCommandException when a command
 * cannot run for a given port. It covers commands that need no port, commands that depend on the
 * port's license manager type, license-file commands that need a file set on the port, and
 * commands whose line is empty. Ports come from Descriptors.port, so each result follows the
 * descriptor of the named type.
 */
package project.configXml;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import project.lmsettings.Descriptors;

class CommandKeyTest {
    @TempDir
    Path dir;

    @Test
    void brokerCommandsNeedNoPort() {
        // standby is accepted with a null port, while status is refused without one.
        assertDoesNotThrow(() -> COMMAND_KEY.standby.validateSupportByPort(null));
        assertThrows(InvalidCommandException.class, () -> COMMAND_KEY.status.validateSupportByPort(null));
    }

    @Test
    void optionsAndLicenseFileCommandsNeedTheirSupportAndFiles() throws Exception {
        assertDoesNotThrow(() -> COMMAND_KEY.enable_option_file.validateSupportByPort(Descriptors.port("FLEXlm")));
        assertThrows(InvalidCommandException.class, () -> COMMAND_KEY.enable_option_file.validateSupportByPort(Descriptors.port("RMS")));

        Port flex = Descriptors.port("FLEXlm");
        InvalidCommandException noFiles = assertThrows(InvalidCommandException.class,
                () -> COMMAND_KEY.upload_license_file.validateSupportByPort(flex));
        // Descriptors.port builds a port on localhost:27000, and the message names that address.
        assertEquals("No license files configured for localhost:27000", noFiles.getMessage());
        // A file with a single SERVER line is enough once its path is set on the port.
        Path license = Files.write(dir.resolve("a.lic"), Collections.singletonList("SERVER this_host ANY 27000"));
        flex.setLicenseFilePath(license.toString());
        assertDoesNotThrow(() -> COMMAND_KEY.upload_license_file.validateSupportByPort(flex));
    }

    @Test
    void restartFallsBackToStopAndStartAndOtherCommandsMustBeConfigured() {
        // restart is accepted for a FLEXlm port but refused for RMS, and denial is refused for
        // FLEXlm.
        assertDoesNotThrow(() -> COMMAND_KEY.restart.validateSupportByPort(Descriptors.port("FLEXlm")));
        assertThrows(InvalidCommandException.class, () -> COMMAND_KEY.restart.validateSupportByPort(Descriptors.port("RMS")));
        assertThrows(InvalidCommandException.class, () -> COMMAND_KEY.denial.validateSupportByPort(Descriptors.port("FLEXlm")));
        Port flex = Descriptors.port("FLEXlm");
        // The status command exists on the port, but an empty command line makes it count as not
        // configured.
        flex.getCommandByKey(COMMAND_KEY.status).setCommandLine("");
        assertThrows(InvalidCommandException.class, () -> COMMAND_KEY.status.validateSupportByPort(flex));
    }
}
