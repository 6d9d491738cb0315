/*
 * Configures the generic detector for DSLicSrv processes labelled DSLS; a status output without an error counts as answering.
 */
package project.configXml.detectSettings.dsls;

import project.configXml.detectSettings.GenericLMDetector;

public class DSLSDetector extends GenericLMDetector {
    public DSLSDetector() {
        super("DSLicSrv", "DSLS", new String[]{"ERROR"}, NONE);
    }
}
