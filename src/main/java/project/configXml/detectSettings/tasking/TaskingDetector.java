/*
 * Configures the generic detector for TASKING license server processes labelled Tasking.
 */
package project.configXml.detectSettings.tasking;

import project.configXml.detectSettings.GenericLMDetector;

public class TaskingDetector extends GenericLMDetector {
    public TaskingDetector() {
        super("tasking", "Tasking", NONE, new String[]{"License server status: UP"});
    }
}
