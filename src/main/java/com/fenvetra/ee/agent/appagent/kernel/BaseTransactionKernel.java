/*
 * Routes two of the base kernel's hooks through methods with other names. Subclasses customise
 * entry and exit point registration by overriding registerEntryAndExitPoints, and file size
 * limiting by overriding applyFileSizeLimit. Left unchanged, each pair ends in the base kernel's
 * default, which does nothing.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendConfigurable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.util.FileSizeLimiter;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;

import java.io.File;
import java.io.FileFilter;
import java.util.Map;

/**
 * The kernel of the agent that monitors transactions in its own JVM: the contract's hooks under the names its kernel
 * overrides them by.
 */
public abstract class BaseTransactionKernel extends BaseKernel {

    @Override
    public void initExitPointHandlers(EntryPointDelegate[] entryPointHandlers, BackendConfigurable[] exitPointMonitors,
                                      ConcurrentKeyedMap<String, BackendConfigurable> exitHandlerMap,
                                      AgentContext appContext) {
        // Forwards the arguments unchanged; the renamed method is the one a subclass overrides.
        registerEntryAndExitPoints(entryPointHandlers, exitPointMonitors, exitHandlerMap, appContext);
    }

    public void registerEntryAndExitPoints(EntryPointDelegate[] entryPoints, BackendConfigurable[] exitPoints,
                                           ConcurrentKeyedMap<String, BackendConfigurable> customInstrumentationExitPoints,
                                           AgentContext agentContext) {
        // Must call super here. Calling initExitPointHandlers on this object would come back
        // through the override above and recurse without end.
        super.initExitPointHandlers(entryPoints, exitPoints, customInstrumentationExitPoints, agentContext);
    }

    @Override
    public void uploadFiles(File[] outFiles, FileSizeLimiter fileSizeLimiter, File hsErrFolder, FileFilter fileFilter) {
        applyFileSizeLimit(outFiles, fileSizeLimiter, hsErrFolder, fileFilter);
    }

    public void applyFileSizeLimit(File[] dir, FileSizeLimiter limiter, File logCopy, FileFilter aFilter) {
        // Calls super for the same reason: the overriding uploadFiles would call this method
        // again.
        super.uploadFiles(dir, limiter, logCopy, aFilter);
    }

    /** Adds the names of the counters this kind of agent reports beyond the common ones. */
    public void addPerformanceCounters(Map<BTPerformanceCounterType, String> performanceCounters) {
    }
}
