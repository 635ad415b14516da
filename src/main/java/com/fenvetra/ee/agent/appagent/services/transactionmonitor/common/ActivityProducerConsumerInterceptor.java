package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionUtils2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.BaseInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ActivityProducerConsumerInterceptor
extends BaseInterceptor {
    private static final Logger LOG;
    public static final String NAME;
    public static final String DESCRIPTION;
    private final ExitCallTracker cache;
    private static final String[] messageTable;

    public ActivityProducerConsumerInterceptor() {
        this.cache = TransactionMonitorService4.current().getExitCallTracker();
    }

    public int getInterceptorId() {
        return FastInterceptorClassRegistry.getActivityInterceptorId();
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String operationName, String operationDesc, Object[] params, int metricId) {
        int flowCounter = AgentFlags.flowCounter;
        if (CustomActivityHelper.isInAgentThread()) {
            return null;
        }
        boolean isDebug = LOG.isDebugEnabled();
        TransactionDefinition transactionDefinition = CustomActivityHelper.findDataGathererForSlot(metricId);
        if (!CustomActivityHelper.passesActivityFilters(transactionDefinition.getActivityScope(), invokedObject, operationName, operationDesc, params, null, null)) {
            if (isDebug) {
                LOG.debug(messageTable[2]);
            }
            return null;
        }
        Object correlationData = CustomActivityHelper.invokeAndResolve(transactionDefinition, invokedObject, operationName, operationDesc, params, null, null, LOG);
        if (LOG.isTraceEnabled()) {
            LOG.trace(messageTable[0] + correlationData);
        }
        if (null != correlationData) {
            String activityName = CustomActivityHelper.resolveActivityName(invokedObject, operationName, operationDesc, params, transactionDefinition.getNamingRules());
            if (isDebug) {
                LOG.debug(messageTable[4] + activityName);
            }
            Long backendId = this.cache.getCorrelationId(activityName);
            TransactionMonitor transactionMonitor = TransactionMonitorService4.current();
            if (null != backendId) {
                if (ReflectionUtil.getClassName(correlationData).equals(messageTable[3])) {
                    String incomingHeader = (String)correlationData;
                    if (!CustomActivityHelper.matchesMarker(incomingHeader, LOG)) {
                        String correlationHeader = CustomActivityHelper.buildCorrelationHeader(backendId, incomingHeader);
                        transactionMonitor.setCorrelationHeader(correlationHeader);
                        return this.continueTracking(invokedObject, operationName, operationDesc, params, metricId, isDebug, transactionDefinition);
                    }
                    if (flowCounter == 0) {
                        return null;
                    }
                }
                CorrelationContext correlationContext = (CorrelationContext)correlationData;
                if (!CustomActivityHelper.matchesMarkerContext(correlationContext, LOG)) {
                    CustomActivityHelper.appendComponentLink(backendId, correlationContext);
                    transactionMonitor.setCorrelationContext(correlationContext);
                    return this.continueTracking(invokedObject, operationName, operationDesc, params, metricId, isDebug, transactionDefinition);
                }
                if (flowCounter == 0) {
                    return null;
                }
            }
            CustomActivityHelper.endCallContext(messageTable[1] + activityName + messageTable[5], LOG);
        }
        return null;
    }

    private Byte continueTracking(Object invokedObject, String operationName, String operationDesc, Object[] params, int metricId, boolean isDebug, TransactionDefinition transactionDefinition) {
        boolean doMethodEndProcessing = CorrelationUtils.applyCorrelation(true, transactionDefinition, transactionDefinition.getParent(), AgentContext.getInstance());
        Byte state = (Byte)super.onMethodBeginTracked(invokedObject, operationName, operationDesc, params, metricId);
        if (isDebug) {
            TransactionContext2 transactionContext2 = TransactionMonitorService4.current().getTransactionContext();
            if (transactionContext2 != null && transactionContext2.isActive()) {
                LOG.debug(messageTable[6] + transactionContext2);
            }
        }
        if (doMethodEndProcessing) {
            byte stateBits = null != state ? state : (byte)0;
            state = toByte(stateBits |= 1);
        }
        return state;
    }

    @Override
    public void onMethodEndTracked(Object invokedObject, Object returnedValue, String operationName, String operationDesc, Object[] params, Throwable thrown, Object state, int metricId) {
        AgentContext agentContext = AgentContext.getInstance();
        if (LOG.isDebugEnabled()) {
            TransactionContext2 transactionContext2 = agentContext.getTransactionContext();
            if (transactionContext2 != null && transactionContext2.isActive()) {
                LOG.debug(messageTable[7] + transactionContext2);
            }
        }
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext transactionContext = agentContext.getCurrentTransaction();
        TransactionUtils2.logAsyncTransactionConfig(LOG, transactionContext == null ? null : transactionContext.getCorrelation(), transactionContext, agentContext.getTransactionRegistry());
        super.onMethodEndTracked(invokedObject, returnedValue, operationName, operationDesc, params, thrown, state, metricId);
    }

    @Override
    public int getPriority() {
        return 10000;
    }

    private static char[] prepareChars(String string) {
        char[] cArray = string.toCharArray();
        if (cArray.length == 1) {
            int n = 0;
            cArray[n] = (char)(cArray[n] ^ 0x5A);
        }
        return cArray;
    }

    private static String decode(char[] cArray) {
        int n = cArray.length;
        char[] cArray2 = cArray;
        for (int i = 0; i < n; ++i) {
            char c = cArray2[i];
            cArray2[i] = (char)(c ^ "\u0006su Z".charAt(i % 5));
        }
        return new String(cArray2).intern();
    }

    static {
        NAME = ActivityProducerConsumerInterceptor.decode(ActivityProducerConsumerInterceptor.prepareChars(""));
        DESCRIPTION = ActivityProducerConsumerInterceptor.decode(ActivityProducerConsumerInterceptor.prepareChars(""));
        messageTable = new String[]{ActivityProducerConsumerInterceptor.decode(ActivityProducerConsumerInterceptor.prepareChars("")), ActivityProducerConsumerInterceptor.decode(ActivityProducerConsumerInterceptor.prepareChars("")), ActivityProducerConsumerInterceptor.decode(ActivityProducerConsumerInterceptor.prepareChars("")), ActivityProducerConsumerInterceptor.decode(ActivityProducerConsumerInterceptor.prepareChars("")), ActivityProducerConsumerInterceptor.decode(ActivityProducerConsumerInterceptor.prepareChars("")), ActivityProducerConsumerInterceptor.decode(ActivityProducerConsumerInterceptor.prepareChars("")), ActivityProducerConsumerInterceptor.decode(ActivityProducerConsumerInterceptor.prepareChars("")), ActivityProducerConsumerInterceptor.decode(ActivityProducerConsumerInterceptor.prepareChars(""))};
        LOG = Logger.getLogger(ActivityProducerConsumerInterceptor.decode(ActivityProducerConsumerInterceptor.prepareChars("")));
    }
}
