/*
 * Progress sink for detection: text messages arrive through `accept`, and the final ports arrive
 * through `reportDetected`.
 */
package project.configXml.detectSettings;

import java.util.List;
import java.util.function.Consumer;

import project.configXml.Port;

/*
 * Receives progress messages during detection and the ports that were detected.
 */
public interface IDetectProgress extends Consumer<String>
{
	void reportDetected(List<Port> ports);

	static String toString(List<Port> ports)
	{
		// Throws on an empty list because the type label is taken from the first port. Ports "X"
		// 27000 and 27001 give "X : 27000 27001 ", with a trailing space.
		if(ports.isEmpty())
			throw new RuntimeException("Unexpected call with 0 ports detected");

		String lmType = ports.get(0).getLMType();
		StringBuilder sb = new StringBuilder();
		sb.append(lmType).append(" : ");
		for (Port port : ports)
		{
			sb.append(port.getPortNumber()).append(' ');
		}
		return sb.toString();
	}
}
