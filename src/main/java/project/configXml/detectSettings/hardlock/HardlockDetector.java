/*
 * Configures the generic detector for Hardlock HL-Server (hlserver) processes labelled Hardlock.
 */
package project.configXml.detectSettings.hardlock;

import project.configXml.detectSettings.GenericLMDetector;

public class HardlockDetector extends GenericLMDetector {
    public HardlockDetector() {
        super("hlserver", "Hardlock", NONE, new String[]{"HL-Server"});
    }
}
