/*
 * Sets up the deadlock check as a transaction monitor. The constructor passes the shared services,
 * scheduler and configuration channel to the base class, along with a logger wrapped in a
 * LoggerAdapter, and then applies the inherited settings.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorBase;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

public class DeadlockMonitor extends TransactionMonitorBase {
    private static final Logger LOG;

    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= (char) (new int[]{3, 59, 70, 73, 87})[i % 5];
        }
        LOG = Logger.getLogger(new String(chars).intern());
    }

    public DeadlockMonitor(CommonServices commonServices, IConfigurationChannel configurationChannel, Scheduler scheduler) {
        super(commonServices, scheduler, configurationChannel, new LoggerAdapter(LOG));
        // settings is an inherited field. configure runs only after the base constructor has
        // finished.
        configure(settings);
    }

    protected long[] findDeadlockedThreads() {
        // ThreadMXBean returns the IDs of threads deadlocked on monitors or ownable synchronizers,
        // or null when there are none.
        return threadMXBean.findDeadlockedThreads();
    }
}
