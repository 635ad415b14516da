/*
 * The constructor schedules the reset with the platform, first after 300 seconds and then every
 * 300; getStats exposes the counter that allows reads. Each SafetyGate created schedules a reset
 * task of its own.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.PlatformServices;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Lets interceptors be broken off while few enough were in the current period: a burst of breaks points at the
 * agent rather than at single interceptors. The platform starts a new period every {@link #PERIOD_SECONDS}.
 */
class SafetyGate {

    static final int MAX_BREAKS = 10;
    static final long PERIOD_SECONDS = 300;

    private final Stats stats = new Stats();

    SafetyGate(PlatformServices platform) {
        platform.schedule(new Runnable() {
            public void run() {
                stats.getBreakCount().set(0);
            }
        }, PERIOD_SECONDS, PERIOD_SECONDS, AgentTimeUnit.SECONDS);
    }

    boolean allows() {
        // The comparison is strict: counts 0 to 9 allow a break, and 10 or more do not.
        return stats.getBreakCount().get() < MAX_BREAKS;
    }

    Stats getStats() {
        return stats;
    }

    String getStatus() {
        // Gives, for example, "3/10 in 300s".
        return stats.getBreakCount().get() + "/" + MAX_BREAKS + " in " + PERIOD_SECONDS + "s";
    }

    /** The interceptors broken off in the current period. */
    static final class Stats {
        private final AtomicInteger breakCount = new AtomicInteger(0);

        AtomicInteger getBreakCount() {
            return breakCount;
        }
    }
}
