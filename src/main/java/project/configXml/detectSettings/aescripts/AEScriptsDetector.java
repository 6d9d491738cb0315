/*
 * Detects the AEScripts license server and finds its log file through the server.ini in the
 * process's working directory; every discovered process counts as queryable.
 */
package project.configXml.detectSettings.aescripts;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.Port;
import project.configXml.detectSettings.Discoverable;
import project.configXml.detectSettings.GenericLMDetector;

public class AEScriptsDetector extends GenericLMDetector {
	
	private static final Logger log=LoggerFactory.getLogger(AEScriptsDetector.class);

	public AEScriptsDetector() {
		super("aescriptsLicenseServer","AEScripts",NONE, NONE);
	}

	@Override
	protected boolean canBeQueried(Port p, Discoverable d) {
		return true;
	}

	@Override
	protected void extractLog(Discoverable d) {
		String workingDir = workingDir(d);
		// A line starting with logFile= supplies the path, taken from the text after '='. It is
		// resolved against the working directory when relative and stored as an absolute path in
		// d.logPath. A missing or unreadable server.ini is logged and logPath stays unchanged.
		try (Stream<String> lines = Files.lines(Paths.get(workingDir, "server.ini"))) {
			lines.filter(l->l.startsWith("logFile="))
				.findAny()
				.ifPresent(l->{
					String path = l.substring("logFile=".length());
					Path logPath = Paths.get(path);
					if (!logPath.isAbsolute()) {
						logPath = Paths.get(workingDir, path);
					}
					d.logPath = logPath.toAbsolutePath().toString();
				});
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

}
