/*
 * When a command runs: on demand, periodically, or URL, a legacy value that ConfigFile migrates to
 * PERIODIC. Written into broker.xml by name.
 */
package project.configXml;

public enum COMMAND_EXECUTION_TYPE {
    ON_DEMAND,
    PERIODIC,
    URL
}
