/*
 * Decides, on entry to an intercepted message handler method, whether the base interceptor should
 * begin a tracked transaction. onMethodBeginTracked extracts a name from the call arguments
 * through AppServerClassResolver and returns null whenever the shared AgentContext already holds a
 * current transaction. With a name, it delegates to the base class and packs the base result
 * together with the context's isEnabledFor answer using FlagEncoder; without a name, it delegates
 * only when tracing is enabled. The base class reaches the PojoEntryPointDetector through
 * getTransactionDiscovery and checks isEntryPointEnabled, and both are backed by the same context
 * passed to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.BaseInterceptor;
import com.fenvetra.ee.agent.util.FlagEncoder;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SpringIntegrationHandlerInterceptor extends BaseInterceptor
{
    /**
     * Index 0 prefixes the debug line that shows the extracted name, and index 1 is the text
     * logged with any Throwable caught during begin.
     */
    private final static String[] messages = new String[] {
        decode(toCharArray("")),
        decode(toCharArray("")),
        };
	private static final Logger logger = Logger.getLogger(decode(toCharArray("")));
	private final static int interceptorId;
    private final static String interceptorName;
    private final static String interceptorDescription;

    static {
        // The id is the enum constant's ordinal, so it follows that constant's position in
        // FastInterceptorClassRegistry.Id.
        interceptorId = FastInterceptorClassRegistry.Id.SpringIntegrationMessageHandlerEntryInterceptor.ordinal();
        interceptorName = decode(toCharArray(""));
        interceptorDescription = decode(toCharArray(""));
    }

	private final TransactionDiscovery dataStore;
	private final AgentContext transactionMonitor;

	public SpringIntegrationHandlerInterceptor()
	{
		// The no-argument form binds to the shared TransactionMonitorService4 instance.
		this(TransactionMonitorService4.getInstance());
	}

    public SpringIntegrationHandlerInterceptor(AgentContext tm)
	{
        // The detector and the monitor field are built from the same context, so discovery and the
        // current-transaction checks see the same state.
        dataStore = new PojoEntryPointDetector(tm);
        transactionMonitor = tm;
	}

	@Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int hookId)
	{
		try
		{
            // A null result here selects the tracing-only branch below rather than the name-based
            // one.
            String name = AppServerClassResolver.extractNameFromArgs(params);

			if(logger.isDebugEnabled())
			{
				logger.debug(messages[0] + name);
			}
			if(null != name)
			{
				if(transactionMonitor.getCurrentTransaction() != null)
				{
					// Already in a transaction.
					return null;
				}

                // The enabled flag is read before the base call and travels back packed with the
                // base result, rather than gating that call.
                boolean enabled = transactionMonitor.isEnabledFor(name);
                Object rc = super.onMethodBeginTracked(invokedObject, className, methodName, params, hookId);
				return FlagEncoder.encodeFlag(rc, enabled);
			}
			else
			{
				// Without a name, begin is attempted only while tracing is on; otherwise control
				// falls through to the final null.
				if (transactionMonitor.isTracingEnabled())
				{
	                if(transactionMonitor.getCurrentTransaction() != null)
	                {
	                    // Already in a transaction.
	                    return null;
	                }
	                return super.onMethodBeginTracked(invokedObject, className, methodName, params, hookId);
				}
			}
		}
		catch (Throwable t)
		{
			// Every Throwable is logged here and the method returns null, so a failure during
			// begin does not escape into the intercepted method.
			logger.error(messages[1], t);
		}
		return null;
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

    @Override
    protected TransactionDiscovery getTransactionDiscovery()
    {
        return dataStore;
    }

    @Override
	protected boolean isEntryPointEnabled()
	{
		return transactionMonitor.isTracingEnabled();
	}

	@Override
	public int getPriority()
	{
		// The priority is set one above the base value.
		return super.getPriority() + 1;
	}

    /**
     * Only a one-character input is changed here: its single character is XORed with 0x36 before
     * decode runs. Longer inputs pass through unchanged.
     */
    private static char[] toCharArray(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x36;
        }
        return chars;
    }

    /**
     * XORs each character in place with one of five keys chosen by index modulo 5, so index 7 uses
     * the key for case 2. The result is then interned.
     */
    private static String decode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = 21;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 54;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
