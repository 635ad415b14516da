/*
 * Deprecated interceptor that treats each intercepted call as the entry of a new POJO business
 * transaction. onMethodBeginTracked first asks the TransactionMonitorService4 instance to begin
 * the transaction, then hands the call to BaseInterceptor and returns the state it gives back.
 * startsTransaction reports true, and the id, name and description identify the interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.BaseInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.util.org.apache.log4j.Logger;

@Deprecated
public class PlayFrameworkPojoInterceptor extends BaseInterceptor
{
    /**
     * Ordinal of PlayFrameworkEntryPointInterceptor in FastInterceptorClassRegistry.Id, so it
     * changes if that enum is reordered.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.PlayFrameworkEntryPointInterceptor.ordinal();
    private static final String name = decode(prepare(""));
    private static final String description = decode(prepare(""));
    private static final Logger logger = Logger.getLogger(decode(prepare("")));

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int interceptorId)
    {
        // Begins the transaction before the parent runs, with POJO as both entry point and
        // business transaction type and no match rule or name.
        TransactionMonitorService4.getInstance().beginTransaction(TransactionEntryPointType.POJO, BusinessTransactionType.POJO, (IMatchPointRule) null, (String) null);
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, interceptorId);
    }

    protected boolean startsTransaction()
    {
        return true;
    }

    public int getInterceptorId()
    {
        return interceptorId;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    private static char[] prepare(String paramString)
    {
        char[] arrayOfChar = paramString.toCharArray();
        // Only a one-character input is XORed with 0x7D; longer inputs come back as the fresh
        // array from toCharArray.
        if (arrayOfChar.length == 1)
            arrayOfChar[0] = (char)(arrayOfChar[0] ^ 0x7D);
        return arrayOfChar;
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(char[] paramArrayOfChar)
    {
        int i = paramArrayOfChar.length;
        char[] arrayOfChar = paramArrayOfChar;
        // Applies the five-character key 'Z', '5', 'q', 'o', '}' by position modulo 5, changing
        // the array in place before it is interned.
        for (int j = 0; j < i; j++)
            arrayOfChar[j] = (char)(arrayOfChar[j] ^ (j % 5 == 0 ? 'Z' : j % 5 == 1 ? '5' : j % 5 == 2 ? 'q' : j % 5 == 3 ? 'o' :  '}'));
        return new String(arrayOfChar).intern();
    }
}
