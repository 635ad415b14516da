/*
 * Intercepts remoting calls for transaction continuation under the id taken from
 * FastInterceptorClassRegistry. Each call name is recorded in the shared call registry before the
 * superclass handles the call. Name, description, message prefix and logger name are fixed once in
 * the static initializer through the two private helpers, so recordCall always finds messagePrefix
 * set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.AbstractRemotingInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class BinaryRemotingInterceptor extends AbstractRemotingInterceptor {
    /**
     * The id is the enum constant's ordinal, so reordering that enum changes the id this
     * interceptor reports.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.CQLRemotingTransactionContinuationInterceptor
            .ordinal();
    private static final String interceptorName = xorDecode(toXorChars(""));
    private static final String interceptorDescription = xorDecode(toXorChars(""));
    private static final Logger logger;
    private static final String messagePrefix;

    @Override
    protected boolean isCapturable()
    {
        return false;
    }

    public BinaryRemotingInterceptor()
    {
    }

    /**
     * Registers s as a MESSAGE call whose display text is messagePrefix followed by s, so for s
     * "q" it is the prefix plus "q". It then passes the same three arguments on to the superclass.
     */
    @Override
    protected void recordCall(TransactionContext transactioncontext, String s, TransactionContext3 callcontext)
    {
        boolean flag = RuntimeFlags.branchToggle;
        TransactionMonitorService4.getInstance().getCallRegistry().register(s, CallType.MESSAGE, (new StringBuilder()).append(messagePrefix).append(s).toString());
        super.recordCall(transactioncontext, s, callcontext);
        if (RuntimeFlags.toggleEnabled)
            RuntimeFlags.branchToggle = !flag;
    }

    public int getInterceptorId()
    {
        return interceptorId;
    }

    public String getName()
    {
        return interceptorName;
    }

    public String getDescription()
    {
        return interceptorDescription;
    }

    static 
    {
        messagePrefix = xorDecode(toXorChars(""));
        logger = Logger.getLogger(xorDecode(toXorChars("")));
    }

    private static char[] toXorChars(String s)
    {
        char ac[] = s.toCharArray();
        if (ac.length == 1)
            ac[0] ^= '\u0063';
        return ac;
    }

    // Decodes an obfuscated string constant by XOR with a repeating five-character key.
    private static String xorDecode(char ac[])
    {
        int j = ac.length;
        int i = 0;
        char ac1[];
        // Each index i uses the key character chosen by i % 5, so indexes 0, 5 and 10 share one
        // key character, and the input array is changed in place.
        for (ac1 = ac; j > i; ac1[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? '\u0063' : 'G' : '\t' : 'x' : '~', i++)
            j = j;

        // Interning makes equal results share one String instance.
        return (new String(ac)).intern();
    }

}
