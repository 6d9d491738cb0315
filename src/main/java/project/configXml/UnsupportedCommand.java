/*
 * Stands in for a command key that cannot run. It is created disabled, and both execution and
 * validation always throw, naming the key.
 */
package project.configXml;

import java.nio.charset.Charset;

public class UnsupportedCommand extends Command {

    public UnsupportedCommand(COMMAND_KEY key) {
        super(key, COMMAND_EXECUTION_TYPE.ON_DEMAND, "UNSUPPORTED_COMMAND");
        setEnabled(false);
    }

    @Override protected String executeCommandLineImpl(String workingDirectory, Charset charset) throws CommandExecutionException {
        String msg = "Command '" + getKey() + "' is not supported or not configured.";
        // The same text is passed as both exception arguments.
        throw new CommandExecutionException(msg, msg);
    }

    @Override public void validate() throws InvalidCommandException {
        throw new InvalidCommandException("Command '" + getKey() + "' is not supported.");
    }

    @Override public String toString() {
        return "UnsupportedCommand{" + getKey() + '}';
    }
}
