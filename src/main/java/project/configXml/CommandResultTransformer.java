/*
 * Transforms a command's output; created by class name with a (Port) constructor.
 */
package project.configXml;

public interface CommandResultTransformer {
    String transform(String output) throws Exception;
}
