/*
 * Holds the call stack sampling thresholds, parsed once from strings when the object is built, and
 * publishes the newest instance through a static field for code that has no reference to the
 * service. All four values are final, so a later property change cannot alter them: the listener
 * only logs the change together with the values still in use. Exit call sampling is not a stored
 * value; it follows the filter's state at each call.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigDataListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackFilter;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * The thresholds, in milliseconds, the call stack sampling of the snapshots works with: the time a call takes to be
 * slow and very slow, the time a request runs before it is stalled, and how long sampling goes on after it ended.
 * The names of the properties that change them are not known to this code: a change is logged.
 */
public class SnapshotThresholds implements ConfigDataListener, ServicePropertyListener {

    private static final Logger logger = Logger.getLogger(SnapshotThresholds.class.getName());

    /**
     * Every constructor call sets this, so the last instance built wins; it is volatile so capture
     * threads see it without locking.
     */
    private static volatile SnapshotThresholds current;

    private final CallStackFilter filter;
    private final int slowThreshold;
    private final int verySlowThreshold;
    private final int stallThreshold;
    private final int postTerminationCaptureTime;

    public SnapshotThresholds(CallStackFilter filter, String slowThreshold, String verySlowThreshold,
                              String stallThreshold, String postTerminationCaptureTime) {
        this.filter = filter;
        // Each string goes through the parser with 0 passed as its fallback value.
        this.slowThreshold = StringUtils.parseInt(slowThreshold, 0);
        this.verySlowThreshold = StringUtils.parseInt(verySlowThreshold, 0);
        this.stallThreshold = StringUtils.parseInt(stallThreshold, 0);
        this.postTerminationCaptureTime = StringUtils.parseInt(postTerminationCaptureTime, 0);
        // This is assigned last, after every field is set, so getCurrent never hands out an
        // instance whose thresholds are still being parsed.
        current = this;
    }

    /** @return the thresholds of the running snapshot service, or null before it started */
    public static SnapshotThresholds getCurrent() {
        return current;
    }

    public int getSlowCallThreshold() {
        return slowThreshold;
    }

    public int getVerySlowCallThreshold() {
        return verySlowThreshold;
    }

    // Sampling keeps to the very slow calls while the filter samples at all
    public boolean isExitCallSamplingEnabled() {
        return filter.isEnabled();
    }

    public void servicePropertyChanged(String serviceName, String key, String value) {
        // This only logs. The new value is not applied, and the message shows the thresholds still
        // in use through toString.
        logger.info("call stack sampling property " + key + " of " + serviceName + " changed to " + value + "; in use: "
                + this);
    }

    public String toString() {
        return "slow=" + slowThreshold + " verySlow=" + verySlowThreshold + " stall=" + stallThreshold
                + " postTermination=" + postTerminationCaptureTime;
    }
}
