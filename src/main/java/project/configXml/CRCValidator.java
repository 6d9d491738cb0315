/*
 * Contract for checking a file against an expected long value, reporting failure by exception.
 */
package project.configXml;

import java.io.File;
import java.io.IOException;

public interface CRCValidator {
    void validate(long expected, String what, File file) throws IOException, ConfigFileChangedException;
}
