/*
 * Records a break for a call context id once: reportBreak checks the tracker, then checks again
 * under the tracker's lock before tripping it, setting the error flag and publishing a diagnostic
 * event with the class, method and originating class. The tracker belongs to this object and is
 * exposed through a getter. reset clears it, and a hot disable of the transaction monitor is
 * passed on to it.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BreakTracker;
import com.fenvetra.ee.agent.appagent.services.bciengine.CallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorSubsystem;

public class BreakDiagnostics extends AbstractAgentAccessor implements ErrorSubsystem {

    /**
     * Serves as both the disabled-id check and the lock for reportBreak.
     */
    private BreakTracker breakTracker = new BreakTracker();

    private EventPublisher diagnostics = new EventPublisher();

    public BreakTracker getBreakTracker() {
        return breakTracker;
    }

    public void reportBreak(String clazzName, String methodName, int bciEngineId) {
        // The unlocked check skips the lock once the id is disabled. The second check under the
        // lock lets only one of several racing threads trip the breaker and publish.
        if (!breakTracker.isDisabled(bciEngineId)) {
            synchronized (breakTracker) {
                if (!breakTracker.isDisabled(bciEngineId)) {
                    String originatingClassName = null;
                    // When no call context is registered for the id, originatingClassName stays
                    // null and the event is still published with that null.
                    CallContext callContext = getBciEngine(bciEngineId);
                    if (callContext != null) {
                        originatingClassName = callContext.getDescriptor().getClassName();
                    }
                    breakTracker.throwBreaker(bciEngineId);
                    ErrorFlags.setFlag(bciEngineId);
                    diagnostics.publish(clazzName, methodName, originatingClassName);
                }
            }
        }
    }

    /**
     * Replaces the publisher, so a subclass in this package can change how events are sent.
     */
    protected void setDiagnostics(EventPublisher diagnostics) {
        this.diagnostics = diagnostics;
    }

    @Override
    protected CallContext getBciEngine(int bciEngineId) {
        // Resolves the id through the registry of the agent-wide instrumentation context.
        return AgentContext.getInstance().getInstrumentationContext().getRegistry().getCallContext(bciEngineId);
    }

    public void reset() {
        breakTracker.reset();
    }

    public void start() {

    }

    /************************************************************
     *  ErrorSubsystem specific methods
     */

    @Override
    public void onTransactionMonitorHotDisable() {
        if(breakTracker!=null){
            breakTracker.onTransactionMonitorHotDisable();
        }
    }

    @Override
    public void onTransactionMonitorHotEnable() {

    }

}
