/*
 * A result transformer that also turns a failed execution into a result.
 */
package project.configXml;

public interface CommandExceptionResultTransformer extends CommandResultTransformer {
    String handle(CommandExecutionException e);
}
