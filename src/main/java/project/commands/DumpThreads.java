/*
 * Broker message type whose static helper builds a text dump of all live threads, including locked
 * monitors and synchronizers, with a newline after each ThreadInfo's text.
 */
package project.commands;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

import tools.messaging.AbstractBrokerMessage;

public class DumpThreads extends AbstractBrokerMessage {
    public static String createThreadDump() {
        ThreadInfo[] info = ManagementFactory.getThreadMXBean().dumpAllThreads(true, true);
        StringBuilder dump = new StringBuilder();
        for (ThreadInfo threadInfo : info) {
            dump.append(threadInfo.toString()).append('\n');
        }
        return dump.toString();
    }
}
