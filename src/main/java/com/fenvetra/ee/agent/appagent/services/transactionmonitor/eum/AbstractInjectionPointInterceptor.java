/*
 * Base of four interceptors that mark where a page's header or footer is written; two constructor
 * flags pick which one. With onBegin set, marking happens as the method starts and no end callback
 * is requested. Otherwise marking happens at method end, and only after a normal return. Marking
 * asks the EUM delegate whether injection is due, and if so calls pause for the header or
 * markFlushed for the footer on the current request's EUM context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.appdynamics.apm.appagent.api.AgentDelegate;
import com.appdynamics.apm.appagent.api.IEndUserMonitoringDelegate;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;

/**
 * Marks the point of an injection rule: where the application's method writes the header or the footer of the
 * page, the current request records that the header or the footer is in, when injection is due there.
 */
abstract class AbstractInjectionPointInterceptor extends AbstractInterceptor {

    /**
     * Each new instance takes the next id from the registry, so no two interceptor objects share
     * an id.
     */
    private final int interceptorId = FastInterceptorClassRegistry.getNextId();
    private final boolean header;
    private final boolean onBegin;

    AbstractInjectionPointInterceptor(boolean header, boolean onBegin) {
        this.header = header;
        this.onBegin = onBegin;
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public String getDescription() {
        return (header ? "header" : "footer") + " injection point, on method " + (onBegin ? "begin" : "end");
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int interceptorId) {
        if (onBegin) {
            mark();
        }
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrown, Object returnValue, int interceptorId) {
        // A method that threw leaves the point unmarked.
        if (!onBegin && thrown == null) {
            mark();
        }
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return !onBegin;
    }

    private void mark() {
        IEndUserMonitoringDelegate delegate = AgentDelegate.getEndUserMonitoringDelegate();
        EUMContext context = TransactionMonitorService4.getInstance().getEumContext();
        if (header && delegate.doInjectHeader()) {
            context.pause();
        } else if (!header && delegate.doInjectFooter()) {
            context.markFlushed();
        }
    }
}
