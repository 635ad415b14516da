/*
 * Common base for interceptors that supplies defaults the engine can ask about: priority 0, no
 * inline transformer, and transformation always allowed. It also holds a monitor slot that
 * initMonitorInstance fills, and a process-wide list of logger names to ignore.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Interceptor with a fixed id, bound in the boot-side registry by that id. When several
 * interceptors apply to one method, the one of higher priority is called first on entry.
 */
public abstract class AbstractInterceptor extends AMethodInterceptor {

    public static final Logger LOGGER = Logger.getLogger(AbstractInterceptor.class.getName());

    /**
     * Shared by all interceptors; it is volatile so that a replaced array is seen by every thread
     * at once.
     */
    private static volatile String[] ignoreLoggerNames = new String[0];

    protected Object monitorInstance;

    public int getPriority() {
        return 0;
    }

    /** The transformer that rewrites classes inline for this interceptor; none by default. */
    public InlineTransformer getInlineTransformer() {
        return null;
    }

    /** Whether the method of this class is to be rewritten for this interceptor; always by default. */
    public boolean shouldTransformationOccur(int index, int classIdentityHashCode, long classLoaderIdentityHashCode,
            long stringIdentityHashCode, String className, String publicMethodName, String pattern) {
        return true;
    }

    protected void initMonitorInstance() {
        monitorInstance = AgentContext.getInstance();
    }

    public static void setIgnoreLoggerNames(String[] names) {
        // The array is copied in and copied out, so neither the caller's array nor a returned one
        // can change the shared list; null stores an empty list.
        ignoreLoggerNames = names == null ? new String[0] : names.clone();
    }

    public static String[] getIgnoreLoggerNames() {
        return ignoreLoggerNames.clone();
    }
}
