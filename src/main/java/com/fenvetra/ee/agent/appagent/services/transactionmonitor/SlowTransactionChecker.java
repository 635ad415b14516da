/*
 * Periodically scans in-progress transactions for one that has just crossed its slow threshold,
 * and starts a snapshot for it. run checks that the agent is enabled and that the slow request
 * counter is not saturated, then checkActiveCalls walks the shared map of transaction contexts to
 * timers. Each transaction is filtered, its elapsed time is measured against a single timestamp,
 * and the threshold evaluator's verdict goes through isSlowCall. The first slow call goes to
 * markSlowCall, which takes a permit from the counter, starts monitoring and sets up a delayed
 * deep dive, and the pass then ends. stopRequested is shared by all three steps, and optional
 * counters feed a statistics line logged every five minutes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.jmxservice.AgentSettings;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.AHotspotInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdComparison;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpPropagator;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.javaspecific.MapIterator;
import com.fenvetra.ee.util.javaspecific.AgentRunnable;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Scans in-progress transactions for slow ones and marks them so that a snapshot can be taken.
 */
public class SlowTransactionChecker
        implements AgentRunnable {
    private static Logger LOG = Logger.getLogger( decodeString( toCharArray( "" ) ) );

    /**
     * Margin added to the slow threshold when deciding whether a call counts as slow.
     */
    private static final int SLOW_MARGIN_MS = 1000;
    private static final int CHECK_INTERVAL_MS = 200;
    /**
     * Maps each in-progress transaction context to its ThreadTimer; the caller's map is held by
     * reference, so entries can appear or vanish while a scan is running.
     */
    private ConcurrentKeyedMap<TransactionContext2, ThreadTimer> activeCalls;
    private IConfigurationChannel configChannel;
    /**
     * Comes from RequestCounter.getSlow(); it gives global saturation, per-transaction overload
     * and the permits that markSlowCall consumes.
     */
    private RequestCounter thresholdChecker;
    /**
     * Set from isSaturated at the start of each run and again after a snapshot starts; the scan
     * loop reads it to stop early.
     */
    private boolean stopRequested = false;
    private final SnapshotService snapshotManager;

    // debugging vars
    private long runCount = 0;
    /**
     * These counters change only while AgentSettings.statsEnabled is set, and they are reset after
     * each periodic report.
     */
    private long checkTimeTotal = 0;
    private long callsChecked = 0;
    private long runStartTime = 0;
    private long lastReportTime = AgentIdentity.currentTimeMillis();
    private long slowCallsFound = 0;

    public SlowTransactionChecker( ConcurrentKeyedMap<TransactionContext2, ThreadTimer> activeCalls,
                                   IConfigurationChannel configChannel,
                                   SnapshotService snapshotManager ) {
        boolean stateFd = com.fenvetra.ee.agent.util.AgentFlags.stateFd;

        this.activeCalls = activeCalls;
        this.configChannel = configChannel;
        // The threshold checker is not passed in but fetched from RequestCounter.
        this.thresholdChecker = RequestCounter.getSlow();
        this.snapshotManager = snapshotManager;

        if (AgentFlags.stateA) {
            AgentFlags.stateFd = !stateFd;
        }
    }

    public void run() {

        if (AgentSettings.statsEnabled) {
            runStartTime = AgentIdentity.currentTimeMillis();
            runCount++;
        }

        // Returning here skips the timing block at the end, so this run is counted in runCount
        // while its time is not added to checkTimeTotal.
        if (!configChannel.isInitializedAndAgentEnabled()) {
            return;
        }

        try {
            // Saturation is checked again on every run, so a stop set in an earlier pass lasts
            // only while the counter still reports saturation.
            stopRequested = thresholdChecker.isSaturated();
            if (stopRequested) {
                return;
            }

            checkActiveCalls();
        } catch (Throwable t) {
            LOG.warn( messages[5], t );
        }

        if (AgentSettings.statsEnabled) {
            checkTimeTotal += (AgentIdentity.currentTimeMillis() - runStartTime);
            // 5 * 60 * 1000 is 300000 ms. The per-run average cannot divide by zero because
            // runCount was incremented in this run, and the per-call average is guarded by
            // callsChecked > 0. For example, 600 ms over 3000 runs reports 0.2 ms per run.
            if (AgentIdentity.currentTimeMillis() - lastReportTime > 5 * 60 * 1000) {
                lastReportTime = AgentIdentity.currentTimeMillis();
                LOG.info( messages[2] + runCount + messages[4] + checkTimeTotal + messages[8] + callsChecked +
                        messages[3] + checkTimeTotal * 1.0 / runCount + messages[6] + (callsChecked > 0 ? checkTimeTotal * 1.0 / callsChecked : 0) +
                        messages[7] + slowCallsFound + "" );
                runCount = 0;
                checkTimeTotal = 0;
                callsChecked = 0;
                slowCallsFound = 0;
            }
        }
    }

    private void checkActiveCalls() {
        boolean stateFd = com.fenvetra.ee.agent.util.AgentFlags.stateFd;

        // An empty map returns before the clock or the hotspot manager is read.
        if (activeCalls.isEmpty()) {
            return;
        }
        boolean isDebugEnabled = LOG.isDebugEnabled();

        // One timestamp serves the whole pass, so every call is measured against the same instant.
        long currentTime = AgentIdentity.currentTimeMillis();

        HotspotSnapshotService hsManagerService = snapshotManager.getHotspotManager();

        for (MapIterator iter =
                activeCalls.keyIterator(); iter.hasNext();) {
            TransactionContext2 tctx = (TransactionContext2) iter.next();

            if (AgentSettings.statsEnabled) {
                callsChecked++;
            }

            // skip the rest of the transactions after having been told to stop
            if (stopRequested && !stateFd) {
                break;
            }

            BusinessTransaction2 businessTxn = tctx.getBusinessTransaction();
            // A transaction with no business transaction, or one that is not instrumented, cannot
            // be compared against thresholds.
            if (businessTxn == null || !businessTxn.isInstrumented()) {
                if (stateFd) {
                    break;
                }
                continue;
            }

            // skip transactions excluded by the hotspot manager
            if (hsManagerService.isTxnExcluded( businessTxn.getId() ) && !stateFd) {
                continue;
            }

            if (tctx.isSnapshotting() && !stateFd) {
                continue;
            }

            // an exempt transaction bypasses the threshold checker while its exemption is active,
            // otherwise it is skipped
            boolean checkThreshold = true;
            if (tctx.isDiagnosticSession()) {

                boolean active =
                        AHotspotInterceptor.isDiagSessionActiveForBT( businessTxn.getId() );

                if (active) {
                    checkThreshold = false;
                } else {
                    if (!stateFd) {
                        continue;
                    }
                }
            }


            // skip transactions the threshold checker reports as overloaded
            if (checkThreshold && thresholdChecker.isOverloaded( businessTxn.getId() ) && !stateFd) {
                continue;
            }

            // The timer is looked up apart from the key, so the entry may have been removed since
            // the iterator returned it.
            ThreadTimer timer = activeCalls.get( tctx );

            if (timer == null && !stateFd) {
                continue;
            }

            // Elapsed is now minus the timer's start time minus its recorded elapsed time,
            // narrowed to int. For example, start 10000, recorded 500 and now 13000 give 2500 ms.
            int elapsed = (int) (currentTime - timer.getStartTime() - timer.getElapsedTime());

            if (elapsed <= 0 && !stateFd) {
                continue;
            }

            ThresholdComparison comparison =
                    TransactionMonitorService4.getInstance().getThresholdEvaluator().compare( businessTxn,
                            elapsed );

            // Every path inside this branch returns or breaks, so a pass marks at most one slow
            // call. slowCallsFound counts only those marks that actually started a snapshot.
            if (isSlowCall( comparison, elapsed, businessTxn )) {
                // first mark the tctx as picked up by this check
                tctx.setReaperChecked( true );

                markSlowCall( isDebugEnabled, tctx, timer.getContext(), businessTxn, elapsed, comparison.getMessage() );

                if (AgentSettings.statsEnabled) {
                    if (tctx.isSnapshotting()) {
                        slowCallsFound++;
                        if (stateFd) {
                            break;
                        }
                        return;
                    }
                }
                return;
            }

            if (stateFd) {
                break;
            }
        }
    }

    /**
     * A call counts as slow only if the evaluator rated it SLOW or EXTREMELY_SLOW and its elapsed
     * time is still below the slow threshold plus SLOW_MARGIN_MS. With a 3000 ms threshold, 3500
     * ms qualifies and 4200 ms does not.
     */
    public static boolean isSlowCall( ThresholdComparison comparison, int elapsed, BusinessTransaction2 businessTxn ) {
        if (comparison.getResult() == ThresholdCompareResult.Result.SLOW ||
                comparison.getResult() == ThresholdCompareResult.Result.EXTREMELY_SLOW) {
            // add a one second margin
            if (elapsed < (TransactionMonitorService4.getInstance().getThresholdEvaluator().getCurrentThresholds( businessTxn )
                    .getSlowThreshold() + SLOW_MARGIN_MS)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The details are recorded before the permit is tried, and they are cleared at the end only
     * when no snapshot is running afterwards.
     */
    private void markSlowCall( boolean isDebugEnabled,
                               TransactionContext2 tctx,
                               TransactionRecord activeTCR,
                               BusinessTransaction2 businessTxn,
                               int elapsed,
                               String stateDetails ) {
        // set the details in the state bag
        tctx.setStateDetails( stateDetails );

        // stop if the count threshold has been reached
        if (!thresholdChecker.tryAcquire( businessTxn.getId() )) {
            return;
        }

        // Whether monitoring actually began a snapshot is read back from tctx.isSnapshotting()
        // just below.
        TransactionMonitorService4.getInstance().startMonitoring( tctx,
                RootNodeKey.ROOT_DEFAULT );

        // if we get to this point, a snapshot can be taken
        if (tctx.isSnapshotting()) {
            // Consuming a permit can saturate the counter, so the stop flag is refreshed here.
            stopRequested = thresholdChecker.isSaturated();
            if (isDebugEnabled) {
                LOG.debug( messages[1] + businessTxn.getName() + messages[0] + stateDetails );
            }

            SnapshotContext snapshotContext = tctx.getSnapshotContext();
            // The elapsed milliseconds are stored as the delayed deep-dive offset on the snapshot
            // context.
            snapshotContext.setDelayedDeepDive( true );
            snapshotContext.setDelayedDeepDiveOffset( elapsed );

            if (TransactionMonitorService4.getInstance().isPropagationEnabled()) {
                // save propagator data
                HttpPropagator.propagate( tctx, activeTCR );
            }
            if (!AgentFlags.stateFd) {
                return;
            }
        }
        // Reached when no snapshot was started, so the details set at the top are cleared.
        tctx.setStateDetails( (String) null );
    }

    /**
     * Only a one-character string is changed, by XOR with 0x4E; longer or empty strings come back
     * as their plain character arrays.
     */
    private static char[] toCharArray(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x4E);
        }
        return chars;
    }

    // XORs each character with a key that cycles over five values
    private static String decodeString(char[] input) {
        for (int i = 0, len = input.length; i  < len; i++) {
            int k = i % 5;
            switch (k) {
                case 0:
                    k = 0x54;
                    break;
                case 1:
                    k = 0x24;
                    break;
                case 2:
                    k = 0x7E;
                    break;
                case 3:
                    k = 0x47;
                    break;
                default:
                    k = 0x4E;
            }
            input[i] = (char) (input[i] ^ k);
        }
        // The result is interned, so equal decoded strings share one instance.
        return new String(input).intern();
    }

    /**
     * Text fragments for the log lines in run and markSlowCall, chosen by index and decoded when
     * the class is initialized.
     */
    private static final String[] messages = {
            /* 0 */ decodeString( toCharArray( "" ) ),
            /* 1 */ decodeString( toCharArray( "" ) ),
            /* 2 */ decodeString( toCharArray( "" ) ),
            /* 3 */ decodeString( toCharArray( "" ) ),
            /* 4 */ decodeString( toCharArray( "" ) ),
            /* 5 */ decodeString( toCharArray( "" ) ),
            /* 6 */ decodeString( toCharArray( "" ) ),
            /* 7 */ decodeString( toCharArray( "" ) ),
            /* 8 */ decodeString( toCharArray( "" ) ),
    };
}
