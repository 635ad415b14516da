/*
 * Wires snapshot collection to the scheduler and forwards work to two collaborators: a MetricGroup
 * that holds registered snapshot contexts and a SnapshotManager2 that queues request segments and
 * process snapshots. The constructor schedules three recurring tasks: the metric group every 10
 * seconds after a 20-second delay, the manager at SnapshotService4.batchSize milliseconds, and the
 * manager's snapshot handle every minute. Segments are queued only while the metric group reports
 * itself active. runChecks can cancel the first two timers and run both collaborators once
 * directly, and recording errors are caught and logged instead of reaching the caller.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SnapshotService3 implements ServicePropertyListener {

    /**
     * Matches the metric-group period given to the scheduler, which is passed as the literal
     * 10000L.
     */
    public static final long DEFAULT_PERIOD_MS = 10000L;
    private static final Logger logger;
    /**
     * Period of the snapshot-handle task, which the constructor passes as the literal 60000L.
     */
    private static final long LONG_PERIOD_MS = 60000L;
    private final MetricGroup snapshotCollector;
    private final SnapshotManager2 segmentCollector;
    private ScheduledTask collectorTimer;
    private ScheduledTask reporterTimer;
    private ScheduledTask cleanupTimer;
    private static final String STRINGS[] = {
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars(""))
    };

    static
    {
        logger = Logger.getLogger(decode(toXorChars("")));
    }

    public SnapshotService3(Scheduler scheduler, SnapshotManager2 snapshotManager, MetricGroup metricGroup)
    {
        segmentCollector = snapshotManager;
        snapshotCollector = metricGroup;
        collectorTimer = scheduler.scheduleTask(metricGroup, 20000L, 10000L, AgentTimeUnit.MILLISECONDS);
        // Delay and period are both read from SnapshotService4.batchSize once, here, so a later
        // change to that value does not reschedule the task.
        reporterTimer = scheduler.scheduleTask(snapshotManager, SnapshotService4.batchSize, SnapshotService4.batchSize, AgentTimeUnit.MILLISECONDS);
        cleanupTimer = scheduler.scheduleTask(snapshotManager.createSnapshotHandle(), 60000L, 60000L, AgentTimeUnit.MILLISECONDS);
        logger.info(STRINGS[0] + SnapshotService4.batchSize + "");
    }

    public void start()
    {
        snapshotCollector.start();
    }

    public void stop()
    {
        snapshotCollector.stop();
        // Clearing the manager's queues after stopping the metric group discards whatever is still
        // waiting; the scheduled timers are not cancelled here.
        segmentCollector.clearQueues();
    }

    public void register(SnapshotContext context)
    {
        snapshotCollector.register(context);
    }

    public void recordSegment(RequestSegmentData request)
    {
        try
        {
            // Segments that arrive while the metric group is inactive are dropped, whereas process
            // snapshots are queued regardless.
            if (snapshotCollector.isActive())
            {
                segmentCollector.enqueueSegment(request);
            }
        }
        catch (Throwable e)
        {
            logger.error(STRINGS[8], e);
        }
    }

    public void recordProcessSnapshot(ProcessSnapshotData data)
    {
        try
        {
            segmentCollector.enqueueProcessSnapshot(data);
        }
        catch (Throwable e)
        {
            logger.error(STRINGS[1], e);
        }
    }

    public int getPendingCount()
    {
        return segmentCollector.getPendingRequestCount();
    }

    public boolean isReady()
    {
        // Reports the manager's backlog-exceeded state as is.
        return segmentCollector.isRequestBacklogExceeded();
    }

    public void servicePropertyChanged(String name, String property, String value)
    {
        logger.info(STRINGS[5] + property + STRINGS[6] + value);
        // Only the property matching the stored key is acted on, with true passed to parseBoolean
        // as the fallback value.
        if (property.equals(STRINGS[7]))
        {
            segmentCollector.setEnabled(StringUtils.parseBoolean(value, true));
        }
    }

    public void runChecks()
    {
        logger.info(STRINGS[2]);
        // Each timer is given a timeout of 2000 to cancel, and the second cancel is tried only if
        // the first succeeds. Both collaborators run inline only when both cancellations succeed;
        // if either fails, a warning is logged.
        if (collectorTimer.cancel(2000) && reporterTimer.cancel(2000))
        {
            logger.info(STRINGS[4]);
            snapshotCollector.run();
            segmentCollector.run();
            if (RuntimeFlags.controlCounter == 0)
            {
                return;
            }
        }
        logger.warn(STRINGS[3]);
    }

    private static char[] toXorChars(String str)
    {
        char s[] = str.toCharArray();
        if (s.length == 1)
        {
            s[0] = (char)(s[0] ^ 100);
        }
        return s;
    }

    // Decodes an encoded string literal with a repeating five-value XOR key.
    private static String decode(char s[])
    {
        for (int i = 0; i < s.length; i++)
        {
            int key;
            switch (i % 5)
            {
            case 0:
                key = 66;
                break;

            case 1:
                key = 46;
                break;

            case 2:
                key = 9;
                break;

            case 3:
                key = 7;
                break;

            default:
                key = 100;
                break;
            }
            s[i] = (char)(s[i] ^ key);
        }
        return (new String(s)).intern();
    }
}
