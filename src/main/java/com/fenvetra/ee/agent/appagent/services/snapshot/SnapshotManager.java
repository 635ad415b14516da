package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugSnapshotEvent;
import com.fenvetra.ee.agent.util.ComponentKey;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.TimeFormatter;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.javaspecific.KeyIterator;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * This class maintains the state of the snapshot sessions that are in place at a given moment in time. It becomes
 * important because we need to <ul> <li>Throttle the number of snapshot sessions so that they don't affect
 * performance</li> <li>Track individual thresholds for time-based expiration for individual snapshot sessions</li>
 * <li>Track snapshot cooldown times</li> </ul>
 */
public class SnapshotManager {

    private static final Logger logger;

    private final ConcurrentKeyedMap<Long, SnapshotSession> activeSnapshots = new ConcurrentKeyedMap<Long, SnapshotSession>();

    private final ConcurrentKeyedMap<Long, ComponentKey> cooldownTimes = new ConcurrentKeyedMap<Long, ComponentKey>();

    private final com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackFilter callstackService;

    private volatile int activeCount = 0;

    // Encoded string constants, decoded when the class is loaded
    private static final String[] MESSAGES = {decode(toEncodedChars("")), decode(toEncodedChars("")),
            decode(toEncodedChars("")),
            decode(toEncodedChars("")),
            decode(toEncodedChars("")),
            decode(toEncodedChars("")), decode(toEncodedChars("")),
            decode(toEncodedChars("")),
            decode(toEncodedChars(""))};

    static {
        logger = Logger.getLogger(decode(toEncodedChars("")));
    }

    public SnapshotManager(com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackFilter callstackService) {
        this.callstackService = callstackService;
    }

    /**
     * Have we violated our capacity?
     *
     * @return True if capacity is full.
     */
    public boolean isAtCapacity() {
        return activeCount > SnapshotService4.retryCount;
    }

    /**
     * Is there an active snapshot for the transaction ID
     *
     * @param transactionID the ID
     * @return true if there is one
     */
    public boolean hasSnapshot(long transactionID) {
        return activeSnapshots.containsKey(transactionID);
    }

    /**
     * Get the snapshot associated with the BT
     *
     * @param transactionId the BT id
     * @return the snapshot, or null
     */
    public SnapshotSession getSnapshot(long transactionId) {
        return activeSnapshots.get(transactionId);
    }

    /**
     * Do we have an active cooldown for the transaction ID
     *
     * @param transactionID the ID
     * @return true if there is one
     */
    public boolean hasCooldown(long transactionID) {
        return cooldownTimes.containsKey(transactionID);
    }

    /**
     * Begin a snapshot session
     *
     * @param policy                   the snapshot policy
     * @param transaction              the business transaction
     * @param violationType            the violation type
     * @param slaViolationScheduleInfo the SLA
     */
    public void startSnapshot(SnapshotPolicy policy, BusinessTransaction2 transaction, String violationType, SlaViolationMonitor slaViolationScheduleInfo,
                              String policyScheduleDetail) {
        SnapshotSession newSession = new SnapshotSession(policy, transaction, slaViolationScheduleInfo.getDiagSessionGuid(), policyScheduleDetail);
        newSession.setDurationMillis(slaViolationScheduleInfo.getDurationMinutes() * 60 * 1000);
        newSession.setMaxSamples(slaViolationScheduleInfo.getMaxSamples());
        newSession.setSampleIntervalMillis(slaViolationScheduleInfo.getSampleIntervalMillis());
        newSession.setPolicy(policy);
        newSession.setViolationType(violationType);
        newSession.setSessionType(slaViolationScheduleInfo.getSessionType());
        newSession.setPolicyScheduleDetail(policyScheduleDetail);

        registerSnapshot(transaction, newSession);
    }

