/*
 * A static facade over the EUM delegate: start and end bracket a filtered request. The header and
 * footer getters ask the delegate, on each call, whether injection is due before fetching the
 * script.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter;

import com.appdynamics.apm.appagent.api.AgentDelegate;
import com.appdynamics.apm.appagent.api.IEndUserMonitoringDelegate;

/**
 * The filter's way to the agent, through the agent's public interface only, since the filter classes are
 * defined in the web application's class loader.
 */
public final class EUMFilterSupport {

    private EUMFilterSupport() {
    }

    /**
     * Looked up on every call and never cached.
     */
    private static IEndUserMonitoringDelegate delegate() {
        return AgentDelegate.getEndUserMonitoringDelegate();
    }

    public static void start() {
        delegate().filterStart();
    }

    public static void end() {
        delegate().filterEnd();
    }

    /** The header script to write now, or null when none is due. */
    public static String getHeader() {
        IEndUserMonitoringDelegate delegate = delegate();
        return delegate.doInjectHeader() ? delegate.getHeader() : null;
    }

    /** The footer script to write now, or null when none is due. */
    public static String getFooter() {
        IEndUserMonitoringDelegate delegate = delegate();
        return delegate.doInjectFooter() ? delegate.getFooter() : null;
    }
}
