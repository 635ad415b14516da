package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Interceptor of the method of an activity producer that hands an activity on: the activity the definition of the
 * binding points at is tagged with the correlation of the current transaction, as an exit call named by the
 * definition ({@link CustomActivityHelper#recordExitCallByName}). On entry, or on exit when the definition reads the
 * return value.
 */
public class ActivityProducerExitPointInterceptor extends AbstractInterceptor {

    private static final Logger LOGGER = Logger.getLogger(ActivityProducerExitPointInterceptor.class.getName());

    public String getName() {
        return getClass().getName();
    }

    public String getDescription() {
        return getClass().getName();
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params,
                                       int slot) {
        try {
            TransactionDefinition definition = CustomActivityHelper.findDataGathererForSlot(slot);
            if (definition != null && !definition.getCollectReturn()) {
                recordExitCall(definition, invokedObject, className, methodName, params, null, null);
            }
        } catch (Throwable t) {
            LOGGER.error(getName(), t);
        }
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] params, Throwable thrown, Object returnValue, int slot) {
        try {
            TransactionDefinition definition = CustomActivityHelper.findDataGathererForSlot(slot);
            if (definition != null && definition.getCollectReturn()) {
                recordExitCall(definition, invokedObject, className, methodName, params, thrown, returnValue);
            }
        } catch (Throwable t) {
            LOGGER.error(getName(), t);
        }
    }

    private void recordExitCall(TransactionDefinition definition, Object invokedObject, String className,
                                String methodName, Object[] params, Throwable thrown, Object returnValue)
            throws Exception {
        if (CustomActivityHelper.isInAgentThread()
                || !CustomActivityHelper.passesActivityFilters(definition.getActivityScope(), invokedObject, className,
                methodName, params, thrown, returnValue)) {
            return;
        }
        TransactionContext transactionContext = TransactionMonitorService4.getInstance().getCurrentTransactionContext();
        if (transactionContext == null) {
            return;
        }
        CustomActivityHelper.recordExitCallByName(definition.getSecondaryScope(), transactionContext, invokedObject,
                className, methodName, params, thrown, returnValue, definition, LOGGER);
    }
}
