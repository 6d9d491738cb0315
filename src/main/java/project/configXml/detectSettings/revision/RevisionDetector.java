/*
 * Configures the generic detector for rvlserver processes labelled RE:Vision Effects, with one
 * response marker string.
 */
package project.configXml.detectSettings.revision;

import project.configXml.detectSettings.GenericLMDetector;

public class RevisionDetector extends GenericLMDetector {
    public RevisionDetector() {
        super("rvlserver", "RE:Vision Effects", NONE, new String[]{"Network license server for this machine is"});
    }
}
