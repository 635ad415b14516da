/*
 * Decides diagnostic-session snapshots for business transactions and starts those sessions when
 * SLA thresholds are exceeded. applyBtConfigurations fills collectionStates with one
 * SlaViolationMonitor for each transaction whose policy enables collection on SLA violation. The
 * first constructor schedules a SnapshotTask every 60 seconds. That task expires sessions and
 * cooldowns in the SnapshotManager and then runs checkSlaViolations, which compares slow and error
 * percentages with each monitor's thresholds and may start a slow or an error session.
 * reportFailureSnapshots starts policy-failure sessions from snapshot data supplied by the caller.
 * resolveSnapshot is the per-request path: it grants a snapshot only while the transaction has a
 * session with snapshots left and the settings gate allows it.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AgentSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ThresholdSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SnapshotCollectionPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfiguration;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.TimeFormatter;
import com.fenvetra.ee.util.IdGenerator;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackFilter;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class SnapshotService6 implements SnapshotConfig {
    /**
     * Log message fragments, picked by index in the log calls below and decoded once when the
     * class loads.
     */
    private static final String[] strings = {decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")), decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")), decode(toKeyedChars("")), decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")), decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")), decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")), decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")), decode(toKeyedChars("")),
            decode(toKeyedChars("")), decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")), decode(toKeyedChars("")),
            decode(toKeyedChars("")), decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars(""))};
    private static final Logger log = Logger.getLogger(decode(toKeyedChars("")));
    private final CallStackFilter callStack;
    private final AgentKernel kernel;
    private final SnapshotManager policyManager;
    /**
     * Null when the second constructor is used, so applyEnabled works only on instances built with
     * a scheduler.
     */
    private final ScheduledTask scheduledHandle;
    private final AgentSettings diagnosticGate;
    /**
     * Holds the SLA collection settings for each transaction id; this class only puts into and
     * reads from it, and a transaction with no entry is never checked for SLA violations.
     */
    private final ConcurrentKeyedMap<Long, SlaViolationMonitor> collectionStates = new ConcurrentKeyedMap();

    public SnapshotService6(CallStackFilter callStack, AgentKernel kernel, Scheduler scheduler) {
        this.callStack = callStack;
        // Initial delay and period are both 60,000 ms, so the first SLA check runs a minute after
        // construction and then once a minute.
        this.scheduledHandle = scheduler.schedule(new SnapshotTask(this), 60000L, 60000L, AgentTimeUnit.MILLISECONDS);
        this.policyManager = new SnapshotManager(callStack);
        this.kernel = kernel;
        this.diagnosticGate = RequestCounter.getDiagnostic();
    }

    /**
     * Builds the service around a given manager and settings, with no scheduler, kernel or call
     * stack filter. SLA checks then run only when runSlaCheck is called, and the session reports
     * receive a null kernel.
     */
    public SnapshotService6(SnapshotManager policyManager, AgentSettings agentSettings) {
        this.callStack = null;
        this.scheduledHandle = null;
        this.policyManager = policyManager;
        this.kernel = null;
        this.diagnosticGate = agentSettings;
    }

    /**
     * Turns the periodic task on or off and then purges the agent configuration.
     */
    public void applyEnabled(boolean enabled) {
        this.scheduledHandle.setEnabled(enabled);
        AgentConfiguration.getInstance().purge();
    }

    public SnapshotPolicy getSnapshotPolicy() {
        return SnapshotPolicy.DIAGNOSTIC_SESSION;
    }

    public void applyBtConfigurations(BTConfigurations btConfigurations) {
        for (Long transactionId : btConfigurations.getConfigurations().keySet()) {
            SnapshotCollectionPolicy policy = ((BTConfiguration) btConfigurations.getConfigurations().get(transactionId)).getPolicy();
            // Only policies with SLA-violation collection enabled get a monitor; for any other
            // policy, an existing entry for that transaction is left as it is.
            if (policy.isCollectSnapshotOnSLAViolationEnabled()) {
                // Maximum equals snapshots per minute times the collection window, for example 5
                // snapshots over 10 minutes gives 50.
                int maxFailures = policy.getNumberOfSnapshotsToCollectOnSLAViolation() * policy.getOnSLAViolationSnapshotCollectionDurationInMinutes();
                SlaViolationMonitor monitor = new SlaViolationMonitor(maxFailures, policy.getOnSLAViolationSnapshotCollectionDurationInMinutes(), policy.getAutomaticSlowVolumePercentageThreshold(), policy.getAutomaticErrorVolumePercentageThreshold());
                monitor.setCollectOutliersOnly(policy.isCollectOutliersOnlyOnSLAViolation());
                monitor.setSnapshotsToCollect(policy.getNumberOfSnapshotsToCollectOnSLAViolation());
                monitor.setMaxAttemptsForOutliers(policy.getMaxAttemptsForOutliersOnSLAViolation());
                if (log.isDebugEnabled()) {
                    log.debug(strings[25] + transactionId + strings[24] + btConfigurations.getConfigurations().get(transactionId) + strings[23] + maxFailures + strings[4] + strings[27] + policy.getOnSLAViolationSnapshotCollectionDurationInMinutes() + strings[4] + strings[28] + policy.getAutomaticSlowVolumePercentageThreshold() + "" + strings[26] + policy.getAutomaticErrorVolumePercentageThreshold() + "");
                }
                // Replaces any monitor already stored for this transaction, so the latest
                // configuration wins.
                this.collectionStates.put(transactionId, monitor);
            }
        }
    }

    /**
     * The input maps each transaction id to snapshot entries whose array holds the message part at
     * index 0 and log details at index 1.
     */
    public void reportFailureSnapshots(Map<Long, Map<Long, String[]>> requiredSnapshotsPerTransaction) {
        // The global switch for diagnostic sessions overrides every request passed in.
        if (!SnapshotSettings.diagnosticSessionsEnabled) {
            return;
        }
        for (Long transactionId : requiredSnapshotsPerTransaction.keySet()) {
            BusinessTransaction2 transaction = TransactionMonitorService4.getInstance().getBusinessTransaction(transactionId);
            // Transaction ids the monitor service does not know are skipped without logging.
            if (transaction != null) {
                // A transaction that already has a session, or is cooling down after one, gets no
                // new session, which keeps each transaction to one session at a time.
                if (this.policyManager.hasSnapshot(transactionId) || this.policyManager.hasCooldown(transactionId)) {
                    log.info(strings[20] + transactionId + strings[22]);
                    continue;
                }
                Map<Long, String[]> snapshotInfo = (Map) requiredSnapshotsPerTransaction.get(transactionId);
                StringBuilder failureMsgBuf = new StringBuilder();
                failureMsgBuf.append(strings[19]);
                String logDetails = null;
                // Every entry's message part is appended, but logDetails ends up holding index 1
                // of whichever entry the map returns last.
                for (Long snapShotId : snapshotInfo.keySet()) {
                    failureMsgBuf.append(((String[]) snapshotInfo.get(snapShotId))[0]).append("");
                    logDetails = ((String[]) snapshotInfo.get(snapShotId))[1];
                }
                failureMsgBuf.append("");
                log.info(strings[21] + transactionId + "");
                // The monitor is null for a transaction with no SLA configuration and is passed on
                // as is.
                this.policyManager.startSnapshot(SnapshotPolicy.POLICY_FAILURE_DIAGNOSTIC_SESSION, transaction, failureMsgBuf.toString(), (SlaViolationMonitor) this.collectionStates.get(transactionId), logDetails);
            }
        }
    }

    public SnapshotDecision resolveSnapshot(TransactionContext2 context, long transactionId) {
        // A suspended gate refuses every request before any session lookup.
        if (this.diagnosticGate.isSuspended()) {
            return SnapshotDecision.NO_SNAPSHOT;
        }
        // The long argument is used as the session key in the manager.
        SnapshotSession session = this.policyManager.getSnapshot(transactionId);
        if (session != null) {
            if (log.isDebugEnabled()) {
                log.debug(strings[2] + transactionId);
            }
            if (session.hasRemainingSnapshots()) {
                // Both the remaining-snapshot count and the gate must agree; failing either gives
                // NO_SNAPSHOT even though a session exists.
                if (this.diagnosticGate.allowSnapshot(transactionId)) {
                    if (log.isDebugEnabled()) {
                        log.debug(strings[0] + session.getDescription() + strings[1] + session.getPolicy() + "");
                    }
                    // Recorded on every grant, before the decision is built, so each granted
                    // request counts against the session.
                    session.recordSnapshot();
                    return new SnapshotDecision(true, session.getDescription(), session.getPolicy(), session, session.getSnapshotId());
                }
            }
            return SnapshotDecision.NO_SNAPSHOT;
        }
        return SnapshotDecision.NO_SNAPSHOT;
    }

    private void checkSlaViolations() {
        if (log.isTraceEnabled()) {
            log.trace(strings[17]);
        }
        // Capacity is checked before the loop and again in each pass, because a session started
        // for one transaction can fill the manager before the next is examined.
        if (this.policyManager.isAtCapacity()) {
            if (log.isDebugEnabled()) {
                log.debug(strings[14] + SnapshotSettings.MAX_TOTAL_SNAPSHOTS_PER_BUSINESS_TRANSACTION + strings[12]);
            }
            return;
        }
        // A single timestamp is taken, so all violation messages from one pass carry the same
        // time.
        long currentTime = AgentIdentity.currentTimeMillis();
        for (Long transactionId : TransactionMonitorService4.getInstance().getBusinessTransactionIds()) {
            if (log.isTraceEnabled()) {
                log.trace(strings[13] + transactionId + strings[16] + TimeFormatter.formatTimestamp(currentTime));
            }
            if (this.policyManager.isAtCapacity()) {
                if (log.isDebugEnabled()) {
                    log.debug(strings[14] + SnapshotSettings.MAX_TOTAL_SNAPSHOTS_PER_BUSINESS_TRANSACTION + strings[12]);
                }
                return;
            }
            BusinessTransaction2 transaction = TransactionMonitorService4.getInstance().getBusinessTransaction(transactionId);
            ThresholdSource metrics = transaction.getMetrics();
            SlaViolationMonitor monitors = (SlaViolationMonitor) this.collectionStates.get(transactionId);
            if (monitors != null) {
                // The total call count serves as the denominator for both the slow and the error
                // percentage.
                long slaInterval = metrics.getTotalCallCount();
                if (log.isTraceEnabled()) {
                    log.trace(strings[18] + transactionId + strings[15] + slaInterval);
                }
                // Both threshold checks run only for transactions that pass the eligibility rules.
                if (isEligibleForSnapshot(transactionId, metrics)) {
                    boolean slaViolated = false;
                    String slaViolationReason = this.buildSlowMessage(transactionId, slaInterval, metrics, monitors.getSlowVolumePercentageThreshold(), currentTime);
                    if (slaViolationReason != null) {
                        slaViolated = true;
                        this.startSlowSnapshot(transactionId, slaViolationReason, transaction, monitors);
                    }
                    // The error check runs only when the slow check found no violation, so one
                    // pass starts at most one session for each transaction.
                    if (!slaViolated && (slaViolationReason = this.buildErrorMessage(transactionId, slaInterval, metrics, monitors.getErrorVolumePercentageThreshold(), currentTime)) != null) {
                        this.startErrorSnapshot(transactionId, slaViolationReason, transaction, monitors);
                    }
                }
            }
        }
    }

    /**
     * Returns the violation text when the share of counted slow, normal and very slow calls
     * exceeds the threshold, otherwise null.
     */
    private String buildSlowMessage(long transactionId, long slaInterval, ThresholdSource metrics, int slowTransactionVolumePercentage, long currentTime) {
        // A zero total skips the check, which avoids dividing by zero; a zero threshold also skips
        // it, which turns the slow check off.
        if (slaInterval != 0L && slowTransactionVolumePercentage != 0) {
            long slowCount = metrics.getSlowCount();
            long normalCount = metrics.getNormalCount();
            long veryslowCount = metrics.getVerySlowCount();
            long callCount = slowCount + normalCount + veryslowCount;
            // A category sum above the total means the counters disagree; it is logged and no
            // session is started.
            if (callCount > slaInterval) {
                log.warn(strings[52] + callCount + strings[4] + strings[29] + slaInterval + strings[38]);
                return null;
            }
            // Example: slow 10, normal 80 and very slow 5 out of 100 total give 95.0 percent.
            Float activeCallCoutPercentage = Float.valueOf(((float) callCount / (float) slaInterval) * 100.0f);
            if (log.isDebugEnabled()) {
                log.debug(strings[33] + transactionId + "");
                log.debug(strings[44] + slaInterval + strings[48] + callCount + strings[4] + strings[53] + activeCallCoutPercentage.intValue() + strings[4] + strings[51] + slowTransactionVolumePercentage + "");
            }
            // intValue truncates and the test is strict: 90.9 percent against a threshold of 90
            // becomes 90 and does not fire, while 95 against 90 does.
            if (activeCallCoutPercentage.intValue() > slowTransactionVolumePercentage) {
                log.info(strings[32] + transactionId + strings[54] + strings[31] + slaInterval + strings[47] + callCount + "");
                return activeCallCoutPercentage.intValue() + strings[34] + callCount + "" + slaInterval + strings[50] + TimeFormatter.formatDateTime(currentTime) + strings[42];
            }
            return null;
        }
        if (log.isTraceEnabled()) {
            log.trace(strings[35] + slaInterval + strings[4] + strings[49] + slowTransactionVolumePercentage + "");
        }
        return null;
    }

    /**
     * Works like the slow check but uses the error count, for example 12 errors in 200 calls gives
     * 6.0 percent, which exceeds a threshold of 5.
     */
    private String buildErrorMessage(long transactionId, long slaInterval, ThresholdSource metrics, int errorTransactionVolumePrecentage, long currentTime) {
        if (slaInterval != 0L && errorTransactionVolumePrecentage != 0) {
            long errorCallCount = metrics.getErrorCount();
            if (errorCallCount > slaInterval) {
                // This warning appears only when debug logging is on, unlike the matching warning
                // in the slow check.
                if (log.isDebugEnabled()) {
                    log.warn(strings[39] + errorCallCount + strings[4] + strings[29] + slaInterval + strings[38]);
                }
                return null;
            }
            Float percentageCall = Float.valueOf(((float) errorCallCount / (float) slaInterval) * 100.0f);
            if (log.isDebugEnabled()) {
                log.debug(strings[33] + transactionId + "");
                log.debug(strings[44] + slaInterval + "" + strings[41] + errorCallCount + "" + strings[46] + percentageCall + strings[45] + strings[37] + errorTransactionVolumePrecentage + "");
            }
            if (percentageCall.intValue() > errorTransactionVolumePrecentage) {
                log.info(strings[32] + transactionId + strings[36] + strings[31] + slaInterval + strings[43] + errorCallCount + "");
                return percentageCall.intValue() + strings[34] + errorCallCount + "" + slaInterval + strings[40] + TimeFormatter.formatDateTime(currentTime) + strings[42];
            }
            return null;
        }
        if (log.isDebugEnabled()) {
            log.debug(strings[35] + slaInterval + strings[4] + strings[30] + errorTransactionVolumePrecentage + "");
        }
        return null;
    }

    /**
     * Runs the checks in a fixed order: SLA thresholds present, enough calls, no active session
     * and no cooldown. The first check that fails returns false.
     */
    private boolean isEligibleForSnapshot(long transactionId, ThresholdSource metrics) {
        if (log.isTraceEnabled()) {
            log.trace(strings[8] + transactionId);
        }
        if (metrics.getSlaThresholds() == null) {
            if (log.isDebugEnabled()) {
                log.debug(strings[7]);
            }
            return false;
        }
        // Too little traffic is not judged, for example 40 calls against a minimum of 100 returns
        // false.
        if (metrics.getTotalCallCount() < TransactionMonitorService4.getInstance().getMinimumRequestCount()) {
            if (log.isTraceEnabled()) {
                log.trace(strings[3] + metrics.getTotalCallCount() + strings[4] + strings[5] + TransactionMonitorService4.getInstance().getMinimumRequestCount());
            }
            return false;
        }
        if (this.policyManager.hasSnapshot(transactionId)) {
            if (log.isDebugEnabled()) {
                log.debug(strings[6]);
            }
            return false;
        }
        if (this.policyManager.hasCooldown(transactionId)) {
            if (log.isDebugEnabled()) {
                log.debug(strings[9]);
            }
            return false;
        }
        return true;
    }

    private void startSlowSnapshot(long transactionId, String slaViolationReason, BusinessTransaction2 transaction, SlaViolationMonitor monitors) {
        String logDetails = strings[56] + slaViolationReason;
        log.info(strings[55] + transactionId + "");
        long currentTime = AgentIdentity.currentTimeMillis();
        // One new id is used for both the recorded report and the started session, which links the
        // two.
        String snapshotId = this.generateSnapshotId();
        SnapshotRecorder.reportSlowSession(this.kernel, transactionId, monitors, logDetails, currentTime, snapshotId);
        this.policyManager.startSnapshot(SnapshotPolicy.SLOW_DIAGNOSTIC_SESSION, transaction, slaViolationReason, monitors, snapshotId);
    }

    private void startErrorSnapshot(long transactionId, String slaViolationReason, BusinessTransaction2 transaction, SlaViolationMonitor monitors) {
        String logDetails = strings[11] + slaViolationReason;
        long currentTime = AgentIdentity.currentTimeMillis();
        String snapshotId = this.generateSnapshotId();
        // Same sequence as the slow path: report through SnapshotRecorder with the fresh id, then
        // start the session under that id.
        SnapshotRecorder.reportErrorSession(this.kernel, transactionId, monitors, logDetails, currentTime, snapshotId);
        log.info(strings[10] + transactionId + "");
        this.policyManager.startSnapshot(SnapshotPolicy.ERROR_DIAGNOSTIC_SESSION, transaction, slaViolationReason, monitors, snapshotId);
    }

    private String generateSnapshotId() {
        return IdGenerator.generateId();
    }

    /**
     * Returns the id of the transaction's active session, or null when it has none.
     */
    public String getSnapshotId(long transactionId) {
        SnapshotSession snapshot = this.policyManager.getSnapshot(transactionId);
        if (snapshot != null) {
            return snapshot.getSnapshotId();
        }
        return null;
    }

    /**
     * Static accessors let SnapshotTask in this package reach the manager, the SLA check and the
     * logger while the fields stay private.
     */
    static SnapshotManager getPolicyManager(SnapshotService6 service) {
        return service.policyManager;
    }

    static void runSlaCheck(SnapshotService6 service) {
        service.checkSlaViolations();
    }

    static Logger getLogger() {
        return log;
    }

    // First step of decoding a stored string: flips a single-character entry
    private static char[] toKeyedChars(String s) {
        char[] chars = s.toCharArray();
        // Entries of any other length reach decode unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0x79;
        }
        return chars;
    }

    // XORs each character with a repeating five-value key
    private static String decode(char[] chars) {
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            char c = chars[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 43;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 10;
                    break;
                default:
                    key = 121;
                    break;
            }
            chars[i] = (char) (c ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
