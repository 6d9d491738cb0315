/*
 * Counts established TCP connections on Linux by running ss and tallying the matching output lines
 * per local port.
 */
package project.configXml.monitor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.detectSettings.ProcessLinesConsumer;

public class LinuxUtils implements OSUtils {
    private static final Logger logger = LoggerFactory.getLogger(LinuxUtils.class);
    private static final String SS_COMMAND = "ss -t state established -n";
    /**
     * Groups are two leading queue counters, then local address and port (group 4), then peer
     * address and port, then an optional tail. An IPv6 or IPv4-mapped address comes bracketed, as
     * in [::ffff:127.0.0.1]:5015, and the port is the part after its last colon. The header line
     * starts with letters, so it fails to match and is only logged.
     */
    private static final Pattern SS_ESTABLISHED_LINE = Pattern.compile("^\\s*(\\d+)\\s+(\\d+)\\s+([\\d\\.a-zA-Z%\\[\\]:]+):(\\d{1,5})\\s+([\\d\\.a-zA-Z%\\[\\]:]+):(\\d{1,5})(?:\\s+(.*))?$");

    @Override
    public ConnectionInfo getEstablishedConnections() throws IOException {
        Map<Integer, Integer> connectionMap = new HashMap<>();
        // A mutable holder is needed because locals captured by the anonymous consumer must be
        // effectively final.
        AtomicInteger totalConnections = new AtomicInteger(0);

        ProcessLinesConsumer processLinesConsumer = new ProcessLinesConsumer() {
            @Override
            public void consume(String line) {
                logger.debug("Connection Debug Output: {}", line);
                Matcher matcher = SS_ESTABLISHED_LINE.matcher(line.trim());
                if (matcher.find()) {
                    Integer serverPort = Integer.valueOf(matcher.group(4));
                    connectionMap.merge(serverPort, 1, Integer::sum);
                    totalConnections.incrementAndGet();
                } else {
                    logger.debug("Line did not match pattern: {}", line);
                }
            }
        };

        processLinesConsumer.exec(SS_COMMAND);
        return new ConnectionInfo(totalConnections.get(), connectionMap);
    }
}
