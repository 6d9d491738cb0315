/*
 * Configures the generic detector for hasplms processes labelled HASP, with one extra string.
 */
package project.configXml.detectSettings.hasp;

import project.configXml.detectSettings.GenericLMDetector;

public class HASPDetector extends GenericLMDetector {
    public HASPDetector() {
        super("hasplms", "HASP", NONE, new String[]{"JSON:devices"});
    }
}
