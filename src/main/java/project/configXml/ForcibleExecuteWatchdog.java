/*
 * Extends the commons-exec watchdog so that, when the timeout fires, the monitored process is also
 * killed through ProcessTools.terminateForcibly. start records the process before the base class
 * begins timing. timeoutOccured runs the base timeout handling first and then the forced
 * termination, labelled with description.
 */
package project.configXml;

import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Watchdog;

import tools.ProcessTools;

/**
 * ExecuteWatchdog that will also forcibly terminate the process when the timeout expires.
 */
public class ForcibleExecuteWatchdog extends ExecuteWatchdog {
  private volatile Process capturedProcess;
  private final String description;

  public ForcibleExecuteWatchdog(long timeoutMillis, String description) {
    super(timeoutMillis);
    this.description = description;
  }

  @Override
  public synchronized void start(Process processToMonitor) {
    this.capturedProcess = processToMonitor;
    super.start(processToMonitor);
  }

  @Override
  public synchronized void timeoutOccured(Watchdog w) {
    // If start was never called, the captured reference is null and the forced termination is
    // skipped.
    super.timeoutOccured(w);
    Process p = this.capturedProcess;
    if (p != null) {
      ProcessTools.terminateForcibly(p, description);
    }
  }
}
