/*
 * Mutable per-minute threshold snapshot for a business transaction. It holds slow and very slow
 * thresholds with their messages and display strings, a moving average, the transaction id with
 * its caller chain, and a stall message. deepCopy gives an independent holder for all scalar and
 * string fields, while toString reports only the two thresholds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.debug.AgentDebugSerializable;

import java.util.List;

public class BTCurrentMinuteThresholds implements AgentDebugSerializable {

    /**
     * Package-private, so this field and the five below can also be set directly by classes in
     * this package, not only through the setters.
     */
    int slowThreshold;
    int verySlowThreshold;
    String slowMessage;
    String verySlowMessage;
    String slowThresholdForDisplay;
    String verySlowThresholdForDisplay;
    private float movingAverage;
    /**
     * Set only together with txId, through setTransactionId.
     */
    private List<CallerChainEntry> callerChain;
    private long txId;
    private String stallMessage;

    public BTCurrentMinuteThresholds deepCopy() {
        BTCurrentMinuteThresholds copy = new BTCurrentMinuteThresholds();

        copy.slowThreshold = slowThreshold;
        copy.verySlowThreshold = verySlowThreshold;
        copy.slowMessage = slowMessage;
        copy.verySlowMessage = verySlowMessage;
        copy.slowThresholdForDisplay = slowThresholdForDisplay;
        copy.verySlowThresholdForDisplay = verySlowThresholdForDisplay;
        copy.movingAverage = movingAverage;
        // The list reference is assigned, not copied, so the copy and the original share one
        // caller chain, and a change to its elements shows in both.
        copy.callerChain = callerChain;
        copy.txId = txId;
        copy.stallMessage = stallMessage;
        return copy;
    }

    @Override
    public String toString() {
        // Only the two numeric thresholds appear; messages, average and transaction data are left
        // out.
        return decodedStrings[1] + slowThreshold + decodedStrings[0] + verySlowThreshold;
    }

    public int getSlowThreshold() {
        return slowThreshold;
    }

    public void setSlowThreshold(int slowThreshold) {
        this.slowThreshold = slowThreshold;
    }

    public int getVerySlowThreshold() {
        return verySlowThreshold;
    }

    public void setVerySlowThreshold(int verySlowThreshold) {
        this.verySlowThreshold = verySlowThreshold;
    }

    public String getSlowMessage() {
        return slowMessage;
    }

    public void setSlowMessage(String slowMessage) {
        this.slowMessage = slowMessage;
    }

    public String getVerySlowMessage() {
        return verySlowMessage;
    }

    public void setVerySlowMessage(String verySlowMessage) {
        this.verySlowMessage = verySlowMessage;
    }

    public String getSlowThresholdForDisplay() {
        return slowThresholdForDisplay;
    }

    public void setSlowThresholdForDisplay(String slowThresholdForDisplay) {
        this.slowThresholdForDisplay = slowThresholdForDisplay;
    }

    public String getVerySlowThresholdForDisplay() {
        return verySlowThresholdForDisplay;
    }

    public void setVerySlowThresholdForDisplay(String verySlowThresholdForDisplay) {
        this.verySlowThresholdForDisplay = verySlowThresholdForDisplay;
    }

    public float getMovingAverage() {
        return movingAverage;
    }

    public void setMovingAverage(float movingAverage) {
        this.movingAverage = movingAverage;
    }

    /**
     * Id and caller chain are set in one call so that they describe the same transaction; the list
     * is stored as given.
     */
    public void setTransactionId(long txId, List<CallerChainEntry> callerChain) {
        this.txId = txId;
        this.callerChain = callerChain;
    }

    public long getTransactionId() {
       return txId;
    }

    public List<CallerChainEntry> getCallerChain() {
        return callerChain;
    }

    public void setStallMessage(String message) {
        this.stallMessage = message;
    }

    public String getStallMessage() {
        return stallMessage;
    }

    /**
     * Built once during static initialization; entries 1 and 0 are the text that toString puts
     * before each threshold.
     */
    private final static String[] decodedStrings = {
            decodeString("".toCharArray()),
            decodeString("".toCharArray())
    };

    // Decodes an obfuscated string constant
    private static String decodeString(char[] ch) {
        // Each character is XORed with mask[i % 5]; there is no single-character pre-step here.
        int[] mask={82,67,76,98,84};
        for (int i=0;ch.length>i;i++) {
            ch[i] = (char) (ch[i] ^ mask[i % 5]);
        }
        return new String(ch).intern();
    }
}
