/*
 * Configures the generic detector for Ashware license server processes labelled AshWare.
 */
package project.configXml.detectSettings.ashWare;

import project.configXml.detectSettings.GenericLMDetector;

public class AshWareDetector extends GenericLMDetector {
    public AshWareDetector() {
        super("ashware", "AshWare", NONE, new String[]{"License server status: UP"});
    }
}
