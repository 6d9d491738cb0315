/*
 * Configures the generic detector for Moldex3D license server processes labelled Moldex3D.
 */
package project.configXml.detectSettings.moldex3d;

import project.configXml.detectSettings.GenericLMDetector;

public class Moldex3DDetector extends GenericLMDetector {
    public Moldex3DDetector() {
        super("Moldex3D", "Moldex3D", NONE, new String[]{"License server status: UP"});
    }
}
