/*
 * Finds listening TCP ports whose owning process name contains a given pattern and turns each one
 * that answers its status command into a Port. `detect` asks the OS helper for listening sockets
 * and keeps one entry per port number. For each entry it fills in the command line, then the
 * executable path, then the log path parsed from the command line. It then builds a Port and
 * probes it. The steps share the mutable Discoverable. `createPort` and `canBeQueried` both rely
 * on `executable` being set first, because `workingDir` reads it.
 */
package project.configXml.detectSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.LicenseServer;
import project.configXml.Port;

import tools.SystemTools;

public class GenericLMDetector implements IDetector
{
	private static final Logger log = LoggerFactory.getLogger(GenericLMDetector.class);
	/**
	 * Matches the value after a key: one or more spaces or '=' characters, then either a
	 * double-quoted string or a run of non-whitespace. The outer parentheses form group 1, which
	 * covers the whole value in both cases.
	 */
	static final String logPathPatternSuffix = "[\\s=]+((\"[^\"]*\")|(\\S+)\\s*)";

	final OSUtils os;
	final String lmType;
	final String[] logPathKeys;
	final String[] statusFailurePatterns;
	final String[] statusSuccessPatterns;
	String processNamePattern;

	public GenericLMDetector(String processNamePattern, String lmType, String[] statusFailurePatterns, String[] statusSuccessPatterns, String... logPathKeys)
	{
		super();
		this.statusFailurePatterns = statusFailurePatterns;
		this.statusSuccessPatterns = statusSuccessPatterns;
		this.processNamePattern = processNamePattern;
		this.lmType = lmType;
		this.logPathKeys = logPathKeys;
		// Chosen once per detector, so every OS lookup below goes through the same helper.
		this.os = SystemTools.isWindows() ? new WinUtils() : new LinuxUtils();
		log.debug("Created detector for " + lmType);
	}

	@Override
	public List<Port> detect(Consumer<String> progress)
	{
		progress.accept("Looking for " + lmType + " running");

		List<Discoverable> discoverables;
		try
		{
			log.debug("Running netstat");
			discoverables = netstat(processNamePattern);
		}
		catch (IOException e)
		{
			log.error(e.getMessage(), e);
			// A failed socket listing is only logged, so `detect` then returns an empty list
			// instead of throwing.
			discoverables = Collections.emptyList();
		}

		log.debug("Distinct found ports");
		// Keyed by port number, so a later entry for the same port replaces an earlier one.
		// HashMap order also makes the order of the returned ports unspecified.
		Map<Integer, Discoverable> distinct = new HashMap<>();
		for (Discoverable discoverable : discoverables)
			distinct.put(discoverable.tcpPort, discoverable);

		ArrayList<Port> ports = new ArrayList<>();
		for (Discoverable discoverable : distinct.values())
		{
			log.debug("Testing port " + discoverable.tcpPort);
			progress.accept("Testing port " + discoverable.tcpPort);
			try
			{
				// The order matters: `extractLog` parses the command line set here, and
				// `createPort` and `canBeQueried` need the executable path.
				findCommandLine(discoverable);
				findExecutableLine(discoverable);
				extractLog(discoverable);

				Port port = createPort(discoverable);
				if (canBeQueried(port, discoverable))
					ports.add(port);
				else
				{
					log.info("Skip port. It didn't respond. " + port);
				}
			}
			catch (Throwable e)
			{
				log.error(e.getMessage(), e);
			}
		}
		return ports;
	}

	protected Port createPort(Discoverable d) throws IOException
	{
		String portNum = String.valueOf(d.tcpPort);

		log.debug("Querying Service name for " + d.pid);
		String service = os.serviceName(d.pid);
		Port port = new Port(new LicenseServer(d.host), getLMType(d), "", service, d.logPath, portNum);

		log.debug("Updating port commands " + port.getPortAsNumber());
		// Port commands are based on the directory that holds the running executable.
		port.updateCommandPath(workingDir(d));
		return port;
	}

	protected String getLMType(Discoverable d)
	{
		return lmType;
	}

