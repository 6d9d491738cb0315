/*
 * Contract for creating a default log setup for a given Port.
 */
package project;

import project.configXml.Port;

public interface IDefaultLogFactory {
    void createDefaultLog(Port port);
}
