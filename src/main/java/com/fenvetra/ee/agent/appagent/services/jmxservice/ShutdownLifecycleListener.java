/*
 * Reacts to a notification only when its argument is Boolean.TRUE and the monitor is suspended;
 * false, null and other values are ignored.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import java.util.Observable;
import java.util.Observer;

/**
 * Told each time the agent's services are switched on or off: once they are back on, the memory monitor that
 * switched them off resumes its heap checks.
 */
class ShutdownLifecycleListener implements Observer {

    private final MemoryMonitor monitor;

    ShutdownLifecycleListener(MemoryMonitor monitor) {
        this.monitor = monitor;
    }

    public void update(Observable observable, Object enabled) {
        if (Boolean.TRUE.equals(enabled) && MemoryMonitor.isSuspended(monitor)) {
            // The watcher stops before the suspended flag is cleared, so it makes no further heap
            // checks. Heap monitoring then follows the monitor's heap check setting rather than
            // always switching on.
            ShutdownWatcher watcher = MemoryMonitor.getShutdownWatcher(monitor);
            if (watcher != null) {
                watcher.stop();
            }
            MemoryMonitor.setSuspended(monitor, false);
            monitor.setHeapMonitoring(MemoryMonitor.isHeapCheckEnabled(monitor));
        }
    }
}
