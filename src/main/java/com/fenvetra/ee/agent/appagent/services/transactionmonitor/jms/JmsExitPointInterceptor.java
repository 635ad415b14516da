package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.appdynamics.apm.appagent.api.AgentDelegate;
import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DisabledTransactionAgentApi;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

public class JmsExitPointInterceptor extends AbstractExitCallInterceptor2 {
	private static Logger logger;
	private static final String description;
	private static final String name;
	private static final Set<String> classNames;
	private static final String[] strings;

	static {
		String[] localArrayOfString = new String[30];
		localArrayOfString[0] = decodeString(toXorChars(""));
		localArrayOfString[1] = decodeString(toXorChars(""));
		localArrayOfString[2] = decodeString(toXorChars(""));
		localArrayOfString[3] = decodeString(toXorChars(""));
		localArrayOfString[4] = decodeString(toXorChars(""));
		localArrayOfString[5] = decodeString(toXorChars(""));
		localArrayOfString[6] = decodeString(toXorChars(""));
		localArrayOfString[7] = decodeString(toXorChars(""));
		localArrayOfString[8] = decodeString(toXorChars(""));
		localArrayOfString[9] = decodeString(toXorChars(""));
		localArrayOfString[10] = decodeString(toXorChars(""));
		localArrayOfString[11] = decodeString(toXorChars(""));
		localArrayOfString[12] = decodeString(toXorChars(""));
		localArrayOfString[13] = decodeString(toXorChars(""));
		localArrayOfString[14] = decodeString(toXorChars(""));
		localArrayOfString[15] = decodeString(toXorChars(""));
		localArrayOfString[16] = decodeString(toXorChars(""));
		localArrayOfString[17] = decodeString(toXorChars(""));
		localArrayOfString[18] = decodeString(toXorChars(""));
		localArrayOfString[19] = decodeString(toXorChars(""));
		localArrayOfString[20] = decodeString(toXorChars(""));
		localArrayOfString[21] = decodeString(toXorChars(""));
		localArrayOfString[22] = decodeString(toXorChars(""));
		localArrayOfString[23] = decodeString(toXorChars(""));
		localArrayOfString[24] = decodeString(toXorChars(""));
		localArrayOfString[25] = decodeString(toXorChars(""));
		localArrayOfString[26] = decodeString(toXorChars(""));
		localArrayOfString[27] = decodeString(toXorChars(""));
		localArrayOfString[28] = decodeString(toXorChars(""));
		localArrayOfString[29] = decodeString(toXorChars(""));

		description = decodeString(toXorChars(""));
		name = decodeString(toXorChars(""));
		strings = localArrayOfString;
		logger = Logger.getLogger(decodeString(toXorChars("")));
		classNames = new HashSet<String>();
		classNames.add(decodeString(toXorChars("")));
		classNames.add(decodeString(toXorChars("")));
		classNames.add(decodeString(toXorChars("")));
	}

	@Override
	protected boolean isEnabledForTransaction()
	{
		return true;
	}

	@Override
	protected boolean isExitCallTracked()
	{
		return true;
	}

	@Override
	protected TransactionNode createExitCallData(MethodExecutionEnvironment paramMethodExecutionEnvironment)
	{
		return new JmsCallContext(this);
	}

	@Override
	public void onMethodBegin(MethodExecutionEnvironment paramMethodExecutionEnvironment)
	{
		boolean bool = !RuntimeFlags.controlFlag ? true : false;

		TransactionContext localTransactionContext = AgentContext.getInstance().getTransactionContext();

		if (localTransactionContext.getRuntimeState() != null)
		{
			ITransactionDemarcator localITransactionDemarcator = AgentDelegate.getTransactionDemarcator();

			if (localITransactionDemarcator == null)
			{
				logger.debug(strings[11]);
				return;
			}

			if ((localITransactionDemarcator instanceof DisabledTransactionAgentApi))
			{
				logger.debug(strings[10]);
				return;
			}

			if ((isMonitoredClass(paramMethodExecutionEnvironment.getClassName())) && (localTransactionContext.isRegistered()))
			{
				if (localTransactionContext.getRuntimeState().isChained())
				{
					localITransactionDemarcator.endContinuingTransactionAndRemoveCurrentThread();
					if (bool)
						return;
				}
				localITransactionDemarcator.endOriginatingTransactionAndRemoveCurrentThread();
				if (!bool)
					super.onMethodBegin(paramMethodExecutionEnvironment);
			}
			else
			{
				super.onMethodBegin(paramMethodExecutionEnvironment);
			}
			if (bool)
				return;
		}
		if ((localTransactionContext != null) && (localTransactionContext.getConfig() != null))
		{
			AgentContext.getInstance().setCorrelationContext(null);
		}
	}

