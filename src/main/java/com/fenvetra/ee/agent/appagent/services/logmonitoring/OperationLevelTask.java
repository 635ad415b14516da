/*
 * Handles one pending log-level operation from the MonitorService queue on each run, then always
 * calls the monitor's operation processor. A polled request that is already completed only has its
 * outcome recorded. Otherwise, once its start time plus delay has passed, the request's level is
 * applied to the named logger and its outcome is recorded. The outcome is stored as SUCCESSFUL or
 * FAILED under the request id, based on the queue's isSuccessful. Requests with id -1 get no
 * status entry. The queue's current operation is then cleared.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.OperationRequest;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.util.javaspecific.Runnable;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;

class OperationLevelTask implements Runnable {

    final MonitorService monitor;

    /**
     * Index 3 starts each status message, 0 ends a success message, 2 ends a failure message, and
     * 1 is used for unexpected errors.
     */
    private static final String[] strings = {
            decode("".toCharArray()),
            decode("".toCharArray()),
            decode("".toCharArray()),
            decode("".toCharArray())};

    private OperationLevelTask(MonitorService monitor)
    {
        this.monitor = monitor;
    }

    public void run()
    {
        boolean controlFlag = RuntimeFlags.controlFlag;

        // A stopped monitor skips both the queue and the processor.
        if (MonitorService.isStopped(this.monitor))
            return;
        try
        {
            OperationRequest request = MonitorService.getOperationQueue(this.monitor).poll();

            if (request != null) {
                handled:
                {
                    // When controlFlag is false, a completed request is only recorded and cleared.
                    // break handled then skips the timed branch, so the level is not applied
                    // again.
                    if (request.isCompleted()) {
                        boolean successful = MonitorService.getOperationQueue(this.monitor).isSuccessful();

                        completedStatus:
                        if (request.getId() != -1L) {
                            // On success with controlFlag false, break completedStatus skips the
                            // FAILED entry. Otherwise FAILED is written and replaces any
                            // SUCCESSFUL entry.
                            if (successful) {
                                MonitorService.getOperationStatuses(this.monitor).put(Long.valueOf(request.getId()), AppAgentOperationStatus.SUCCESSFUL);

                                MonitorService.getLogger(this.monitor).info(strings[3] + request + strings[0]);
                                if (!controlFlag) {
                                    break completedStatus;
                                }
                            }
                            MonitorService.getOperationStatuses(this.monitor).put(Long.valueOf(request.getId()), AppAgentOperationStatus.FAILED);

                            MonitorService.getLogger(this.monitor).info(strings[3] + request + strings[2]);
                        }

                        MonitorService.getOperationQueue(this.monitor).setCurrentOperation(null);
                        if (!controlFlag) {
                            break handled;
                        }
                    }
                    // With a start time of 1000 and a delay of 500, the level is applied only on
                    // runs at time 1500 or later. Before that, this run records nothing for the
                    // request.
                    if (System.currentTimeMillis() >= request.getStartTime() + request.getDelay())
                    {
                        String loggerName = request.getLoggerName();
                        Level level = request.getLevel();
                        // Logger.getLogger creates the logger if it does not exist, so an unknown
                        // name still gets the level.
                        Logger.getLogger(loggerName).setLevel(level);

                        boolean successful = MonitorService.getOperationQueue(this.monitor).isSuccessful();

                        timedStatus:
                        if (request.getId() != -1L) {
                            // Same SUCCESSFUL/FAILED choice as the completed branch, here reported
                            // after the level has been changed.
                            if (successful) {
                                MonitorService.getOperationStatuses(this.monitor).put(Long.valueOf(request.getId()), AppAgentOperationStatus.SUCCESSFUL);

                                MonitorService.getLogger(this.monitor).info(strings[3] + request + strings[0]);
                                if (!controlFlag) {
                                    break timedStatus;
                                }
                            }
                            MonitorService.getOperationStatuses(this.monitor).put(Long.valueOf(request.getId()), AppAgentOperationStatus.FAILED);

                            MonitorService.getLogger(this.monitor).info(strings[3] + request + strings[2]);
                        }

                        MonitorService.getOperationQueue(this.monitor).setCurrentOperation(null);
                    }
                }
            }

            // Runs on every run that was not stopped, whether or not a request was polled or was
            // due.
            MonitorService.getOperationProcessor(this.monitor).process();
        } catch (Throwable t) {
            // Any Throwable is logged here, so a failing request does not escape run.
            MonitorService.getLogger(this.monitor).error(strings[1], t);
        }
    }

    /**
     * The package-visible constructor ignores the AccessMarker argument and delegates to the
     * private one.
     */
    OperationLevelTask(MonitorService monitor, AccessMarker accessMarker)
    {
        this(monitor);
    }

    /**
     * Uses keys 30, 118, 91, 32 and 10 by index mod 5, XORing in place, and returns the interned
     * string.
     */
    private static String decode(char[] paramArrayOfChar) {
        for (int i = 0; i < paramArrayOfChar.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 30;
                break;
            case 1:
                key = 118;
                break;
            case 2:
                key = 91;
                break;
            case 3:
                key = 32;
                break;
            default:
                key = 10;
                break;
            }
            paramArrayOfChar[i] = (char) (paramArrayOfChar[i] ^ key);
        }
        return new String(paramArrayOfChar).intern();
    }
}
