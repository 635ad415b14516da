/*
 * Supplies the shared behaviour of the POJO entry-point interceptors. An entry point is built by
 * the ExecutionContext found in the transaction context. Attaching one hands that context's
 * session record to PojoSnapshotReporter and does not store the entry. Interception happens only
 * when the current transaction context from TransactionMonitorService4 has an identifier or a
 * config. Concrete subclasses such as LocalPojoEntryPoint add their identity and may adjust the
 * priority of 9900 defined here.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class BaseInterceptor extends BaseTransactionInterceptor
{
    private static final Logger logger = Logger.getLogger(decode(""));

    @Override
    public TransactionContext3 getEntryPoint(TransactionContext ctx, Object classObject, String classname, String methodName, Object[] methodArguments, boolean overloadedFound, int match)
    {
        // The overloadedFound flag is not passed on, so overload detection has no effect on how
        // the entry point is built.
        return createEntryPoint(ctx, classObject, classname, methodName, methodArguments, match);
    }

    @Override
    protected TransactionContext3 createEntryPoint(TransactionContext ctx, Object classObject, String classname, String methodName, Object[] methodArguments, int match)
    {
        // The result of findContext is cast to ExecutionContext and used at once. If it returns
        // null, this line throws a NullPointerException, so an ExecutionContext must already be
        // present in ctx.
        return ((ExecutionContext) ctx.findContext(ExecutionContext.class)).createContext(classObject, classname, methodName, methodArguments);
    }

    @Override
    protected void attachEntryPoint(TransactionContext ctx, String methodSignature, TransactionContext3 pojoEntry)
    {
        // The methodSignature and pojoEntry arguments are not used; only the session record of ctx
        // is reported.
        TransactionRecord record = ctx.getSession();
        PojoSnapshotReporter.reportSnapshot(ctx, logger, record);
    }

    @Override
    protected boolean isEnabledForInvocation(Object classObject, String classname, String methodName, Object[] methodArguments)
    {
        // The context comes from the service singleton, not from the arguments, so none of the
        // parameters affect the decision.
        TransactionContext txCtx = TransactionMonitorService4.getInstance().getTransactionContext();
        // Returns false only when both the identifier and the config are null; either one alone
        // enables interception.
        return !(txCtx.getIdentifier() == null && txCtx.getConfig() == null);
    }

    @Override
    public TransactionEntryPointType getEntryPointType()
    {
        return TransactionEntryPointType.POJO;
    }

    @Override
    public int getPriority()
    {
        // LocalPojoEntryPoint derives its own priority from this value, giving 9899.
        return 9900;
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String value)
    {
        char[] chars = value.toCharArray();
        // The key repeats with period five over the character index, so index 5 uses the same key
        // as index 0.
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 95;
                    break;
                default:
                    key = 126;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
