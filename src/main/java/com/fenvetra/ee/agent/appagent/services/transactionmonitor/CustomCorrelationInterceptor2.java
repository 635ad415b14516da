/*
 * Pulls a value out of an instrumented call and uses it as a correlation id, as the key that
 * begins and ends a transaction, or both. The begin callback looks up the call stack's
 * TransactionConfigHolder. When the gatherer type matches lookupStrings[6], it defers the work by
 * returning the lock marker. Otherwise it gathers from the receiver and parameters, may begin a
 * transaction, and returns a Byte flag. The end callback uses whatever begin returned to decide
 * whether to delegate to the base class, gather again with the return value, and end the
 * transaction. AgentFlags.interceptFlowFlag, read in both callbacks, decides whether
 * correlation-only values stop after being recorded or also drive the transaction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodDataExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.BaseInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CustomCorrelationInterceptor2 extends BaseInterceptor {

    /**
     * Both labels are built when the class loads by passing the literal through toXorChars and
     * then decode, so the stored text is the transformed form of the literal.
     */
    private static final String name = decode(toXorChars(""));
    private static final String description = decode(toXorChars(""));

    /**
     * Reuses the registry ordinal of the incoming custom-correlation entry, which getInterceptorId
     * reports.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.CustomCorrelationIncomingInterceptor.ordinal();

    /**
     * Passed, together with the current context, to setTimestampAndOrigin after the end callback
     * ends a transaction.
     */
    private static final long waitTimeoutMillis = 30000L;

    // Marker returned from the begin callback so that the end callback does the gathering
    private static final Object lock = new Object();

    /**
     * Entries are addressed by position. Index 6 is compared with the gatherer type in both
     * callbacks, so reordering the array changes behaviour and not just log text.
     */
    private static final String lookupStrings[] = {
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars(""))
    };

    private static final Logger LOG = Logger.getLogger(decode(toXorChars("")));

    public int getInterceptorId()
    {
        return interceptorId;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String executorClassDotMethodDesc, String executorClassDotMethodName, Object[] params, int callStackId)
    {
        // Calls on the agent's internal threads are ignored, and the null result also makes the
        // end callback return at once.
        if (InterceptionGuard.isInternalThread())
        {
            return null;
        }

        // Stays null unless a transaction is actually begun; a null result tells
        // onMethodEndTracked to do nothing.
        Byte wrapFlag = null;

        // Both callbacks resolve the holder from callStackId, so the configuration is tied to the
        // matched call stack rather than to the method.
        TransactionConfigHolder holder = CallStackMatchHolder.findCallStack(callStackId);
        MethodInvocationDataGathererConfig config = holder.getGathererConfig();
        // A gatherer of the lookupStrings[6] type needs the return value, which only exists at
        // method end. Returning the lock marker therefore makes onMethodEndTracked do the
        // gathering instead.
        if (config != null && config.getGathererType().equals(lookupStrings[6]))
        {
            return lock;
        }

        if (LOG.isDebugEnabled())
        {
            LOG.debug(lookupStrings[12] + MethodExecutionEnvironment.toString(invokedObject, executorClassDotMethodDesc, executorClassDotMethodName, params));
            LOG.debug(lookupStrings[10] + config);
        }

        if (config != null)
        {
            FieldAccessSpec fs = holder.getPojoConfig();
            String target = fs.getTargetType();
            // An empty target type is normalised to null before gatherObjectOfType sees it.
            if (StringUtils.isEmpty(target))
            {
                target = null;
            }
            String gatheredValue = null;

            // The return-value argument is null because nothing has been returned at method entry.
            Object result = MethodDataExtractor.gatherObjectOfType(invokedObject,
                    executorClassDotMethodDesc,
                    executorClassDotMethodName,
                    params,
                    null,
                    config,
                    target);

            if (LOG.isDebugEnabled())
            {
                LOG.debug(lookupStrings[2] + result);
            }

            if (result != null)
            {
                try
                {
                    // The POJO field spec reduces the gathered object to a string; a null or empty
                    // string skips all correlation and transaction work.
                    gatheredValue = InterceptionGuard.getValue(result, holder.getPojoConfig());

                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug(lookupStrings[3] + gatheredValue + "");
                    }
                    if (!StringUtils.isEmpty(gatheredValue))
                    {
                        // Correlation-only values are recorded on the correlation tracker. With
                        // interceptFlowFlag at zero, the callback returns null here, so no
                        // transaction begins and the end callback does nothing. Otherwise the same
                        // value also begins a transaction.
                        if (holder.getPojoConfig().isCorrelationOnly())
                        {
                            if (LOG.isDebugEnabled())
                            {
                                LOG.debug(lookupStrings[11]);
                            }
                            AgentContext.getInstance().getCorrelationTracker().setCorrelationId(gatheredValue);
                            if (AgentFlags.interceptFlowFlag == 0) {
                                return wrapFlag;
                            }
                        }
                        // The Byte flag is set only when beginTransaction succeeds, and it later
                        // routes onMethodEndTracked to the base-class end handling.
                        if (AgentContext.getTransactionMonitor().beginTransaction(gatheredValue))
                        {
                            wrapFlag = toByte((byte) 1);
                        }
                        if (LOG.isDebugEnabled())
                        {
                            LOG.debug(lookupStrings[13]);
                        }
                    }
                } catch (Throwable t)
                {
                    // Any failure while extracting the value or starting the transaction is logged
                    // with the call details and not rethrown to the instrumented code; wrapFlag
                    // keeps whatever it held at that point.
                    LOG.warn(lookupStrings[9] + MethodExecutionEnvironment.toString(invokedObject, executorClassDotMethodDesc, executorClassDotMethodName, params), t);
                }
            }
        }
        return wrapFlag;
    }

    @Override
    public void onMethodEndTracked(Object wrapFlag,
            Object tuple,
            String executorTypeName,
            String executorMethName,
            Object[] executorParams,
            Throwable throwable,
            Object returnValue,
            int callStackId)
    {
        // Read once, so both later checks in this call see the same value.
        int nd = AgentFlags.interceptFlowFlag;
        if (InterceptionGuard.isInternalThread())
        {
            return;
        }

        // Null means begin did nothing, for example on an internal thread, with no config, an
        // empty value, or correlation-only handling with the flag at zero.
        if (wrapFlag == null)
        {
            return;
        }
        else if (wrapFlag instanceof Byte)
        {
            // A Byte means begin started a transaction, so the base class finishes it. With the
            // flag at zero nothing else runs; otherwise control continues as it does for the lock
            // marker.
            super.onMethodEndTracked(wrapFlag, tuple, executorTypeName, executorMethName, executorParams, throwable, returnValue, callStackId);
            if (nd == 0) {
                return;
            }
        }
        try
        {
            TransactionConfigHolder holder = CallStackMatchHolder.findCallStack(callStackId);
            MethodInvocationDataGathererConfig config = holder.getGathererConfig();
            // Only the deferred gatherer type does work here, so a Byte flag for any other type
            // stops after the base-class call.
            if (!config.getGathererType().equals(lookupStrings[6])) {
                return;
            }
            if (LOG.isDebugEnabled())
            {
                LOG.debug(lookupStrings[8] + MethodExecutionEnvironment.toString(tuple, executorTypeName, executorMethName, executorParams));
                LOG.debug(lookupStrings[0] + config);
            }

            FieldAccessSpec fs = holder.getPojoConfig();
            String target = fs.getTargetType();
            if (StringUtils.isEmpty(target))
            {
                target = null;
            }
            String gatheredValue = null;

            // Unlike begin, this passes the return value, so the gatherer can read it.
            Object result = MethodDataExtractor.gatherObjectOfType(tuple,
                    executorTypeName,
                    executorMethName,
                    executorParams,
                    returnValue,
                    config,
                    target);

            if (LOG.isDebugEnabled())
            {
                LOG.debug(lookupStrings[2] + result);
                if (result != null)
                {
                    LOG.debug(result.getClass().getName());
                }
            }

            if (result != null)
            {
                gatheredValue = InterceptionGuard.getValue(result, holder.getPojoConfig());
                if (LOG.isDebugEnabled())
                {
                    LOG.debug(lookupStrings[3] + gatheredValue + "");
                }
                TransactionMonitor txMonitor = AgentContext.getTransactionMonitor();
                if (!StringUtils.isEmpty(gatheredValue))
                {
                    // Records the correlation id. When the transaction context has both runtime
                    // state and a session, it marks the state, copies the session's exit calls
                    // into its snapshot context, and starts monitoring at the default root node.
                    // With the flag at zero it stops here; otherwise it also ends the transaction
                    // below.
                    if (holder.getPojoConfig().isCorrelationOnly())
                    {
                        if (LOG.isDebugEnabled())
                        {
                            LOG.debug(lookupStrings[5]);
                        }
                        AgentContext.getInstance().getCorrelationTracker().setCorrelationId(gatheredValue);
                        TransactionContext transactionContext = txMonitor.getTransactionContext();
                        TransactionRecord session = transactionContext.getSession();
                        TransactionContext2 ctx2 = transactionContext.getRuntimeState();
                        if (ctx2 != null)
                        {
                            if (LOG.isDebugEnabled())
                            {
                                LOG.debug(lookupStrings[1] + ctx2.getIdentifier());
                            }
                            if (session != null)
                            {
                                ctx2.setMarked(true);
                                ctx2.getSnapshotContext().addExitCalls(session.getExitCallList());
                                AgentContext.getInstance().startMonitoring(ctx2, RootNodeKey.ROOT_DEFAULT);
                                if (nd != 0) {
                                    LOG.debug(lookupStrings[4]);
                                }
                            }
                            else
                            {
                                LOG.debug(lookupStrings[4]);
                            }
                            
                        }
                        if (nd == 0) {
                            return;
                        }
                    }
                    // Ends the current transaction, then stamps the session of the context fetched
                    // afterwards with waitTimeoutMillis and that context.
                    AgentContext.getInstance().endTransaction();
                    TransactionContext ctx = txMonitor.getTransactionContext();
                    ctx.getSession().setTimestampAndOrigin(waitTimeoutMillis, ctx);
                }
            }
        } catch (Throwable t)
        {
            // Any failure in the end-side gathering or transaction handling is logged with the
            // call details and not rethrown.
            LOG.warn(lookupStrings[7] + MethodExecutionEnvironment.toString(tuple, executorTypeName, executorMethName, executorParams), t);
        }
    }

    public String getName()
    {
        return name;
    }

    @Override
    public int getPriority()
    {
        return 10000;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * Converts the literal to a char array and XORs its single char with 0x78 only when its length
     * is exactly one; longer input reaches decode unchanged.
     */
    private static char[] toXorChars(String clearChars)
    {
        char[] encryptedChars = clearChars.toCharArray();
        if (encryptedChars.length == 1) {
            encryptedChars[0] = (char)(encryptedChars[0] ^ 0x78);
        }
        return encryptedChars;
    }

    /**
     * Transforms the array in place, XORing each char with one of five keys picked by index mod 5
     * (index 0 uses 0x33, index 6 uses 0x4b as 6 mod 5 is 1). It then interns the result so equal
     * labels share one instance.
     */
    private static String decode(char[] encryptedChars)
    {
        char[] decryptedChars = encryptedChars;

        for (int i = 0; i < decryptedChars.length; i++)
        {
            switch (i % 5)
            {
                case 0:
                    decryptedChars[i] = (char)(decryptedChars[i] ^ 0x33);
                    break;
                case 1:
                    decryptedChars[i] = (char)(decryptedChars[i] ^ 0x4b);
                    break;
                case 2:
                    decryptedChars[i] = (char)(decryptedChars[i] ^ 0x7);
                    break;
                case 3:
                    decryptedChars[i] = (char)(decryptedChars[i] ^ 0x2C);
                    break;
                default:
                    decryptedChars[i] = (char)(decryptedChars[i] ^ 0x78);
            }
        }
        return new String(decryptedChars).intern();
    }
}
