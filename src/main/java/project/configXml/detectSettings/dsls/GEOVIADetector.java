/*
 * Configures the generic detector for GEOVIA license server processes labelled GEOVIA; a status
 * output without an error counts as answering.
 */
package project.configXml.detectSettings.dsls;

import project.configXml.detectSettings.GenericLMDetector;

public class GEOVIADetector extends GenericLMDetector {
    public GEOVIADetector() {
        super("GEOVIA", "GEOVIA", new String[]{"ERROR"}, NONE);
    }
}
