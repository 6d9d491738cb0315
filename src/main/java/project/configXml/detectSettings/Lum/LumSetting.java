/*
 * Replaces the "host" parameter of a cluster port with the servers that the cluster status command
 * reports as Serving; a non-cluster port gets its parameter map back untouched. transform() runs
 * the status command and hands its text to parseLUMClusterServers, which builds the
 * space-separated host list.
 */
package project.configXml.detectSettings.Lum;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.CommandParamTransformer;
import project.configXml.Port;

public class LumSetting implements CommandParamTransformer {
	private static Logger logger = LoggerFactory.getLogger(LumSetting.class);

	@Override
	public Map<String, String> transform(Port port) {
		Map<String, String> map = port.getCommandParameterMap();
		if (port.isCluster()) {
			// get active servers in cluster
			logger.debug(String.format("looking for active servers in cluster named : [%s]", port.getClusterName()));
			Command clusterCommand = port.getCommandByKey(COMMAND_KEY.status);
			try {
				String output = clusterCommand.executeCommandLine(null, port.getCharset());
				String hostList = parseLUMClusterServers(output);
				// A blank list, as when no server is Serving, leaves any existing host value in
				// place; a failing command is only logged, with the same effect.
				if (StringUtils.isNotBlank(hostList)) {
					map.put("host", hostList);
				}
				logger.debug(String.format("active servers found for cluster [%s] are [%s]", port.getClusterName(),
						hostList));
			} catch (CommandExecutionException e) {
				logger.error("Failed to extract LUM servers in cluster", e);
			}
		}

		return map;
	}

	/**
	 * Get the list of running lum servers in a cluster. This list of servers is used to set "host" as a space separated string of hosts.
	 * 
	 * @param output
	 *            - lum status output to parse for a list of running servers
	 * @return the space separated servers in Serving state
	 */
	public String parseLUMClusterServers(String output) {
		StringBuilder servers = new StringBuilder();
		try {
			// Both patterns require the exact run of spaces the status output uses after each
			// label.
			Pattern serverNameRegex = Pattern.compile("Server Name:            ip:(.*)");
			Pattern serverServingRegex = Pattern.compile("Server Status:          Serving");
			BufferedReader outputBufferReader =
			    new BufferedReader(new InputStreamReader(new ByteArrayInputStream(output.getBytes())));
			String statusOutputLine;
			while ((statusOutputLine = outputBufferReader.readLine()) != null) {
				Matcher matchServerName = serverNameRegex.matcher(statusOutputLine);
				if (matchServerName.find() && matchServerName.groupCount() == 1) {
					String halServer = matchServerName.group(1);
					// The status is read from the line right after each server name, and the host
					// is kept only when that line reports Serving. Example: "Server Name:
					// ip:lumhost1" followed by the Serving line appends "lumhost1 " with its
					// trailing space.
					Matcher matchServerStatusServing = serverServingRegex.matcher(outputBufferReader.readLine());
					if (matchServerStatusServing.find()) {
						logger.debug(String.format("found server [%s] in Serving state", halServer));
						servers.append(halServer);
						servers.append(" ");
					}
				}
			}
		} catch (Exception ex) {
			// Any exception is logged and the servers collected up to that point are still
			// returned.
			logger.error("Failed to get cluster server list", ex);
		}
		return servers.toString();
	}
}
