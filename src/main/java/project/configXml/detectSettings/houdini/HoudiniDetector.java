/*
 * Configures the generic detector for sesinetd processes labelled Houdini.
 */
package project.configXml.detectSettings.houdini;

import project.configXml.detectSettings.GenericLMDetector;

public class HoudiniDetector extends GenericLMDetector {
    public HoudiniDetector() {
        super("sesinetd", "Houdini", new String[]{"Unable to connect"}, new String[]{"License Server"});
    }
}
