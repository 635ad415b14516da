/*
 * Records web service calls as exit calls of type WEB_SERVICE. It never acts as an entry point,
 * while exit calls are tracked and enabled for every transaction. resolveExitCall wraps each
 * invocation in a new WebServiceExitCall. When the call ends, onExitCallEnd reads a Class-valued
 * field from the invoked object and a String from the first argument, both by reflection, and
 * writes the class's simple name followed by that string into the exit call's detail string.
 * Reflection failures are logged unless the exception reports itself as suppressed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServiceExitPoint extends AbstractExitCallInterceptor2
{
    /**
     * Not final, and assigned last in the static block, after the names and messages.
     */
    private static Logger logger;
    private static final String name;
    private static final String description;
    private final static String[] messages;

    static {
        name = decode(toCharArray(""));
        description = decode(toCharArray(""));
        messages = new String[] {
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            };
        logger = Logger.getLogger(decode(toCharArray("")));
    }

    @Override
    protected boolean isEntryPointEnabled()
    {
        return false;
    }

    @Override
    protected boolean isExitCallTracked()
    {
        return true;
    }

	@Override
	protected boolean isEnabledForTransaction()
	{
		return true;
	}

    @Override
    protected void onMethodEnter(MethodExecutionEnvironment methodExecutionEnvironment, TransactionContext2 transactionContext)
    {
        // Entry handling is not implemented here; isEntryPointEnabled returns false for this
        // interceptor.
        throw new UnsupportedOperationException();
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.WEB_SERVICE;
    }

    @Override
    protected void onExitCallEnd(MethodExecutionEnvironment methodExecutionEnvironment, SnapshotExitCall exitCall)
    {
    	// The intercepted method must have at least one argument. The read sits outside the try,
    	// so only ReflectionException2 from the lookups below is caught.
    	Object param = methodExecutionEnvironment.getParamValues()[0];
    	try {
            // With no invoked object to read from, the detail string is left unset.
            if (methodExecutionEnvironment.getInvokedObject() == null)
                return;
            Class pf = (Class) ReflectionUtil.getValue((Object) methodExecutionEnvironment.getInvokedObject(), messages[1]);
            String url = (String) ReflectionUtil.getValue(param, messages[3]);
            // When the field holds null, the fallback text at index 2 replaces the class name.
            exitCall.setDetailString((pf != null ? pf.getSimpleName() : messages[2]) + "" + url);
        } catch (ReflectionException2 e) {
            // Suppressed reflection failures are dropped silently; the others are logged together
            // with the execution environment.
            if (!e.isSuppressed())
                logger.error(messages[0] + methodExecutionEnvironment, e);
        }
    }

    @Override
    protected ExitCall resolveExitCall(MethodExecutionEnvironment methodExecutionEnvironment, TransactionSnapshotContext txnInfo)
    {
        return new WebServiceExitCall(methodExecutionEnvironment);
    }

    @Override
    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * Only a one-character input is changed: its single character is XORed with 0x76 before decode
     * runs.
     */
    private static char[] toCharArray(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x76;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by index modulo 5, then returns the interned
     * string.
     */
    private static String decode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
