/*
 * Supplies the template parameters of a port's command in place of the port's own map.
 */
package project.configXml;

import java.util.Map;

public interface CommandParamTransformer {
    Map<String, String> transform(Port port);
}
