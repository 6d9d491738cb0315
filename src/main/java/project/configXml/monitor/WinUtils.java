/*
 * Counts established TCP connections on Windows by running netstat through cmd, keeping
 * ESTABLISHED lines with findstr, and tallying each line per local port.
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

public class WinUtils implements OSUtils {
    private static final Logger log = LoggerFactory.getLogger( WinUtils.class );

    /**
     * Groups are local address (1), local port (2), foreign address (3), foreign port (4) and
     * process ID (5). The greedy \S+ backs off to the last colon, so a bracketed IPv6 address such
     * as [::1]:27000 still yields port 27000.
     */
    private final Pattern NETSTAT_ESTABLISHED_LINE = Pattern.compile( "\\s*\\S+\\s+(\\S+):(\\d{1,5})\\s+(\\S+):(\\d{1,5})\\s+ESTABLISHED\\s+(\\d+)" );


    private static final String NETSTAT_BASE = "cmd /c netstat -aon";
    private static final String NETSTAT_ESTABLISHED = " | findstr /i \"ESTABLISHED\"";
    private static final String NETSTAT = NETSTAT_BASE + NETSTAT_ESTABLISHED;

    @Override
    public ConnectionInfo getEstablishedConnections() throws IOException {
        Map<Integer, Integer> connectionMap = new HashMap<>();
        AtomicInteger totalConnections = new AtomicInteger(0);

        ProcessLinesConsumer processLinesConsumer = new ProcessLinesConsumer() {
            @Override
            public void consume(String line) {
                log.debug("Processing line: {}", line);
                Matcher matcher = NETSTAT_ESTABLISHED_LINE.matcher(line);

                if (matcher.find()) {
                    Integer serverPort = Integer.valueOf(matcher.group(2));
                    connectionMap.merge(serverPort, 1, Integer::sum);
                    totalConnections.incrementAndGet();
                } else {
                    log.warn("Line did not match the expected pattern: {}", line);
                }
            }
        };

        processLinesConsumer.exec(NETSTAT);
        log.info("Total connections established: {}", totalConnections.get());
        log.debug("Connection map: {}", connectionMap);

        return new ConnectionInfo(totalConnections.get(), connectionMap);
    }
}
