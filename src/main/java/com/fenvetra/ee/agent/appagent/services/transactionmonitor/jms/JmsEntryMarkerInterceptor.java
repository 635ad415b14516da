/*
 * Brackets a JMS entry method so that only the call that set the registered flag ends the agent
 * transaction. Begin sets the flag on the monitor's current transaction context and returns
 * Boolean.TRUE as the marker only if the flag was clear. End acts only when that marker comes
 * back. It then clears the flag and, if the context has runtime state, asks the API's transaction
 * demarcator to end the continuing or originating transaction and remove the current thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.appdynamics.apm.appagent.api.AgentDelegate;
import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorLocator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JmsEntryMarkerInterceptor extends AbstractInterceptor
{
	private static final Logger logger;
	private static final String[] strings = {decode(prepare("")),
			decode(prepare("")),
			decode(prepare(""))};

	static
	{
		logger = Logger.getLogger(decode(prepare("")));
	}

    public Object onMethodBeginTracked(Object invoked, String methodClass, String methodName, Object[] params, int phase)
    {
        TransactionMonitor txMonitor = TransactionMonitorLocator.getMonitor();
        TransactionContext context = txMonitor.getTransactionContext();
        // A nested call finds the flag already set and returns null, so its end call returns early
        // without ending anything.
        if (!context.isRegistered()) {
            context.setRegistered(true);
            return Boolean.TRUE;
        }
        return null;
    }

    public void onMethodEndTracked(Object invoked, Object returnValue, String methodClass, String methodName, Object[] params, Throwable exception, Object marker, int phase)
    {
        int flowFlag = AgentFlags.flowFlag ? 1 : 0;
        // A null marker means this call did not set the flag, so clearing it is left to the call
        // that did.
        if (invoked == null || marker == null) {
            return;
        }
        TransactionMonitor txMonitor = TransactionMonitorLocator.getMonitor();
        TransactionContext context = txMonitor.getTransactionContext();
        // The flag is cleared before the demarcator check, so even the early return below leaves
        // the context ready for the next entry.
        context.setRegistered(false);
        if (context.getRuntimeState() != null) {
            ITransactionDemarcator atd = AgentDelegate.getTransactionDemarcator();
            // Without a demarcator, no transaction is ended; a debug message is logged and the
            // method returns.
            if (atd == null) {
                logger.debug(strings[1]);
                return;
            }
            // A chained runtime state ends the continuing transaction, and a non-chained one ends
            // the originating transaction. With flowFlag set, the chained path also ends the
            // originating transaction and then falls through to logState.
            if (context.getRuntimeState().isChained()) {
                atd.endContinuingTransactionAndRemoveCurrentThread();
                if (flowFlag != 0)
                {
                    atd.endOriginatingTransactionAndRemoveCurrentThread();
                }
            } else {
                atd.endOriginatingTransactionAndRemoveCurrentThread();
            }
            if (flowFlag == 0) {
                return;
            }
        }
        // No runtime state: log the monitor's state at debug level
        txMonitor.logState(logger, Level.DEBUG);
    }

    /**
     * Returning true makes onMethodEndTracked run for every call, including those whose marker is
     * null.
     */
    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }

	public int getInterceptorId()
	{
		return FastInterceptorClassRegistry.Id.JMSEntryMarkerInterceptor.ordinal();
	}

	public String getName()
	{
		return strings[0];
	}

	public String getDescription()
	{
		return strings[2];
	}

	// Decodes the class's XOR-encoded string constants
	private static char[] prepare(String value)
	{
		char[] chars = value.toCharArray();
		if (chars.length == 1)
		{
			chars[0] ^= 0x2f;
		}
		return chars;
	}

	private static String decode(char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// Example: index 5 gives 5 % 5 = 0, so key 89.
			switch (i % 5)
			{
				case 0:
					key = 89;
					break;
				case 1:
					key = 41;
					break;
				case 2:
					key = 73;
					break;
				case 3:
					key = 67;
					break;
				default:
					key = 47;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
