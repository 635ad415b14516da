/*
 * A periodic task run by SafetyScheduler. Each run copies the scheduler's shared map of keys to
 * integer sets and asks the scheduler to register that copy. When the map is empty, the run stops
 * the schedule instead. A registration failure is logged and not rethrown.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.javaspecific.ConcurrentSet;
import com.fenvetra.ee.util.javaspecific.AgentRunnable;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Periodically registers the tracked keys with the scheduler's interceptor.
 */

class RegistrationTask implements AgentRunnable {

    private static final Logger logger;
    private static final String suffix = decode(toChars(""));

    static {
        logger = Logger.getLogger(decode(toChars("")));
    }

    /**
     * This is the scheduler's own map, not a copy, so keys added between runs are seen by the next
     * run.
     */
    private ConcurrentKeyedMap<String, ConcurrentSet<Integer>> counters;

    private SafetyScheduler scheduler;

    /**
     * The parameter named interceptors holds the scheduler's counters map.
     */
    RegistrationTask(ConcurrentKeyedMap<String, ConcurrentSet<Integer>> interceptors, SafetyScheduler scheduler) {
        this.counters = interceptors;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {

        // nothing to register: stop the schedule
        if ( counters.isEmpty()) {
            // stopScheduling cancels this task and clears the scheduler's scheduled flag, so the
            // next record or registerKeys call schedules a new task.
            scheduler.stopScheduling();
            return;
        }

        // register a copy of the counters
        ConcurrentKeyedMap<String, ConcurrentSet<Integer>> map = new ConcurrentKeyedMap<String, ConcurrentSet<Integer>>();
        map.putAll(counters);
        try {

            scheduler.register(map);

        }
        catch (BciEngineException e) {
            // The exception logs itself, using this class's simple name plus a suffix as context.
            e.log(logger,this.getClass().getSimpleName() + suffix);
        }
    }

    /**
     * One-character strings get their character XORed with a fixed mask. Longer strings are
     * returned as plain char arrays.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x14;
        }
        return chars;
    }

    /**
     * XORs each character in place with one of five keys chosen by position modulo 5, then interns
     * the result.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 31;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 63;
                    break;
                default:
                    key = 20;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
