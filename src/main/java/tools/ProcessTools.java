/*
 * Process helpers: terminateForcibly kills a process together with its descendants.
 */
package tools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessTools {
    private static final Logger logger = LoggerFactory.getLogger(ProcessTools.class);

    public static void terminateForcibly(Process process, String description) {
        // A null process or one that has already exited returns at once, with no warning logged.
        if (process == null || !process.isAlive()) {
            return;
        }
        logger.warn("Terminating forcibly: " + description);
        // Descendants are killed before the parent, while the parent is still alive to list them.
        // Neither kill is waited for.
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }
}
