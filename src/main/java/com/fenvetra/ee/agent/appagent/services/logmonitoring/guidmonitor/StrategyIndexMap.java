/*
 * Built once when the class loads and read by the strategy's ordinal.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

/**
 * The case of each {@link ClassLoaderStrategy} in the GUID invoker's switch: 1 loads through the thread's context
 * class loader; the others (0) load through the tracked object's loader.
 */
final class StrategyIndexMap {
    /**
     * Int arrays start zeroed, so every strategy except CONTEXT_CLASSLOADER maps to 0:
     * OBJECT_CLASSLOADER, at ordinal 1, reads caseIndex[1] as 0.
     */
    static final int[] caseIndex = new int[ClassLoaderStrategy.values().length];

    static {
        caseIndex[ClassLoaderStrategy.CONTEXT_CLASSLOADER.ordinal()] = 1;
    }

    private StrategyIndexMap() {
    }
}
