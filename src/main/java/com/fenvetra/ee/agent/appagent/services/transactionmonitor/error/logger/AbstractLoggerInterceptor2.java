/*
 * Turns an intercepted logger call into an error record attached to the current transaction
 * snapshot. createExitCall forwards to createExitCallDetailed with no explicit name. That method
 * checks the global switch and the current run context, then asks the subclass for a name and a
 * detail and builds the error record. It registers the record with the flush timer, feeds it to
 * the transaction's default endpoint and, unless the name is excluded, stores it as the snapshot's
 * info. A null from either subclass hook ends the path before any record is made.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorEventFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorFlushTimer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorInterceptorConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointMetrics;

/**
 * Base class for logger interceptors that report an error for an intercepted call.
 * Subclasses resolve the name and the detail of the error.
 */
public abstract class AbstractLoggerInterceptor2 extends AbstractInterceptor
{
    /**
     * Texts for the debug message in createExitCallDetailed, filled once by the static block
     * below.
     */
    private static final String[] strings;
    static {
        String[] string = new String[4];
        // decodeChars overwrites the array it is given, so each call gets its own fresh array from
        // toCharArray.
        string[0] = decodeChars("".toCharArray());
        string[1] = decodeChars("".toCharArray());
        string[2] = decodeChars("".toCharArray());
        string[3] = decodeChars("".toCharArray());
        strings = string;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final ErrorInfo createExitCall(TransactionContext transactionContext, String entryPointType,
                                             Object target, String methodName, String paramSig, Object[] params, int index)
    {
        // Passes null as the explicit name, so on this path the subclass's resolveName always
        // decides the name.
        return createExitCallDetailed(transactionContext, null, entryPointType, target, methodName, paramSig, params, index);
    }

    /**
     * Creates the error for an intercepted call.
     * @param explicitName - If not null, use this otherwise resolveName will be called.
     * @return the snapshot's error info, or null if no error is reported
     */
    protected ErrorInfo createExitCallDetailed(TransactionContext transactionContext, String explicitName,
                                               String entryPointType, Object target, String methodName, String paramSig, Object[] params, int index)
    {
        // When this global switch is set, no error is created and nothing is registered or
        // counted.
        if (ErrorInterceptorConfig.disabled)
        {
            return null;
        }
        // Errors are tied to the run context of the current call; with none there is nothing to
        // attach the error to.
        TransactionContext2 runContext =
                TransactionMonitorService4.getInstance().getCurrentRunContext();
        if (runContext == null)
        {
            return null;
        }
        TransactionSnapshotContext snapshotContext = runContext;
        if (snapshotContext == null)
        {
            return null;
        }
        // An explicit name skips resolveName entirely, which lets subclasses whose resolveName
        // cannot be used still report errors.
        String name = explicitName==null?resolveName(target, paramSig, params, index):explicitName;
        if (name == null)
        {
            return null;
        }
        // The detail is asked for only once a name exists; a null here also ends the call with no
        // side effects.
        String detail = resolveDetail(target, methodName, paramSig, params, index);
        if (detail == null)
        {
            return null;
        }
        // The guard means the concatenation is built only when debug output is on; a null
        // transaction context is shown as a fixed text instead of its runtime state.
        if (logger.isDebugEnabled())
        {
            logger.debug(strings[3]+name+ strings[0] + detail + strings[2] + (transactionContext != null ? transactionContext.getRuntimeState()
                .toString() : strings[1]));
        }
        // The snapshot's current depth is stored with the error.
        int depth = snapshotContext.getDepth();
        ErrorInfo errorInfo = new com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorInfo(entryPointType, name, detail, depth);
        // Registration by id and the endpoint event below run for every created record, whether or
        // not its name is excluded.
        ErrorFlushTimer.register(errorInfo.getErrorId());
        ServiceEndpointMetrics serviceEndpointMetrics = transactionContext != null ? transactionContext
                .getDefaultEndpoint() : null;
        if (serviceEndpointMetrics != null)
        {
            serviceEndpointMetrics.handleEvent(errorInfo);
        }

        // Exclusion only keeps the record off the snapshot and makes the caller see null; it has
        // already been registered and counted above.
        if (ErrorEventFactory.isExcluded(name))
        {
            return null;
        }
        // Only non-excluded errors become the snapshot's info and are returned.
        snapshotContext.setSnapshotInfo(errorInfo);
        return errorInfo;
    }

    /**
     * Override this to resolve the name of the error; null means no error is reported.
     */
    protected abstract String resolveName(Object target, String methodName, Object[] params, int index);

    /**
     * Override this to resolve the detail of the error; null means no error is reported.
     */
    protected abstract String resolveDetail(Object target, String entryPoint, String methodName, Object[] params, int index);

    /**
     * Hook for reading a message from the target object; subclasses either delegate to
     * extractMessage or reject the call.
     */
    protected abstract String extractMessageFromObject(Object target, Object[] params);

    /** The message of a logged object: a throwable's message, else the object's text; null for null. */
    protected String extractMessage(Object logged)
    {
        // A Throwable gives its own message, which may itself be null; any other non-null object
        // gives its toString.
        if (logged instanceof Throwable)
        {
            return ((Throwable) logged).getMessage();
        }
        return logged == null ? null : logged.toString();
    }

    /**
     * Builds a constant from its stored chars: each char is XORed with one of five keys picked by
     * its position modulo 5, e.g. position 7 gives 7 % 5 = 2 and key 43. The passed array is
     * overwritten, and the result is interned so equal texts share one instance.
     */
    private static String decodeChars(final char[] chars)
    {
        final int length=chars.length;
        char[] buf = chars;
        for (int i=0,n=length;i<n;i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 53;
                    break;
            }
            buf[i] ^= (char) key;
        }
        return new String(buf).intern();
    }
}
