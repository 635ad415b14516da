/*
 * Starts a transaction for an intercepted method only when ExitCallMatcher finds a rule for it.
 * The rule's property is read as a parameter index, and the argument at that index is turned into
 * a name through ExitCallNameCache. That name is set as the correlation header on
 * TransactionMonitorService4 before the base class starts the transaction. No rule, an
 * out-of-range index, a null argument or a missing name each return false, and any exception is
 * logged as a warning and also gives false.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.BaseInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CustomReceiverInterceptor extends BaseInterceptor {

    /**
     * Fixed ordinal of this interceptor in the fast registry's id enum, returned by
     * getInterceptorId.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.CustomReceiverInterceptor.ordinal();
    private static final Logger log = Logger.getLogger(xorDecode(toXorChars("")));

    public int getInterceptorId() {
        return interceptorId;
    }

    private static final String[] encodedStrings2 = new String[] { xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")) };

    private static final String name = xorDecode(toXorChars(""));
    private static final String description = xorDecode(toXorChars(""));

    @Override
    protected boolean tryStartTransaction(TransactionContext3 ctx2, int arraySize, boolean enabled) {
        boolean debug = log.isDebugEnabled();
        boolean trace = log.isTraceEnabled();

        MethodExecutionEnvironment env = ((ExecutionContext) ctx2).getEnvironment();
        if (trace) log.trace(encodedStrings2[1] + env);

        ExitCallRule rule = ExitCallMatcher.findRule(env);
        if (rule == null) return false;

        if (debug) log.debug(encodedStrings2[2] + rule);

        try {
            // A non-numeric property throws NumberFormatException, which the catch below turns
            // into a warning and a false result.
            int property = Integer.parseInt(rule.getProperty());

            // Example: property 2 on a method with two parameters gives 2 <= 2, so no transaction
            // starts, while index 1 is accepted. A negative index passes this check but throws on
            // the array access below, and the catch handles it.
            if (env.getParamValues().length <= property) {
                //invalid number of parameters
                return false;
            }

            Object receiver = env.getParamValues()[property];
            if (trace) log.trace(encodedStrings2[0] + receiver);

            if (receiver == null) return false;

            String name = ExitCallNameCache.getName(receiver);
            if (trace) log.trace(encodedStrings2[4] + name);

            if (name == null) return false;

            // The header is set before the base start runs.
            TransactionMonitorService4.getInstance().setCorrelationHeader(name);

            return super.tryStartTransaction(ctx2, arraySize, enabled);
        } catch (Throwable t) {
            log.warn(encodedStrings2[3], t);
        }

        return false;
    }


    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Only a one-character input is changed here, by XOR with 50, before xorDecode.
     */
    private static char[] toXorChars(String xorString) {
        char[] chars = xorString.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 50;
        }
        return chars;
    }
    /**
     * Decodes in place with its own five-key cycle and interns the result.
     */
    private static String xorDecode(char[] base) {
        for (int index = 0, length = base.length; length > index; index++) {
            char xorKey;
            switch (index % 5) {
                case 0:
                    xorKey = 101;
                    break;
                case 1:
                    xorKey = 31;
                    break;
                case 2:
                    xorKey = 29;
                    break;
                case 3:
                    xorKey = 61;
                    break;
                default:
                    xorKey = 50;
                    break;
            }
            base[index] = (char) (base[index] ^ xorKey);
        }
        return new String(base).intern();
    }
}
