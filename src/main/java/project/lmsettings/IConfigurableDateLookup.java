/*
 * Single-method contract that returns a date string derived from a given Port.
 */
package project.lmsettings;

import project.configXml.Port;

public interface IConfigurableDateLookup {
    String extractConfigurableDate(Port port);
}
