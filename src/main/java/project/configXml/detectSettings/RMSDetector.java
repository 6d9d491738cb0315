/*
 * Detector preset with a fixed process pattern, type label and one success phrase. Its
 * `createPort` then looks for an `lsmon` executable in the running server's directory or in one of
 * its direct subdirectories. When that file differs from the path the port's commands were built
 * with, every command line containing the built path is rewritten to the found one. If there is no
 * working directory, no file is found, or the paths already match, the port stays as the parent
 * class built it.
 */
package project.configXml.detectSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.Command;
import project.configXml.Port;

import tools.SystemTools;

public class RMSDetector extends GenericLMDetector
{
	private static final Logger log = LoggerFactory.getLogger(RMSDetector.class);

	public RMSDetector()
	{
		super("lserv", "RMS", NONE, new String[]{"Server status: The service is running"});
	}

	// Points the port commands at the lsmon found next to the running server, if it differs
	@Override
	protected Port createPort(Discoverable d) throws IOException
	{
		Port port = super.createPort(d);
		String wd = workingDir(d);
		if (wd == null)
			return port;

		File lsmon = findLsmon(new File(wd));
		if (lsmon == null)
			return port;

		// The path the commands are expected to contain, built from the port's command directory
		// and the bare name.
		String expandedPath = Paths.get(port.getCommandPath(), "lsmon").toString();
		String resolvedPath = lsmon.getAbsolutePath();
		if (expandedPath.equals(resolvedPath))
			return port;

		log.info("Resolved lsmon location for RMS port " + port.getPortAsNumber() + ": " + resolvedPath);

		for (Command c : port.getCommands())
		{
			String line = c.getCommandLine();
			if (line == null)
				continue;

			// Plain text replacement of every occurrence, so only lines containing exactly
			// `expandedPath` change.
			if (line.contains(expandedPath))
				c.setCommandLine(line.replace(expandedPath, resolvedPath));
		}

		return port;
	}

	static File findLsmon(File root)
	{
		if (root == null || !root.isDirectory())
			return null;

		// The executable name depends on the platform, so only the name with `.exe` is found on
		// Windows.
		String name = SystemTools.isWindows() ? "lsmon.exe" : "lsmon";

		File candidate = new File(root, name);
		if (candidate.isFile())
			return candidate;

		// `listFiles` returns null on an I/O error. Only direct subdirectories are searched, in
		// the order `listFiles` returns them, and the first match wins.
		File[] subdirs = root.listFiles(File::isDirectory);
		if(subdirs == null)
			return null;

		// try looking in sub-folders
		for (File sub : subdirs
				)
		{
			candidate = new File(sub, name);
			if (candidate.isFile())
				return candidate;
		}

		return null;
	}
}
