/*
 * Specializes the JMS message-listener handling for completion listeners. Entry-point creation is
 * inherited, but tracking starts only when the transaction monitor has exit-call tracking enabled.
 * The entry point is named with this class's own queue or topic prefix and registered with the
 * snapshot service under the JMS_MESSAGE_LISTENER call type. Name, description, prefixes and
 * interceptor id are set once in the static initializer and returned unchanged by the getters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorLocator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;

public class JmsCompletionListenerInterceptor extends JmsMessageListenerInterceptor
{
    private static final int completionInterceptorId;
    private static final String completionName;
    private static final String completionDescription;
    public static final String completionTopicPrefix;
    public static final String completionQueuePrefix;

    static
    {
        completionDescription = decode("");
        completionName = decode("");
        completionQueuePrefix = decode("");
        completionTopicPrefix = decode("");
        // The id is the ordinal of the CompletionListenerInterceptor constant, so reordering that
        // registry enum changes the value returned by getInterceptorId.
        completionInterceptorId = FastInterceptorClassRegistry.Id.CompletionListenerInterceptor.ordinal();
    }

	@Override
	public String getName()
	{
		return completionName;
	}

	@Override
	public String getDescription()
	{
		return completionDescription;
	}

    @Override
    public Object onMethodBeginTracked(Object invoked, String methodClass, String methodName, Object[] params, int phase)
    {
        // When exit-call tracking is off, null is returned instead of running the parent's begin
        // logic.
        if (TransactionMonitorLocator.getMonitor().isExitCallTrackingEnabled())
        {
           return super.onMethodBeginTracked(invoked, methodClass, methodName, params, phase);
        }
        else
        {
           return null;
        }
    }

	@Override
	protected void attachEntryPoint(TransactionContext txContext, String methodClass, TransactionContext3 abstractInfo)
	{
		// Only a QUEUE destination type takes the queue prefix; any other type falls through to
		// the topic prefix. With flowFlag true, the queue name is built but not registered, and
		// the topic name is registered instead.
		JmsMessageInfo jmsMessageInfo = (JmsMessageInfo)abstractInfo;
		// getSession() supplies the object whose runtime class name becomes the registration key;
		// a null here would throw at getClass().
		Object message = jmsMessageInfo.getSession();
		String entryPoint;
		if (jmsMessageInfo.getHeaders().getDestinationType() == MessageDestinationType.QUEUE)
		{
			entryPoint = completionQueuePrefix + jmsMessageInfo.getHeaders().getDestinationName();
			if (!AgentFlags.flowFlag)
			{
				TransactionMonitor transactionMonitor = TransactionMonitorLocator.getMonitor();
				transactionMonitor.getSnapshotService().register(message.getClass().getName(), CallType.JMS_MESSAGE_LISTENER, entryPoint);
				return;
			}
		}

		entryPoint = completionTopicPrefix + jmsMessageInfo.getHeaders().getDestinationName();

		TransactionMonitor transactionMonitor = TransactionMonitorLocator.getMonitor();
		transactionMonitor.getSnapshotService().register(message.getClass().getName(), CallType.JMS_MESSAGE_LISTENER, entryPoint);
	}

	@Override
	public int getInterceptorId()
	{
		return completionInterceptorId;
	}

	// Decodes the class's XOR-encoded string constants
	private static String decode(String value)
	{
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// The key cycles with period 5. For example, index 7 gives 7 % 5 = 2 and so key 98,
			// and index 10 reuses the key of index 0.
			switch (i % 5)
			{
				case 0:
					key = 87;
					break;
				case 1:
					key = 107;
					break;
				case 2:
					key = 98;
					break;
				case 3:
					key = 44;
					break;
				default:
					key = 2;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal results from separate calls the same String instance.
		return new String(chars).intern();
	}
}
