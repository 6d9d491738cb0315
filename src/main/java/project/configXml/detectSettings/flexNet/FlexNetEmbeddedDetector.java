/*
 * Configures the generic detector for FlexNet Embedded local license servers (flexnetls),
 * labelled FlexNet Embedded JSON; the status command reads the server's health over REST.
 */
package project.configXml.detectSettings.flexNet;

import project.configXml.detectSettings.GenericLMDetector;

public class FlexNetEmbeddedDetector extends GenericLMDetector {
    public FlexNetEmbeddedDetector() {
        super("flexnetls", "FlexNet Embedded JSON", NONE, new String[]{"\"status\""});
    }
}
