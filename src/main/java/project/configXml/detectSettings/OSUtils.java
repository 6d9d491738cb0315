/*
 * Operating system lookups used by detection: listening sockets by process name, and a process's
 * executable, command line and service name.
 */
package project.configXml.detectSettings;

import java.io.IOException;
import java.util.List;

public interface OSUtils
{
	List<Discoverable> netstat(String processNamePattern) throws IOException;

	String executableOf(int pid) throws IOException;

	String commandLineOf(int pid) throws IOException;

	String serviceName(int pid) throws IOException;
}
