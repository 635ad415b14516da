/*
 * Keeps per-index counters: a call total, an error count and a flag. Each is held in a fixed-size
 * array of atomics that are created lazily on first access. isBreakEligible divides errors by the
 * call total plus a fixed offset and compares the result with 0.5. Every public accessor first
 * checks the index with isValidIndex and returns a sentinel or does nothing when the check fails.
 * A hot disable of the transaction monitor drops the counter objects, so counting starts again
 * from zero.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps call counts, error counts and flags per index.
 */
class CallCounters extends CollectionFactory {

    private static final Logger logger;

    /**
     * Added to the call total in the ratio, so a handful of calls cannot reach the threshold on
     * its own. With no calls at all, 25 errors are needed: 25 / (0 + 50) = 0.5.
     */
    public static final short RATIO_OFFSET = 50;
    /**
     * There are 5001 slots so that index 5000, the value getMaxIndex reports, fits. A slot stays
     * null until it is first used.
     */
    public final AtomicBoolean[] flags = new AtomicBoolean[5001];
    public final AtomicInteger[] totals = new AtomicInteger[5001];
    public final AtomicInteger[] errors = new AtomicInteger[5001];
    /**
     * Returned by the count getters for an index that fails isValidIndex.
     */
    public static final int NOT_TRACKED = -1;
    /**
     * Negative, so an index that is not tracked never reaches the 0.5 break threshold.
     */
    public static final double NOT_TRACKED_RATIO = -0.1;
    private static final double BREAK_THRESHOLD = .5;
    private static final String tracePrefix = decode(toChars(""));

    static {
        logger = Logger.getLogger(decode(toChars("")));
    }

    /**
     * Highest index for which counts are kept.
     */
    public short getMaxIndex() {
        return 5000;
    }

    /**
     * Evaluates and returns whether the call count strategy for the given index has been met.
     *
     * @param index 
     * @return true/false
     */
    public boolean isBreakEligible(int index) {

        // Example: 60 errors over 70 calls give 60 / (70 + 50) = 0.5, which is eligible. 59 errors
        // give about 0.49, which is not.
        double ratio = calculateRatio(index);
        // The trace text is only built when the logger's level is TRACE, so ordinary calls skip
        // the string concatenation.
        if ( logger.getLevel() == Level.TRACE ) {
            logger.trace( tracePrefix + index + "" + ratio + "");
        }
        return ratio >= BREAK_THRESHOLD;
    }

    /**
     * Ratio of errors to calls, with an offset added to the call total
     *
     * @param index
     * @return double representing ratio of errors to total calls
     */
    private double calculateRatio(int index) {
        if (!isValidIndex(index)) { return NOT_TRACKED_RATIO; }
        int total = totalFor(index).get();
        // The numerator is cast to double before dividing, so the ratio is not truncated to zero
        // by integer division.
        return (double)errorsFor(index).get() / ( total + RATIO_OFFSET);
    }

    public int getTotalCount(int index) {
        if (!isValidIndex(index)) return NOT_TRACKED;
        return totalFor(index).get();
    }

    public int getErrorCount(int index) {
        if (!isValidIndex(index)) { return NOT_TRACKED; }
        return errorsFor(index).get();
    }

    public boolean isFlagged(int index) {
        if (!isValidIndex(index)) { return false; }
        return flagFor(index).get();
    }

    public void flag(int index) {
        if (!isValidIndex(index)) { return; }
        flagFor(index).set(true);
    }

    public void incrementTotal(int index) {
        if (!isValidIndex(index)) { return; }
        totalFor(index).incrementAndGet();
    }

    public void incrementErrors(int index) {
        if (!isValidIndex(index)) { return; }
        errorsFor(index).incrementAndGet();
    }

    /**
     * Lazy creation with a second null check under the lock. Each array locks on itself, so flags,
     * totals and errors do not contend with each other. Once a slot is filled, the outer check
     * avoids locking.
     */
    private AtomicBoolean flagFor(int index) {
        if (flags[index] == null) {
            synchronized (flags) {
                if (flags[index] == null) {
                    flags[index] = new AtomicBoolean();
                }
            }
        }
        return flags[index];
    }

    private AtomicInteger totalFor(int index) {
        if (totals[index] == null) {
            synchronized (totals) {
                if (totals[index] == null) {
                    totals[index] = new AtomicInteger(0);
                }
            }
        }
        return totals[index];
    }

    private AtomicInteger errorsFor(int index) {
        if (errors[index] == null) {
            synchronized (errors) {
                if (errors[index] == null) {
                    errors[index] = new AtomicInteger(0);
                }
            }
        }
        return errors[index];
    }

    /************************************************************
     *  ErrorSubsystem specific methods
     */
    @Override
    public void onTransactionMonitorHotDisable() {
        clearCounters();
    }

    /**
     * Nulling the slots makes the next access create fresh atomics that start at zero or false.
     */
    private void clearCounters() {
        for(int i=0;i<5000;i++){
            flags[i]=null;
            totals[i]=null;
            errors[i]=null;

            if(RuntimeFlags.shortCircuit) break;
        }
    }

    @Override
    public void onTransactionMonitorHotEnable() {

    }

    /**
     * One-character strings get their character XORed with a fixed mask first. Other strings are
     * copied unchanged.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x61;
        }
        return chars;
    }

    /**
     * XORs each character with one of five keys chosen by position modulo 5, then interns the
     * text.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 88;
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 97;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