	@Override
	public void onMethodEnd(MethodExecutionEnvironment paramMethodExecutionEnvironment)
	{
		boolean bool = !RuntimeFlags.controlFlag ? true : false;

		TransactionContext localTransactionContext = AgentContext.getInstance().getTransactionContext();

		if (localTransactionContext.getRuntimeState() != null)
		{
			super.onMethodEnd(paramMethodExecutionEnvironment);
			if (bool)
				return;
		}
		if (isMonitoredClass(paramMethodExecutionEnvironment.getClassName()))
		{
			Object localObject = paramMethodExecutionEnvironment.getReturnValue();

			if (localObject == null)
			{
				return;
			}

			ITransactionDemarcator localITransactionDemarcator = AgentDelegate.getTransactionDemarcator();

			if (localITransactionDemarcator == null)
			{
				logger.debug(strings[11]);
				return;
			}

			if ((localITransactionDemarcator instanceof DisabledTransactionAgentApi))
			{
				logger.debug(strings[10]);
				return;
			}
			String str = getCorrelationHeader(localObject);

			if (str != null)
			{
				localITransactionDemarcator.beginContinuingTransactionAndAddCurrentThread(str, null);

				if (localTransactionContext.isRegistered())
				{
					return;
				}

				localITransactionDemarcator.endContinuingTransactionAndRemoveCurrentThread();
				if (bool)
					return;
			}
			if (localTransactionContext.isRegistered())
			{
				localITransactionDemarcator.beginOriginatingTransactionAndAddCurrentThread(buildTransactionName(paramMethodExecutionEnvironment), null);
			}
		}
	}

	private boolean isMonitoredClass(String paramString)
	{
		return (classNames.contains(paramString)) || (JmsMonitoringConfigurator.getActiveValues().contains(paramString));
	}

	private String buildTransactionName(MethodExecutionEnvironment paramMethodExecutionEnvironment)
	{
		JmsMessageInfo localJmsMessageInfo = new JmsMessageInfo();

		localJmsMessageInfo.initFromSession(paramMethodExecutionEnvironment.getReturnValue(), paramMethodExecutionEnvironment.getInvokedObject(), paramMethodExecutionEnvironment.getMethodName(), logger);

		StringBuilder localStringBuilder = new StringBuilder();

		if (StringUtils.isNotEmpty(localJmsMessageInfo.getOperationName()))
		{
			localStringBuilder.append(localJmsMessageInfo.getOperationName());
			localStringBuilder.append(" ");
		}

		DestinationResult localMessageDestinationInfo = localJmsMessageInfo.getHeaders().getDestination();

		if ((localMessageDestinationInfo != null) && (StringUtils.isNotEmpty(localMessageDestinationInfo.getDestinationName())))
		{
			localStringBuilder.append(localMessageDestinationInfo.getDestinationName());
		}

		return localStringBuilder.toString();
	}

	private String getCorrelationHeader(Object paramObject)
	{
		try
		{
			String str = JmsReflectionHelper.getStringProperty(paramObject, strings[26]);

			if (logger.isDebugEnabled())
			{
				logger.debug(strings[27] + str + "");
			}
			return str;
		}
		catch (Exception localException) {
			logger.debug(strings[28], localException);
		}

		return null;
	}

	@Override
	protected ExitCall resolveExitCall(MethodExecutionEnvironment paramMethodExecutionEnvironment, TransactionSnapshotContext paramTransactionSnapshotContext)
	{
		Object localObject = paramMethodExecutionEnvironment.getInvokedObject();

		if (localObject.getClass().getName().equals(strings[8]))
		{
			try
			{
				localObject = ReflectionUtil.getFieldValue(localObject, strings[7]);
			}
			catch (ReflectionException2 localReflectionException2)
			{
				if (!localReflectionException2.isExpected())
				{
					logger.warn(strings[6], localReflectionException2);
				}
			}
		}

		JmsCallContext localJmsCallContext = (JmsCallContext)AgentContext.getInstance().getCurrentNode();

		localJmsCallContext.setProvider(JmsDestinationNames.resolveName(localObject.getClass().getName()));

		populateDestination(localObject, localJmsCallContext);

		return new JmsExitCall(paramMethodExecutionEnvironment, localJmsCallContext);
	}

