/*
 * Assembles a SnapshotInfo from a request's TransactionContext and its business transaction. It
 * copies identity, timing, call-stack, thread, error and exit-call data. When user experience is
 * known and a snapshot exists, it builds a summary that may start with a sample count and a policy
 * description taken from a static table keyed by SnapshotPolicy names. Paths that reach the end of
 * the builder log an error with the context and the built info before returning. The string
 * constants are produced by a per-character XOR routine during class initialisation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentBootstrap;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class SnapshotInfoBuilder {
    static final Logger LOG = Logger.getLogger(decodeXorChars(toXorChars("")));
    /**
     * Filled once in the static block and afterwards only read through getPolicyDescription. A
     * policy name with no entry yields null.
     */
    private static final Map<String,String> POLICY_DESCRIPTIONS = new HashMap<String, String>();
    /**
     * Index 0 follows a policy description and index 2 follows a sample count in summaries.
     * Indexes 3 and 1 frame the error log message, and index 4 is searched for in the lower-cased
     * policy name.
     */
    private static final String[] ENCODED_STRINGS = {
            decodeXorChars(toXorChars("")),
            decodeXorChars(toXorChars("")),
            decodeXorChars(toXorChars("")),
            decodeXorChars(toXorChars("")),
            decodeXorChars(toXorChars(""))
    };

    static {
        // Keys are SnapshotPolicy toString values, which match the raw policy names that
        // createSnapshotInfo passes to getPolicyDescription.
        POLICY_DESCRIPTIONS.put(SnapshotPolicy.SLA_FAILURE.toString(), decodeXorChars(toXorChars("")));
        POLICY_DESCRIPTIONS.put(SnapshotPolicy.TIME_SAMPLING.toString(), decodeXorChars(toXorChars("")));
        POLICY_DESCRIPTIONS.put(SnapshotPolicy.ERROR_SAMPLING.toString(), decodeXorChars(toXorChars("")));
        POLICY_DESCRIPTIONS.put(SnapshotPolicy.STALL_SAMPLING.toString(), decodeXorChars(toXorChars("")));
        POLICY_DESCRIPTIONS.put(SnapshotPolicy.OCCURRENCE_SAMPLING.toString(), decodeXorChars(toXorChars("")));
        POLICY_DESCRIPTIONS.put(SnapshotPolicy.ON_DEMAND.toString(), decodeXorChars(toXorChars("")));
        POLICY_DESCRIPTIONS.put(SnapshotPolicy.HOTSPOT.toString(), decodeXorChars(toXorChars("")));
        POLICY_DESCRIPTIONS.put(SnapshotPolicy.HOTSPOT_LEARN.toString(), decodeXorChars(toXorChars("")));
        POLICY_DESCRIPTIONS.put(SnapshotPolicy.APPLICATION_STARTUP.toString(), decodeXorChars(toXorChars("")));
        POLICY_DESCRIPTIONS.put(SnapshotPolicy.SLOW_DIAGNOSTIC_SESSION.toString(), decodeXorChars(toXorChars("")));
        POLICY_DESCRIPTIONS.put(SnapshotPolicy.ERROR_DIAGNOSTIC_SESSION.toString(), decodeXorChars(toXorChars("")));
        POLICY_DESCRIPTIONS.put(SnapshotPolicy.POLICY_FAILURE_DIAGNOSTIC_SESSION.toString(), decodeXorChars(toXorChars("")));
        POLICY_DESCRIPTIONS.put(SnapshotPolicy.DIAGNOSTIC_SESSION.toString(), decodeXorChars(toXorChars("")));
        POLICY_DESCRIPTIONS.put(SnapshotPolicy.INFLIGHT_SLOW_SESSION.toString(), decodeXorChars(toXorChars("")));
        POLICY_DESCRIPTIONS.put(SnapshotPolicy.CONTINUING.toString(), decodeXorChars(toXorChars("")));
    }

    public static SnapshotInfo createSnapshotInfo(TransactionContext context, BusinessTransaction2 transaction) {
        // Read once, so every branch below sees the same guard value.
        int guard = AgentFlags.primaryGuard;
        // The snapshot is read here before the null check further down, so the info is built even
        // when no snapshot exists.
        SnapshotInfo snapshotInfo = new SnapshotInfo(transaction, context.getRequestGuid(), context.getSnapshot());

        TransactionDataCollector.collectForCurrent(context, transaction, snapshotInfo);

        snapshotInfo.setDuration(context.getDuration());
        // Both values come from the same call-stack collector. getEntryFrame() must return
        // non-null for the signature read to succeed.
        snapshotInfo.setEntrySignature(context.getCallStackCollector().getEntryFrame().getSignature());
        snapshotInfo.setFrames(context.getCallStackCollector().getFrames());

        Thread thread = AgentBootstrap.getAgent().getThread(context);
        // Thread id and name stay unset when the agent reports no thread for this context.
        if (thread != null) {
            snapshotInfo.setThreadId(String.valueOf(ThreadUtils.getThreadId(thread)));
            snapshotInfo.setThreadName(ThreadUtils.getThreadName(thread));
        }
        snapshotInfo.setStartTime(context.getStartTime());
        snapshotInfo.setErrors(context.getErrors());

        snapshotInfo.setExitCalls(context.getExitCalls());
        // With no user experience, the whole summary block is skipped and control falls straight
        // through to the error log.
        if (context.getUserExperience() != null) {
            snapshotInfo.setUserExperience(context.getUserExperience());
            // A stall replaces the user experience set on the line above with STALL.
            if (context.getStallInfo() != null) {
                snapshotInfo.setUserExperience(RequestUserExperience.STALL);
            }
            // Without a snapshot there is nothing to summarise. The info returns with user
            // experience set but no summary.
            if (context.getSnapshot() == null) {
                return snapshotInfo;
            }
            StringBuilder summary = new StringBuilder();

            SnapshotContext snapshotContext = context.getSnapshotContext();
            if (snapshotContext != null) {
                String policy = snapshotContext.getPolicyName().toLowerCase();
                // INFLIGHT_SLOW_SESSION gets no prefix, so its summary is only the snapshot's own
                // summary.
                if (!snapshotContext.getPolicyName().equals(SnapshotPolicy.INFLIGHT_SLOW_SESSION.toString())) {
                    // Occurrence sampling, time sampling and any policy whose lower-cased name
                    // contains ENCODED_STRINGS[4] get a sample-count prefix. The description is
                    // added after the count only when the guard is non-zero.
                    if (policy.contains(ENCODED_STRINGS[4]) || snapshotContext.getPolicyName().equals(SnapshotPolicy.OCCURRENCE_SAMPLING.toString()) || snapshotContext.getPolicyName().equals(SnapshotPolicy.TIME_SAMPLING.toString())) {
                        summary.append(snapshotContext.getSampleCount()).append(ENCODED_STRINGS[2]);
                        if (guard != 0) summary.append("").append(getPolicyDescription(snapshotContext.getPolicyName())).append(ENCODED_STRINGS[0]);
                    } else {
                        // Every other policy gets its description followed by ENCODED_STRINGS[0].
                        // An unmapped name appends the text "null", because
                        // StringBuilder.append(String) writes null that way.
                        summary.append("").append(getPolicyDescription(snapshotContext.getPolicyName())).append(ENCODED_STRINGS[0]);
                    }

                }
            }

            // The snapshot's own summary always comes last, after any prefix.
            summary.append(context.getSnapshot().getSummary());
            snapshotInfo.setSummary(summary.toString());
            // With the guard at zero this is the normal exit. A non-zero guard falls through to
            // the error log as well.
            if (guard == 0) return snapshotInfo;
        }
        // Logging with a new Throwable records the current stack trace. The info is still returned
        // afterwards.
        LOG.error(ENCODED_STRINGS[3] + context + ENCODED_STRINGS[1] + snapshotInfo, new Throwable());
        return snapshotInfo;
    }

    /**
     * Exact, case-sensitive lookup. It returns null for any name not in the table.
     */
    public static String getPolicyDescription(String policy) {
        return POLICY_DESCRIPTIONS.get(policy);
    }

    // Reverses the XOR masking of an embedded string constant.
    private static String decodeXorChars(char[] chars) {
        int l = chars.length;
        for (int i = 0; i < l; i++) {
            // Each char is XORed in place with a key picked by its index mod 5, cycling through
            // five values. For example, index 7 gives 7 % 5 = 2 and uses 'X'.
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? '{' : i % 5 == 1 ? '/' : i % 5 == 2 ? 'X' : i % 5 == 3 ? 18 : '%'));
        }
        // Interning returns a canonical instance, so equal decoded constants share one String
        // object.
        return new String(chars).intern();
    }

    private static char[] toXorChars(String s) {
        char[] result = s.toCharArray();
        // Only a one-character input is XORed with '%' first. Inputs of any other length go to the
        // decoder unchanged.
        if (result.length == 1) {
            result[0] = (char) (result[0] ^ '%');
        }
        return result;
    }
}
