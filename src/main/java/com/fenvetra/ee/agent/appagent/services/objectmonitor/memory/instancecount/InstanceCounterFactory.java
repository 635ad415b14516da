/*
 * Chooses how instances get counted. It probes the system class loader for the class named by
 * messages[0]: if that class loads, it returns a JmapHistoCounter; if not, it logs a message,
 * hands the same message to InstanceTrackerApplier, and returns null.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.util.logging.AgentLogger;

class InstanceCounterFactory {
    private static final String[] messages;

    /**
     * Only two outcomes exist: the jmap-histogram counter, or no counter at all.
     */
    enum InstanceCountingMechanism {
        JMAP_HISTO, NONE
    }

    // Each string is XOR-decoded with a five-value rotating key.
    static {
        String[] decoded = new String[2];
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ ((i % 5) == 0 ? 57 : (i % 5) == 1 ? 39 : (i % 5) == 2 ? 10 : (i % 5) == 3 ? 23 : 7));
        }
        decoded[0] = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ ((i % 5) == 0 ? 57 : (i % 5) == 1 ? 39 : (i % 5) == 2 ? 10 : (i % 5) == 3 ? 23 : 7));
        }
        decoded[1] = new String(chars).intern();
        messages = decoded;
    }

    /**
     * Callers must handle a null result, which means the instance tracker was applied in place of
     * a counter.
     */
    static InstanceCounter createCounter(AgentLogger log, CommonServices services) {
        JmapHistoCounter counter = null;
        InstanceCounterFactory.InstanceCountingMechanism mechanism = detectMechanism();
        if (mechanism == InstanceCounterFactory.InstanceCountingMechanism.JMAP_HISTO) {
            counter = new JmapHistoCounter();
        } else {
            String msg = messages[1];
            log.info(msg);
            InstanceTrackerApplier.apply(services, msg);
        }

        return counter;
    }

    private static InstanceCounterFactory.InstanceCountingMechanism detectMechanism() {
        Class<?> c = null;

        try {
            // A ClassNotFoundException is ignored on purpose: c stays null and the result falls to
            // NONE.
            c = ClassLoader.getSystemClassLoader().loadClass(messages[0]);
        } catch (ClassNotFoundException e) {
        }

        if (c != null) {
            return InstanceCounterFactory.InstanceCountingMechanism.JMAP_HISTO;
        } else {
            return InstanceCounterFactory.InstanceCountingMechanism.NONE;
        }
    }
}