    /**
     * Register the session in our state table
     *
     * @param transaction the BT
     * @param session     the session
     */
    private void registerSnapshot(BusinessTransaction2 transaction, SnapshotSession session) {
        activeSnapshots.put(transaction.getId(), session);
        activeCount++;
        if (AgentDebugEventSender.hasSnapshotListeners) {
            try {
                AgentDebugSnapshotEvent debugEvent = new AgentDebugSnapshotEvent(MESSAGES[3]);
                debugEvent.setBusinessTransaction(transaction.getName());
                debugEvent.setDiagSessionGuid(session.getDiagSessionGuid());
                AgentDebugEventSender.getInstance().onEvent(debugEvent);
            } catch (Exception e) {
                logger.error(e.toString(), e);
            }
        }
    }

    /**
     * Iterate through all the snapshots and expire them where necessary
     */
    public void expireSnapshots() {
        long currentTime = AgentIdentity.currentTimeMillis();
        KeyIterator expiredSnapshots = activeSnapshots.keyIterator();
        while (expiredSnapshots.hasNext()) {
            Long expiredKey = (Long) expiredSnapshots.next();

            SnapshotSession expiringSession = activeSnapshots.get(expiredKey);
            if (expiringSession == null) {
                continue;
            }

            long timeElapsedMillis = currentTime - expiringSession.getStartTime();

            if (expiringSession.getSampleCount() >= expiringSession.getMaxSamples() || timeElapsedMillis >= expiringSession.getDurationMillis()) {
                if (logger.isDebugEnabled()) {
                    logger.debug(MESSAGES[6] + expiredKey + MESSAGES[4] + TimeFormatter.format(currentTime) + "");
                }
                removeSnapshot(expiredKey);
                if (logger.isDebugEnabled()) {
                    logger.debug(MESSAGES[7] + expiredKey + MESSAGES[5] + TimeFormatter.format(currentTime) + "");
                }
                cooldownTimes.put(expiredKey, new ComponentKey(currentTime));
                if (logger.isDebugEnabled()) {
                    logger.debug(MESSAGES[8] + TimeFormatter.format(currentTime) + ""
                            + expiredKey);
                }
            } else {
                expiringSession.update();
            }
        }
    }

    /**
     * Remove the snapshot session associated with the BT ID
     *
     * @param transactionID the ID
     */
    private void removeSnapshot(long transactionID) {
        SnapshotSession session = activeSnapshots.remove(transactionID);
        activeCount--;
        if (AgentDebugEventSender.hasSnapshotListeners) {
            try {
                AgentDebugSnapshotEvent debugEvent = new AgentDebugSnapshotEvent(MESSAGES[2]);
                debugEvent.setBusinessTransaction(session.getBusinessTransaction().getName());
                debugEvent.setDiagSessionGuid(session.getDiagSessionGuid());
                debugEvent.setEventObject(MESSAGES[1] + session.getSampleCount() + MESSAGES[0] + session.getMaxSamples());
                AgentDebugEventSender.getInstance().onEvent(debugEvent);
            } catch (Exception e) {
                logger.error(e.toString(), e);
            }
        }
    }

    /**
     * Remove cooldowns that have expired
     */
    public void expireCooldowns() {
        long currentTime = AgentIdentity.currentTimeMillis();
        KeyIterator expiredCooldowns = cooldownTimes.keyIterator();
        while (expiredCooldowns.hasNext()) {
            Long expiredKey = (Long) expiredCooldowns.next();

            ComponentKey cooldown = cooldownTimes.get(expiredKey);
            long timeElapsedMillis = currentTime - cooldown.getTimestamp();
            if (timeElapsedMillis > callstackService.getThreshold() * 60 * 1000) {
                cooldownTimes.remove(expiredKey);
            }
        }
    }

    public boolean hasActiveSnapshot(long transactionID) {
        return activeSnapshots.get(transactionID) != null;
    }

    // Short strings get an extra XOR mask before decoding
    private static char[] toEncodedChars(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x27;
        }
        return chars;
    }

    // XOR-decodes an encoded string constant
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 113;
                    break;
                case 2:
                    key = 39;
                    break;
                case 3:
                    key = 105;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
