/*
 * A listening process found during detection; the detector fills in its command line, executable
 * and log path step by step.
 */
package project.configXml.detectSettings;

public class Discoverable
{
	public final int pid;
	public final String host;
	public final int tcpPort;
	public String commandLine;
	public String executable;
	public String logPath;

	public Discoverable(int pid, String host, int tcpPort)
	{
		this.pid = pid;
		this.host = host;
		this.tcpPort = tcpPort;
	}

	@Override
	public String toString()
	{
		return "Discoverable{pid=" + pid + ", host=" + host + ", tcpPort=" + tcpPort + ", executable=" + executable
				+ ", commandLine=" + commandLine + ", logPath=" + logPath + '}';
	}
}
