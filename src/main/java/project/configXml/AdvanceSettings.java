/*
 * Advanced settings: both log levels default to ERROR and TCP monitoring is off.
 */
package project.configXml;

public class AdvanceSettings {
    public String ServiceLogLevel = "ERROR";
    public String ConfiguratorLogLevel = "ERROR";

    /**
     * Whether TCP monitoring is enabled.
     */
    public boolean tcpMonitoringEnabled = false;
}
