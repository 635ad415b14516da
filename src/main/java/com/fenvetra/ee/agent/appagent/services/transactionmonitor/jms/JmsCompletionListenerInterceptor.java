package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorLocator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointInfo;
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
        if (TransactionMonitorLocator.getMonitor().isAsyncTrackingEnabled())
        {
           return super.onMethodBeginTracked(invoked, methodClass, methodName, params, phase);
        }
        else
        {
           return null;
        }
    }

	@Override
	protected void attachEntryPoint(TransactionContext txContext, String methodClass, EntryPointInfo abstractInfo)
	{
		JmsMessageInfo jmsMessageInfo = (JmsMessageInfo)abstractInfo;
		Object message = jmsMessageInfo.getInvokedObject();
		String entryPoint;
		if (jmsMessageInfo.getDestination().getDestinationType() == MessageDestinationType.QUEUE)
		{
			entryPoint = completionQueuePrefix + jmsMessageInfo.getDestination().getDestinationName();
			if (!AgentFlags.flowFlag)
			{
				TransactionMonitor transactionMonitor = TransactionMonitorLocator.getMonitor();
				transactionMonitor.getEntryPointManager().registerEntryPoint(message.getClass().getName(), CallType.JMS_MESSAGE_LISTENER, entryPoint);
				return;
			}
		}

		entryPoint = completionTopicPrefix + jmsMessageInfo.getDestination().getDestinationName();

		TransactionMonitor transactionMonitor = TransactionMonitorLocator.getMonitor();
		transactionMonitor.getEntryPointManager().registerEntryPoint(message.getClass().getName(), CallType.JMS_MESSAGE_LISTENER, entryPoint);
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
		return new String(chars).intern();
	}
}