	/**
	 * Failure patterns are checked before success patterns, so an output containing both is
	 * rejected. Matching is plain substring containment. If neither kind matches, the port is
	 * accepted only when failure patterns exist. For example, with no failure patterns and success
	 * "running", output without "running" gives false.
	 */
	protected boolean canBeQueried(Port p, Discoverable d)
	{
		Command status = p.getCommandByKey(COMMAND_KEY.status);
		try
		{
			String workingDirectory = workingDir(d);
			String output = runStatusCommand(p, status, workingDirectory);

			for (String failurePattern : statusFailurePatterns)
			{
				if (output.contains(failurePattern))
				{
					log.info("Error found in status output : " + failurePattern);
					return false;
				}
			}

			for (String successPattern : statusSuccessPatterns)
			{
				if (output.contains(successPattern))
				{
					log.info("Success pattern found in status output : " + successPattern);
					return true;
				}
			}
		}
		catch (CommandExecutionException e)
		{
			// A status command that cannot run counts as not answering.
			log.error(e.getMessage(), e);
			return false;
		}

		return statusFailurePatterns.length > 0;
	}

	protected String workingDir(Discoverable d)
	{
		// `File.getParent` returns null when the path has no parent part, and RMSDetector checks
		// for that null.
		return new File(d.executable).getParent();
	}

	protected String runStatusCommand(Port p, Command status, String workingDirectory) throws CommandExecutionException
	{
		log.debug("Running Status command on " + p.toString());
		return status.executeCommandLine(workingDirectory, p.getCharset());
	}

	protected void extractLog(Discoverable d)
	{
		log.debug("Extracting log file from " + d.commandLine);

		// Stays null when no log keys were given or none of them appears in the command line.
		d.logPath = extractCommandLineParameter(d.commandLine, logPathKeys);
		if (d.logPath == null)
			log.info("Log path not found in command line " + d);
	}

	/**
	 * Each key is put into the pattern as regex text, not quoted, so metacharacters in a key act
	 * as regex. Only the first match in the line is used. For example, keys "-l" on `x -l "C:\a
	 * b.log"` give `C:\a b.log`, and `-l=/var/x.log y` gives "/var/x.log" after the trim.
	 */
	protected static String extractCommandLineParameter(String commandLine, String... parameters)
	{
		if (parameters.length == 0)
			return null;
		// the key alternatives are grouped so the value pattern applies to each of them
		StringBuilder sb = new StringBuilder("(?:");
		for (int i = 0; i < parameters.length; i++)
		{
			String parameter = parameters[i];
			sb.append("(?:").append(parameter).append(")"); //use non capturing group
			if (i < parameters.length - 1)
				sb.append('|');
		}
		sb.append(')');

		String patternString = sb.toString() + logPathPatternSuffix;
		Pattern pattern = Pattern.compile(patternString);
		Matcher matcher = pattern.matcher(commandLine);

		// Group 1 holds the whole value, quoted or not, so it is set whenever `find` succeeds.
		// Trimming removes the trailing whitespace the unquoted branch can take in, and the
		// replace removes the quotes.
		if (matcher.find())
		{
			String value = matcher.group(1);
			if (value != null)
			{
				return value.trim().replace("\"", "");
			}
			else
			{
				String quoted = matcher.group(2);
				if (quoted != null)
					return quoted;
			}
		}
		return null;
	}

	protected void findExecutableLine(Discoverable d) throws IOException
	{
		log.debug("Extracting executable path for " + d.pid);
		d.executable = os.executableOf(d.pid);
	}

	protected void findCommandLine(Discoverable d) throws IOException
	{
		log.debug("Extracting command line for " + d.pid);
		d.commandLine = os.commandLineOf(d.pid);
	}

	protected List<Discoverable> netstat(String processNamePattern) throws IOException
	{
		List<Discoverable> discoverables = os.netstat(processNamePattern);
		log.info("Found with netstat by process name " + processNamePattern + " : " + discoverables);
		return discoverables;
	}

}
