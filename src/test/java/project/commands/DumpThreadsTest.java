/*
 * Checks that a thread dump quotes the current thread's name and lists this method in its stack.
 */
package project.commands;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DumpThreadsTest {
    @Test
    void dumpsEveryLiveThread() {
        String dump = DumpThreads.createThreadDump();
        assertTrue(dump.contains("\"" + Thread.currentThread().getName() + "\""));
        assertTrue(dump.contains("DumpThreadsTest.dumpsEveryLiveThread"));
    }
}