	private void populateDestination(Object paramObject, JmsCallContext paramJmsCallContext)
	{
		boolean bool = !RuntimeFlags.controlFlag;
		try
		{
			if (isJmsMessageClass(paramObject))
			{
				populateQueueInfo(paramObject, paramJmsCallContext);

				if (bool)
					return;
			}
			MessageDestinationType localMessageDestinationType = MessageDestinationType.UNKNOWN;
			String str1 = strings[15];
			destinationLookup:
			{
				if (ReflectionUtil.isInstanceOf(strings[20], paramObject))
				{
					localMessageDestinationType = MessageDestinationType.QUEUE;
					str1 = (String)ReflectionUtil.invokeMethodChain(paramObject, new String[] { strings[17], strings[13] });

					if (bool)
						break destinationLookup;
				}
				if (ReflectionUtil.isInstanceOf(strings[12], paramObject))
				{
					localMessageDestinationType = MessageDestinationType.TOPIC;
					str1 = (String)ReflectionUtil.invokeMethodChain(paramObject, new String[] { strings[21], strings[14] });
				}
			}
			if (str1.equals(strings[15]))
			{
				String str2 = (String)ReflectionUtil.getFieldChainValue(paramObject, new String[] { strings[19], strings[24] });

				if (logger.isDebugEnabled())
				{
					logger.debug(strings[18] + str2 + " " + str1);
				}

				if (str2 != null)
				{
					localMessageDestinationType = str2.toLowerCase().contains(strings[25]) ? MessageDestinationType.TOPIC : MessageDestinationType.QUEUE;

					str1 = (String)ReflectionUtil.getFieldChainValue(paramObject, new String[] { strings[19], strings[16] });

					if (logger.isDebugEnabled())
					{
						logger.debug(strings[23] + str1);
					}

					if (StringUtils.isEmpty(str1))
					{
						str1 = strings[15];
					}
				}
			}
			paramJmsCallContext.setDestinationType(localMessageDestinationType);

			paramJmsCallContext.setDestinationName(str1);
		}
		catch (Exception localException) {
			logger.error(strings[22] + paramObject + "", localException);
		}
	}

	private boolean isJmsMessageClass(Object paramObject) {
		return strings[29].equals(paramObject.getClass().getName());
	}

	private void populateQueueInfo(Object paramObject, JmsCallContext paramJmsCallContext)
			throws ReflectionException2
			{
		Object localObject = ReflectionUtil.invokeMethodChain(paramObject, new String[] { strings[4], strings[2] });
		Boolean localBoolean = (Boolean)ReflectionUtil.invokeDeclaredMethod(localObject, strings[5]);

		MessageDestinationType localMessageDestinationType = MessageDestinationType.UNKNOWN;
		if (localBoolean.booleanValue())
		{
			localMessageDestinationType = MessageDestinationType.QUEUE;

			if (!RuntimeFlags.controlFlag)
			{
				String str1 = (String)ReflectionUtil.invokeMethod(localObject, strings[3]);

				paramJmsCallContext.setDestinationType(localMessageDestinationType);

				paramJmsCallContext.setDestinationName(str1);
				return;
			}

		}
		if (((Boolean)ReflectionUtil.invokeDeclaredMethod(localObject, strings[1]))
				.booleanValue())
		{
			localMessageDestinationType = MessageDestinationType.TOPIC;
		}

		String str2 = (String)ReflectionUtil.invokeMethod(localObject, strings[3]);

		paramJmsCallContext.setDestinationType(localMessageDestinationType);

		paramJmsCallContext.setDestinationName(str2);
			}

	@Override
	protected boolean isEntryPointEnabled()
	{
		return false;
	}

	@Override
	protected void onMethodEnter(MethodExecutionEnvironment paramMethodExecutionEnvironment, TransactionContext2 paramTransactionContext2) {
		throw new UnsupportedOperationException(strings[0]);
	}

	@Override
	protected void onExitCallEnd(MethodExecutionEnvironment paramMethodExecutionEnvironment, SnapshotExitCall paramSnapshotExitCall)
	{
		JmsCallContext localJmsCallContext = (JmsCallContext)AgentContext.getInstance().getCurrentNode();

		if (localJmsCallContext.getDetail() == null)
		{
			populateDestination(paramMethodExecutionEnvironment.getInvokedObject(), localJmsCallContext);
		}

		String str = localJmsCallContext.getDetail();

		if (logger.isDebugEnabled())
		{
			logger.debug(strings[9] + str + "");
		}
		paramSnapshotExitCall.setDetailString(str);
	}

	@Override
	protected TransactionExitPointType getExitPointType()
	{
		return TransactionExitPointType.JMS;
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

	private static char[] toXorChars(String paramString)
	{
		char[] arrayOfChar = paramString.toCharArray();

		if (arrayOfChar.length == 1) {
			arrayOfChar[0] ^= 0x72;
		}
		return arrayOfChar;
	}

	// Decodes an obfuscated string constant with a repeating five-value XOR key.
	private static String decodeString(char[] paramArrayOfChar) {
		int i = paramArrayOfChar.length;

		for (int k = 0; k < i; k++) {
			int j = 0;

			switch (k % 5) {
			case 0:
				j = 114;
				break;
			case 1:
				j = 114;
				break;
			case 2:
				j = 116;
				break;
			case 3:
				j = 32;
				break;
			default:
				j = 114;
			}

			paramArrayOfChar[k] = (char)(paramArrayOfChar[k] ^ j);
		}

		return new String(paramArrayOfChar).intern();
	}
}
