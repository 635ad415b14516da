/*
 * Runs an Akka message consumer call inside a transaction tracked by the shared producer/consumer
 * interceptor, but only when the thread has no active transaction yet. onMethodBeginTracked
 * returns null for a call that is already inside a transaction. onMethodEndTracked sees that null
 * and skips its own work, so begin and end stay paired. After the parent's end handling, the
 * monitor's thread state is cleared so the next message on the same thread starts fresh. When
 * debug logging is on, each step is bracketed by debug log lines.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionDebugLog;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ActivityProducerConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.util.org.apache.log4j.Logger;

public class AkkaConsumerTransactionInterceptor extends ActivityProducerConsumerInterceptor
{
    private static final String description = decode(prepare(""));
    private static final String name = decode(prepare(""));
    private static final String[] strings = { decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")) };
    private static final int interceptorId = FastInterceptorClassRegistry.Id.AkkaConsumerInterceptor.ordinal();
    /**
     * Fetched once per instance from TransactionMonitorService4 and shared by the begin and end
     * handlers.
     */
    private final TransactionMonitor transactionMonitor = TransactionMonitorService4.getMonitor();
    private static Logger log = Logger.getLogger(decode(prepare("")));

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int interceptorId)
    {
        // An active transaction means this consumer call is nested in work already tracked, so
        // nothing is started and no state is returned.
        if (this.transactionMonitor.getActiveTransaction() != null)
            return null;
        if (log.isDebugEnabled())
            TransactionDebugLog.debug(log, strings[3], this.transactionMonitor);
        Object state = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, interceptorId);
        if (log.isDebugEnabled())
            TransactionDebugLog.debug(log, strings[2], this.transactionMonitor);
        return state;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrown, Object returnValue, int interceptorId)
    {
        // A null state marks a call whose begin returned early, so there is nothing to end.
        if (state == null)
            return;
        if (log.isDebugEnabled())
            TransactionDebugLog.debug(log, strings[1], this.transactionMonitor);
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrown, returnValue, interceptorId);
        if (log.isDebugEnabled())
            TransactionDebugLog.debug(log, strings[0], this.transactionMonitor);
        // Runs only for calls that began their own tracking, and only after the parent's end
        // handling, so leftover thread state does not carry into the next call on this thread.
        this.transactionMonitor.getThreadState().clear();
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public int getInterceptorId()
    {
        return interceptorId;
    }

    @Override
    public String getName()
    {
        return name;
    }

    /**
     * For a one-character input, XORs that character with 0x7A; longer inputs pass through
     * unchanged. The result is always a new array from toCharArray, which decode then changes in
     * place.
     */
    private static char[] prepare(String paramString)
    {
        char[] arrayOfChar = paramString.toCharArray();
        if (arrayOfChar.length == 1)
            arrayOfChar[0] = (char)(arrayOfChar[0] ^ 0x7A);
        return arrayOfChar;
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(char[] paramArrayOfChar)
    {
        int i = paramArrayOfChar.length;
        char[] arrayOfChar = paramArrayOfChar;
        // The key repeats every five positions: index 0 uses 't', 1 'F', 2 'E', 3 'l', 4 'z', and
        // index 5 starts again at 't'. A single character is XORed with 0x7A in prepare and then
        // with 't' (0x74) here, a net XOR of 0x0E.
        for (int j = 0; j < i; j++)
            arrayOfChar[j] = (char)(arrayOfChar[j] ^ (j % 5 == 0 ? 't' : j % 5 == 1 ? 'F' : j % 5 == 2 ? 'E' : j % 5 == 3 ? 'l' :  'z'));
        // Interning makes equal results share one String instance.
        return new String(arrayOfChar).intern();
    }
}
