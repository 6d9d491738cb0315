/*
 * Linux lookups for detection: `ss` lists listening sockets, and `/proc/<pid>` supplies the
 * executable and command line. When a password has been set on the calling thread, each command
 * runs through `sudo`. Output is collected by ProcessLinesConsumer, which is given the password so
 * it can mask it in logs and write it to sudo's standard input. Callers pair `setSudoPassword` with
 * `cleanPassword` on the same thread, since other threads see no password and run commands
 * directly.
 */
package project.configXml.detectSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinuxUtils implements OSUtils
{
	/**
	 * Matches a listening line of "ss -lptrn":<br/>
	 * state, Recv-Q, Send-Q, local address ("host:port"), peer address,<br/>
	 * and the process info "users:(("name",pid=N,fd=".
	 * */
	final Pattern ssPortLine = Pattern.compile("\\S+\\s+\\d+\\s+\\d+\\s+(\\S+):(\\d{1,5})\\s+\\S+\\s+users:\\(\\(\"(\\S+)\",pid=(\\d+),fd=");

	/**
	 * Per thread, so a password set on one thread never affects commands issued from another.
	 */
	static final ThreadLocal<String> sudoPwd = new ThreadLocal<>();

	public LinuxUtils()
	{
		super();
	}

	public static void setSudoPassword(String password)
	{
		sudoPwd.set(password);
	}

	public static void cleanPassword()
	{
		sudoPwd.remove();
	}

	@Override
	public String executableOf(int pid) throws IOException
	{
		return resultsOf(wrap("readlink " + "/proc/" + pid + "/exe"));
	}

	@Override
	public String commandLineOf(int pid) throws IOException
	{
		String commandLine = resultsOf(wrap("cat " + "/proc/" + pid + "/cmdline"));
		// `/proc` cmdline separates arguments with NUL characters. Turning them into spaces lets
		// the log-path regex see separate arguments.
		return commandLine.replace('\0', ' ');
	}

	private String resultsOf(String[] command) throws IOException
	{
		// Lines are joined without separators, and the final empty line that ProcessLinesConsumer
		// sends adds nothing.
		final StringBuffer sb = new StringBuffer();
		new ProcessLinesConsumer(sudoPwd.get())
		{
			@Override
			public void consume(String line)
			{
				sb.append(line);
			}
		}.exec(command);

		return sb.toString();
	}

	@Override
	public List<Discoverable> netstat(final String processNamePattern) throws IOException
	{
		// `consume` runs on the stream-pumping thread rather than the caller's, and the list is
		// copied into a plain ArrayList once the command has finished.
		final List<Discoverable> discoverables = Collections.synchronizedList(new ArrayList<Discoverable>());
		new ProcessLinesConsumer(sudoPwd.get())
		{
			@Override
			public void consume(String line)
			{
				// Sample: tcp LISTEN 0 64 0.0.0.0:22 0.0.0.0:* users:(("sshd",pid=16952,fd=3))

				Matcher matcher = ssPortLine.matcher(line.trim());
				if (matcher.find())
				{
					String host = matcher.group(1);// localAddress
					String port = matcher.group(2);// localPort
					String name = matcher.group(3);// process name
					String pid = matcher.group(4);// pid

					// Plain substring containment, not a regex: pattern "abc" matches a process
					// named "xabcd".
					if (name.contains(processNamePattern))
						discoverables.add(new Discoverable(Integer.parseInt(pid), host, Integer.parseInt(port)));
				}
			}

		}.exec(wrap("ss -lptrn"));

		return new ArrayList<>(discoverables);
	}
	
	private String[] wrap(String command)
	{
		String pwd = sudoPwd.get();
		if (pwd != null)
		{
			// `sudo -S` reads the password from standard input, where ProcessLinesConsumer writes
			// it, so it never appears in the argument list; `-k` ignores cached credentials.
			command = "sudo -S -k " + command;
		}

		// The command is split on whitespace, so no argument here can contain a space.
		return command.split("\\s");

	}

	@Override
	public String serviceName(int pid)
	{
		// Always empty on Linux.
		return "";
	}

}
