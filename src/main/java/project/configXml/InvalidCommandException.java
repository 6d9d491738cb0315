/*
 * A command that cannot run as configured, or on the port it was asked for.
 */
package project.configXml;

public class InvalidCommandException extends Exception {
    public InvalidCommandException(String message) {
        super(message);
    }
}
