/*
 * A command that failed to run, with whatever output it gave before failing.
 */
package project.configXml;

public class CommandExecutionException extends RuntimeException {
    private final String output;

    public CommandExecutionException(Throwable cause, String output) {
        super(cause.getMessage(), cause);
        this.output = output;
    }

    public CommandExecutionException(String message, String output) {
        super(message);
        this.output = output;
    }

    public String getOutput() {
        return output;
    }
}
