/*
 * Configures the generic detector for the Java-hosted Applications Manager: a java process whose
 * status page names the Applications Manager.
 */
package project.configXml.detectSettings.openlm;

import project.configXml.detectSettings.GenericLMDetector;

public class AppManagerJavaDetector extends GenericLMDetector {
    public AppManagerJavaDetector() {
        super("java", AppManagerServiceDetector.APP_MANAGER_TYPE, NONE, new String[]{"Applications Manager"});
    }
}
