/*
 * Traces JMS calls as exit calls and links message consumption to transactions. When no runtime
 * state is present, onMethodEnd on a monitored class inspects the returned message. A correlation
 * property starts a continuing transaction; otherwise a registered context starts an originating
 * one named after the operation and the destination. Once runtime state is present, a later
 * onMethodBegin on a monitored class ends that transaction. In the other cases the base class
 * tracks the exit call, and resolveExitCall and onExitCallEnd fill a JmsCallContext with the
 * provider, the destination type and the destination name.
 */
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
	/**
	 * Built-in monitored class names; isMonitoredClass also accepts the values
	 * JmsMonitoringConfigurator currently reports.
	 */
	private static final Set<String> classNames;
	/**
	 * Log texts, member names and class names, read by fixed index.
	 */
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
		// A HashSet, so membership means an exact string match on the class name.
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
	protected TransactionNode createExitCallData(MethodExecutionEnvironment env)
	{
		// The casts of getCurrentNode in resolveExitCall and onExitCallEnd rely on the current
		// node being of this type.
		return new JmsCallContext(this);
	}

	@Override
	public void onMethodBegin(MethodExecutionEnvironment env)
	{
		// normalFlow is true unless RuntimeFlags.controlFlag is set; when it is false, the early
		// returns below are skipped and control falls through to later branches.
		boolean normalFlow = !RuntimeFlags.controlFlag ? true : false;

		TransactionContext transactionContext = AgentContext.getInstance().getTransactionContext();

		if (transactionContext.getRuntimeState() != null)
		{
			ITransactionDemarcator demarcator = AgentDelegate.getTransactionDemarcator();

			// Without a usable demarcator no transaction is ended, and the correlation context is
			// left as it is.
			if (demarcator == null)
			{
				logger.debug(strings[11]);
				return;
			}

			if ((demarcator instanceof DisabledTransactionAgentApi))
			{
				logger.debug(strings[10]);
				return;
			}

			// In normal flow: chained state ends the continuing transaction and returns; unchained
			// state ends the originating one without calling the base class; an unmonitored class
			// or an unregistered context goes only to the base class.
			if ((isMonitoredClass(env.getClassName())) && (transactionContext.isRegistered()))
			{
				if (transactionContext.getRuntimeState().isChained())
				{
					demarcator.endContinuingTransactionAndRemoveCurrentThread();
					if (normalFlow)
						return;
				}
				demarcator.endOriginatingTransactionAndRemoveCurrentThread();
				if (!normalFlow)
					super.onMethodBegin(env);
			}
			else
			{
				super.onMethodBegin(env);
			}
			if (normalFlow)
				return;
		}
		// In normal flow this is reached only when there is no runtime state; it clears the
		// correlation context when a configuration is loaded.
		if ((transactionContext != null) && (transactionContext.getConfig() != null))
		{
			AgentContext.getInstance().setCorrelationContext(null);
		}
	}

	@Override
	public void onMethodEnd(MethodExecutionEnvironment env)
	{
		boolean normalFlow = !RuntimeFlags.controlFlag ? true : false;

		TransactionContext transactionContext = AgentContext.getInstance().getTransactionContext();

		// With runtime state the base class handles the exit call and, in normal flow, no
		// transaction is started here.
		if (transactionContext.getRuntimeState() != null)
		{
			super.onMethodEnd(env);
			if (normalFlow)
				return;
		}
		if (isMonitoredClass(env.getClassName()))
		{
			Object message = env.getReturnValue();

			// When no message is returned, no transaction is started.
			if (message == null)
			{
				return;
			}

			ITransactionDemarcator demarcator = AgentDelegate.getTransactionDemarcator();

			if (demarcator == null)
			{
				logger.debug(strings[11]);
				return;
			}

			if ((demarcator instanceof DisabledTransactionAgentApi))
			{
				logger.debug(strings[10]);
				return;
			}
			String correlationHeader = getCorrelationHeader(message);

			// A header continues the sender's transaction. An unregistered context ends it again
			// at once and, in normal flow, returns without starting an originating one.
			if (correlationHeader != null)
			{
				demarcator.beginContinuingTransactionAndAddCurrentThread(correlationHeader, null);

				if (transactionContext.isRegistered())
				{
					return;
				}

				demarcator.endContinuingTransactionAndRemoveCurrentThread();
				if (normalFlow)
					return;
			}
			// Without a header, a registered context starts an originating transaction named by
			// buildTransactionName.
			if (transactionContext.isRegistered())
			{
				demarcator.beginOriginatingTransactionAndAddCurrentThread(buildTransactionName(env), null);
			}
		}
	}

	private boolean isMonitoredClass(String className)
	{
		// Matches exact class names only, so a subclass is covered only if its own name is listed.
		return (classNames.contains(className)) || (JmsMonitoringConfigurator.getActiveValues().contains(className));
	}

	/**
	 * Example: operation "receive" and destination "orders" give "receive orders"; an empty
	 * operation gives "orders"; with neither, the name is empty. An operation with no destination
	 * keeps a trailing space.
	 */
	private String buildTransactionName(MethodExecutionEnvironment env)
	{
		JmsMessageInfo messageInfo = new JmsMessageInfo();

		messageInfo.initFromSession(env.getReturnValue(), env.getInvokedObject(), env.getMethodName(), logger);

		StringBuilder builder = new StringBuilder();

		if (StringUtils.isNotEmpty(messageInfo.getOperationName()))
		{
			builder.append(messageInfo.getOperationName());
			builder.append(" ");
		}

		DestinationResult destination = messageInfo.getHeaders().getDestination();

		if ((destination != null) && (StringUtils.isNotEmpty(destination.getDestinationName())))
		{
			builder.append(destination.getDestinationName());
		}

		return builder.toString();
	}

	/**
	 * Any exception while reading the property is logged at debug and yields null, which
	 * onMethodEnd treats as no header.
	 */
	private String getCorrelationHeader(Object message)
	{
		try
		{
			String correlationHeader = JmsReflectionHelper.getStringProperty(message, strings[26]);

			if (logger.isDebugEnabled())
			{
				logger.debug(strings[27] + correlationHeader + "");
			}
			return correlationHeader;
		}
		catch (Exception e) {
			logger.debug(strings[28], e);
		}

		return null;
	}

	@Override
	protected ExitCall resolveExitCall(MethodExecutionEnvironment env, TransactionSnapshotContext snapshotContext)
	{
		Object target = env.getInvokedObject();

		// For one wrapper class the inner object is read from field strings[7]; if that read
		// fails, the wrapper itself is used for the provider and the destination.
		if (target.getClass().getName().equals(strings[8]))
		{
			try
			{
				target = ReflectionUtil.getFieldValue(target, strings[7]);
			}
			catch (ReflectionException2 e)
			{
				if (!e.isExpected())
				{
					logger.warn(strings[6], e);
				}
			}
		}

		JmsCallContext callContext = (JmsCallContext)AgentContext.getInstance().getCurrentNode();

		// The provider is chosen from the class name of the target, after any unwrapping above.
		callContext.setProvider(JmsDestinationNames.resolveName(target.getClass().getName()));

		populateDestination(target, callContext);

		return new JmsExitCall(env, callContext);
	}

	/**
	 * Sets the destination type and name on callContext. Any exception is logged at error and
	 * leaves the context with its earlier values, because the setters run last.
	 */
	private void populateDestination(Object target, JmsCallContext callContext)
	{
		boolean normalFlow = !RuntimeFlags.controlFlag;
		try
		{
			// For the class named by strings[29], populateQueueInfo sets both fields, and in
			// normal flow the generic lookup below is skipped.
			if (isJmsMessageClass(target))
			{
				populateQueueInfo(target, callContext);

				if (normalFlow)
					return;
			}
			MessageDestinationType destinationType = MessageDestinationType.UNKNOWN;
			// strings[15] acts as a "not found" marker; the field-based fallback below runs only
			// while the name still equals it.
			String destinationName = strings[15];
			destinationLookup:
			{
				// Queue is checked before topic. In normal flow a queue match skips the topic
				// check; otherwise a target matching both types ends up as TOPIC.
				if (ReflectionUtil.isInstanceOf(strings[20], target))
				{
					destinationType = MessageDestinationType.QUEUE;
					destinationName = (String)ReflectionUtil.invokeMethodChain(target, new String[] { strings[17], strings[13] });

					if (normalFlow)
						break destinationLookup;
				}
				if (ReflectionUtil.isInstanceOf(strings[12], target))
				{
					destinationType = MessageDestinationType.TOPIC;
					destinationName = (String)ReflectionUtil.invokeMethodChain(target, new String[] { strings[21], strings[14] });
				}
			}
			// Fallback: a non-null kind whose lower-cased text contains strings[25] gives TOPIC,
			// and any other non-null kind gives QUEUE. A null kind leaves the type and the marker
			// name unchanged.
			if (destinationName.equals(strings[15]))
			{
				String destinationKind = (String)ReflectionUtil.getFieldChainValue(target, new String[] { strings[19], strings[24] });

				if (logger.isDebugEnabled())
				{
					logger.debug(strings[18] + destinationKind + " " + destinationName);
				}

				if (destinationKind != null)
				{
					destinationType = destinationKind.toLowerCase().contains(strings[25]) ? MessageDestinationType.TOPIC : MessageDestinationType.QUEUE;

					destinationName = (String)ReflectionUtil.getFieldChainValue(target, new String[] { strings[19], strings[16] });

					if (logger.isDebugEnabled())
					{
						logger.debug(strings[23] + destinationName);
					}

					// On this path an empty name is stored as the marker rather than as an empty
					// string.
					if (StringUtils.isEmpty(destinationName))
					{
						destinationName = strings[15];
					}
				}
			}
			callContext.setDestinationType(destinationType);

			callContext.setDestinationName(destinationName);
		}
		catch (Exception e) {
			logger.error(strings[22] + target + "", e);
		}
	}

	private boolean isJmsMessageClass(Object target) {
		return strings[29].equals(target.getClass().getName());
	}

	/**
	 * Calls two yes/no methods on the destination: strings[5] true gives QUEUE, otherwise
	 * strings[1] true gives TOPIC, else UNKNOWN. Reflection failures propagate to
	 * populateDestination, which logs them.
	 */
	private void populateQueueInfo(Object target, JmsCallContext callContext)
			throws ReflectionException2
			{
		Object destination = ReflectionUtil.invokeMethodChain(target, new String[] { strings[4], strings[2] });
		Boolean isQueue = (Boolean)ReflectionUtil.invokeDeclaredMethod(destination, strings[5]);

		MessageDestinationType destinationType = MessageDestinationType.UNKNOWN;
		if (isQueue.booleanValue())
		{
			destinationType = MessageDestinationType.QUEUE;

			// In normal flow the queue case stores its result here and skips the topic check.
			if (!RuntimeFlags.controlFlag)
			{
				String destinationName = (String)ReflectionUtil.invokeMethod(destination, strings[3]);

				callContext.setDestinationType(destinationType);

				callContext.setDestinationName(destinationName);
				return;
			}

		}
		if (((Boolean)ReflectionUtil.invokeDeclaredMethod(destination, strings[1]))
				.booleanValue())
		{
			destinationType = MessageDestinationType.TOPIC;
		}

		String destinationName = (String)ReflectionUtil.invokeMethod(destination, strings[3]);

		callContext.setDestinationType(destinationType);

		callContext.setDestinationName(destinationName);
			}

	@Override
	protected boolean isEntryPointEnabled()
	{
		// Entry points are reported as off, which matches onMethodEnter refusing every call.
		return false;
	}

	/**
	 * Always throws; this interceptor handles only exit calls.
	 */
	@Override
	protected void onMethodEnter(MethodExecutionEnvironment env, TransactionContext2 transactionContext) {
		throw new UnsupportedOperationException(strings[0]);
	}

	@Override
	protected void onExitCallEnd(MethodExecutionEnvironment env, SnapshotExitCall exitCall)
	{
		JmsCallContext callContext = (JmsCallContext)AgentContext.getInstance().getCurrentNode();

		// If no detail was set earlier, the destination lookup runs again here on the invoked
		// object itself, without the wrapper unwrapping that resolveExitCall applies.
		if (callContext.getDetail() == null)
		{
			populateDestination(env.getInvokedObject(), callContext);
		}

		String detail = callContext.getDetail();

		if (logger.isDebugEnabled())
		{
			logger.debug(strings[9] + detail + "");
		}
		exitCall.setDetailString(detail);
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

	/**
	 * Only a one-character input is changed, by an XOR on that character; input of any other
	 * length comes back as is.
	 */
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

		// Interning makes equal results share one String instance.
		return new String(paramArrayOfChar).intern();
	}
}
