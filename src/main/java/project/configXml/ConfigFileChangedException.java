/*
 * The configuration file changed on disk since it was read, so it is not overwritten.
 */
package project.configXml;

public class ConfigFileChangedException extends Exception {
    public ConfigFileChangedException(String message) {
        super(message);
    }
}
