/*
 * Finds Windows processes by name, reads their properties and hosted services, and lists their
 * open ports, by running shell commands through ProcessLinesConsumer and parsing each output line.
 * Two choices are fixed once when the class loads: USE_WMIC picks WMIC or PowerShell CIM queries
 * for every process lookup, and NETSTAT fixes the netstat pipeline after a trial run. netstat()
 * chains the two, first collecting PIDs with findPID, then appending them to NETSTAT and turning
 * each matching line into a Discoverable.
 */
package project.configXml.detectSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WinUtils implements OSUtils {

	private static final String NETSTAT_BASE = "cmd /c netstat -aon";
	private static final String NETSTAT_FILTER_LISTENING = " | findstr /i \"listening UDP\"";
	/**
	 * /e makes findstr match only at line end, where netstat -aon prints the PID; the quoted,
	 * space-separated PID list that netstat() appends is read by findstr as alternatives, so "812
	 * 4412" keeps lines ending in either PID.
	 */
	private static final String NETSTAT_FILTER_PID = " | findstr /e /i ";

	private static final String NETSTAT = constructNetstatCommand();

	final Pattern netstatPortLine = Pattern.compile("\\s*\\w+\\s+(\\S+):(\\d{1,5})\\s+\\S+:\\S+\\s+\\S*?\\s*(\\d+)");
	/**
	 * Splits a WMIC row into the text before its last whitespace and the trailing number, so
	 * "C:\Windows\System32\svchost.exe   812" gives the path and 812; a header row ends in no
	 * digits and never matches.
	 */
	final Pattern wmicLine = Pattern.compile("(.*\\S)\\s+(\\d+)");

	static final boolean USE_WMIC = isWmicAvailable();

	public static boolean useWmic() {
		return USE_WMIC;
	}

	/**
	 * A system property of powershell or wmic, compared without case, decides outright; any other
	 * value or none falls through to checking that WMIC.exe exists under the system root.
	 */
	static boolean isWmicAvailable() {
		Logger log = LoggerFactory.getLogger(WinUtils.class);
		// Allow overriding the automatic WMIC/PowerShell selection.
		String override = System.getProperty("broker.detection.processQuery");
		if ("powershell".equalsIgnoreCase(override)) {
			log.info("Detection process query forced to PowerShell.");
			return false;
		}
		if ("wmic".equalsIgnoreCase(override)) {
			log.info("Detection process query forced to WMIC.");
			return true;
		}
		// Probe the canonical install location and fall back to PowerShell when absent.
		File wmic = new File(systemRoot(), "System32\\wbem\\WMIC.exe");
		boolean available = wmic.isFile();
		log.info(available ? "WMIC found; using WMIC for detection."
				: "WMIC not found; using PowerShell for detection.");
		return available;
	}

	/**
	 * Tries SystemRoot, then WINDIR, then a fixed C:\Windows, so it never returns null.
	 */
	static String systemRoot() {
		String root = System.getenv("SystemRoot");
		if (root == null) {
			root = System.getenv("WINDIR");
		}
		if (root == null) {
			root = "C:\\Windows";
		}
		return root;
	}

	public static String powershellExe() {
		File ps = new File(systemRoot(), "System32\\WindowsPowerShell\\v1.0\\powershell.exe");
		return ps.isFile() ? ps.getAbsolutePath() : "powershell.exe";
	}

	/**
	 * Runs the listening/UDP filter once; only if it prints a non-blank line is that filter kept,
	 * so an empty or failing probe leaves just the PID filter. The result always ends with the
	 * open PID filter so netstat() can append its quoted PID list.
	 */
	static String constructNetstatCommand() {
		AtomicBoolean enableNetstatFiltering = new AtomicBoolean(false);
		String netstat;
		try {
			new ProcessLinesConsumer() {
				@Override
				public void consume(String line) {
					if (StringUtils.isNotBlank(line)) {
						enableNetstatFiltering.set(true);
					}
				}
			}.exec(NETSTAT_BASE + NETSTAT_FILTER_LISTENING);
		} catch (Exception e) {
			// probe failed: listening filter stays disabled
		} finally {
			StringBuilder cmd = new StringBuilder(NETSTAT_BASE);
			if (enableNetstatFiltering.get()) {
				cmd.append(NETSTAT_FILTER_LISTENING);
			}
			cmd.append(NETSTAT_FILTER_PID);
			netstat = cmd.toString();
		}
		return netstat;
	}

	@Override
	public String executableOf(int pid) throws IOException {
		return USE_WMIC ? wmic(pid, "ExecutablePath") : powershellProcessProperty(pid, "ExecutablePath");
	}

	@Override
	public String commandLineOf(int pid) throws IOException {
		return USE_WMIC ? wmic(pid, "Commandline") : powershellProcessProperty(pid, "CommandLine");
	}

	/**
	 * Concatenates the trimmed value of each row whose trailing number equals pid, so other rows
	 * are dropped and an unknown PID gives "".
	 */
	protected String wmic(final int pid, String lookupField) throws IOException {
		final StringBuilder result = new StringBuilder();
		new ProcessLinesConsumer() {
			@Override
			public void consume(String line) {
				Matcher matcher = wmicLine.matcher(line);
				if (matcher.find()) {
					String match = matcher.group(1);
					String wmicPid = matcher.group(2);
					if (Integer.parseInt(wmicPid) == pid) {
						result.append(match.trim());
					}
				}
			}
		}.exec("WMIC path win32_process where Processid=" + pid + " get Processid," + lookupField);
		return result.toString();
	}

	// PowerShell equivalent of WMIC property lookup. Selects the named
	// Win32_Process property for the given PID.
	protected String powershellProcessProperty(final int pid, String property) throws IOException {
		final StringBuilder result = new StringBuilder();
		new ProcessLinesConsumer() {
			@Override
			public void consume(String line) {
				// Non-blank lines are joined with single spaces, so a value split across lines
				// comes back as one string; Out-String -Width 65535 keeps long command lines from
				// wrapping.
				String trimmed = line.trim();
				if (!trimmed.isEmpty()) {
					if (result.length() > 0) {
						result.append(' ');
					}
					result.append(trimmed);
				}
			}
		}.exec(powershellExe(), "-NoProfile", "-NonInteractive", "-Command",
				"Get-CimInstance Win32_Process -Filter 'ProcessId=" + pid
						+ "' | Select-Object -ExpandProperty " + property + " | Out-String -Width 65535");
		return result.toString();
	}

	@Override
	public List<Discoverable> netstat(String processNamePattern) throws IOException {
		// Rows arrive through the consumer callback, so the list is synchronized and copied into a
		// plain ArrayList on return; with no PIDs netstat never runs and the result is empty.
		final List<Discoverable> discoverables = Collections.synchronizedList(new ArrayList<Discoverable>());
		List<Integer> pids = findPID(processNamePattern);
		if (!pids.isEmpty()) {
			// Example: PIDs 812 and 4412 become "812 4412", quotes included, appended right after
			// findstr /e /i.
			String pidList = '"' + StringUtils.join(pids.toArray(), " ") + '"';
			new ProcessLinesConsumer() {
				@Override
				public void consume(String line) {
					Matcher matcher = netstatPortLine.matcher(line);
					// findstr /e also keeps a line whose PID merely ends in a listed PID, so the
					// captured PID must be one of them.
					if (matcher.find() && pids.contains(Integer.valueOf(matcher.group(3)))) {
						String host = matcher.group(1);
						String port = matcher.group(2);
						String pid = matcher.group(3);
						Discoverable d = new Discoverable(Integer.parseInt(pid), host, Integer.parseInt(port));
						discoverables.add(d);
					}
				}
			}.exec(NETSTAT + pidList);
		}
		return new ArrayList<Discoverable>(discoverables);
	}

	public List<Integer> findPID(String processNamePattern) throws IOException {
		if (!USE_WMIC) {
			return powershellFindPID(processNamePattern);
		}
		final List<Integer> pids = Collections.synchronizedList(new ArrayList<Integer>());
		new ProcessLinesConsumer() {
			@Override
			public void consume(String line) {
				line = line.trim();
				// Only all-digit lines are kept, which drops the Processid header and blank lines.
				if (line.matches("\\d+")) {
					pids.add(Integer.parseInt(line));
				}
			}
		}.exec("WMIC", "path", "win32_process", "where",
				"Caption like '%" + processNamePattern + "%'", "get", "Processid");
		return pids;
	}

	// PowerShell equivalent of WMIC findPID. Returns the ProcessIds of
	// processes matching the Name pattern.
	protected List<Integer> powershellFindPID(String processNamePattern) throws IOException {
		final List<Integer> pids = Collections.synchronizedList(new ArrayList<Integer>());
		new ProcessLinesConsumer() {
			@Override
			public void consume(String line) {
				String trimmed = line.trim();
				if (trimmed.matches("\\d+")) {
					pids.add(Integer.parseInt(trimmed));
				}
			}
		}.exec(powershellExe(), "-NoProfile", "-NonInteractive", "-Command",
				"Get-CimInstance Win32_Process -Filter 'Name LIKE ''%" + processNamePattern
						+ "%''' | Select-Object -ExpandProperty ProcessId");
		return pids;
	}

	@Override
	public String serviceName(int pid) throws IOException {
		// When pid itself hosts no service, its parent PID is read and the lookup retried once
		// with it; a blank parent PID skips the retry and yields "".
		List<String> names = serviceNameByPID(pid);
		if (names.isEmpty()) {
			// check parent PID
			String id = USE_WMIC ? wmic(pid, "ParentProcessid") : powershellProcessProperty(pid, "ParentProcessId");
			if (StringUtils.isNotBlank(id)) {
				names = serviceNameByPID(Integer.parseInt(id));
			}
			if (names.isEmpty()) {
				return "";
			}
		}
		// When one process hosts several services the first reported name is returned and the
		// others are only logged.
		if (names.size() > 1) {
			LoggerFactory.getLogger(WinUtils.class)
				.warn(String.format("Multiple Service names captured for PID %s: %s", pid, names));
		}
		return names.get(0);
	}

	protected List<String> serviceNameByPID(final int pid) throws IOException {
		if (!USE_WMIC) {
			return powershellServiceNames(pid);
		}
		final List<String> result = new ArrayList<>();
		new ProcessLinesConsumer() {
			@Override
			public void consume(String line) {
				Matcher matcher = wmicLine.matcher(line);
				if (matcher.find()) {
					String match = matcher.group(1);
					String wmicPid = matcher.group(2);
					if (Integer.parseInt(wmicPid) == pid) {
						result.add(match.trim());
					}
				}
			}
		}.exec("WMIC SERVICE WHERE processid=" + pid + " GET name, processid");
		return result;
	}

	// PowerShell equivalent of WMIC serviceNameByPID. Returns the service
	// Names hosted by the given process.
	protected List<String> powershellServiceNames(final int pid) throws IOException {
		final List<String> result = new ArrayList<>();
		new ProcessLinesConsumer() {
			@Override
			public void consume(String line) {
				String trimmed = line.trim();
				if (!trimmed.isEmpty()) {
					result.add(trimmed);
				}
			}
		}.exec(powershellExe(), "-NoProfile", "-NonInteractive", "-Command",
				"Get-CimInstance Win32_Service -Filter 'ProcessId=" + pid
						+ "' | Select-Object -ExpandProperty Name");
		return result;
	}
}
