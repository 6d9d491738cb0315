/*
 * Changes logback levels at run time: the root level, and HttpClient's wire logger, which is
 * switched off around requests that carry secrets and then put back to its previous level.
 */
package tools;

import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

public class LogTools {
    private static final String HTTP_WIRE_LOGGER = "org.apache.http.wire";
    private static volatile Level previousWireLevel;

    public static void setLogLevel(String level) {
        root().setLevel(Level.toLevel(level, Level.ERROR));
    }

    public static synchronized void disableHttpWireLog() {
        Logger wire = wire();
        previousWireLevel = wire.getLevel();
        wire.setLevel(Level.OFF);
    }

    public static synchronized void enableHttpWireLog() {
        wire().setLevel(previousWireLevel);
    }

    private static Logger root() {
        return (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
    }

    private static Logger wire() {
        return (Logger) LoggerFactory.getLogger(HTTP_WIRE_LOGGER);
    }
}
