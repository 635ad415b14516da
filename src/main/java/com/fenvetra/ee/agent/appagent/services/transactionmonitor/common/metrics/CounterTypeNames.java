/*
 * Maps each of six info point counter types to a fixed label string, which getCounterName returns
 * when a metric request needs a label and has no qualifier. The labels are produced once at class
 * load by decodeString and held in a static map, so later lookups are plain HashMap reads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import java.util.HashMap;
import java.util.Map;

public class CounterTypeNames {
    private static final Map<InfoPointPerformanceCounterType, LabelHolder> counterNames;
    /**
     * Initialized before the static block below, because static initializers run in textual order
     * and the block reads these entries by index.
     */
    private static final String[] messages = {
            decodeString("".toCharArray()),
            decodeString("".toCharArray()),
            decodeString("".toCharArray()),
            decodeString("".toCharArray()),
            decodeString("".toCharArray()),
            decodeString("".toCharArray())
    };

    static {
        counterNames = new HashMap<InfoPointPerformanceCounterType, LabelHolder>();
        counterNames.put(InfoPointPerformanceCounterType.CALLS_PER_MIN, new LabelHolder(messages[0]));
        counterNames.put(InfoPointPerformanceCounterType.NUMBER_OF_CALLS, new LabelHolder(messages[5]));
        counterNames.put(InfoPointPerformanceCounterType.AVERAGE_RESPONSE_TIME, new LabelHolder(messages[4]));
        counterNames.put(InfoPointPerformanceCounterType.ERRORS_PER_MIN, new LabelHolder(messages[3]));
        counterNames.put(InfoPointPerformanceCounterType.NUMBER_OF_ERRORS, new LabelHolder(messages[2]));
        counterNames.put(InfoPointPerformanceCounterType.AVERAGE_CPU_USED, new LabelHolder(messages[1]));
    }

    /**
     * Only the six types put in the static block have entries; any other type, or null, finds no
     * entry, and reading label then throws NullPointerException.
     */
    static String getCounterName(InfoPointPerformanceCounterType counterType) {
        return counterNames.get(counterType).label;
    }

    /**
     * XORs each char in place with the key for its position modulo 5, so the passed array is
     * changed, then interns the result.
     */
    private static String decodeString(char[] xors) {
        for (int i = 0; i < xors.length; i++) {
            xors[i] ^= keyForBlock(i % 5);
        }
        return new String(xors).intern();
    }

    /**
     * Blocks 0 to 3 have their own keys and every other value takes the default; with i % 5 the
     * default serves position 4.
     */
    private static int keyForBlock(int block) {
        int key;
        switch (block) {
            case 0:
                key = 22;
                break;
            case 1:
                key = 86;
                break;
            case 2:
                key = 119;
                break;
            case 3:
                key = 89;
                break;
            default:
                key = 106;
                break;
        }
        return key;
    }
}
