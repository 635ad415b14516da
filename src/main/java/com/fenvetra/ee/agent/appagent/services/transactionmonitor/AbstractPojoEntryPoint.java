package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointFactory;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

/**
 * Interceptor that starts the transaction found for the target of a tracked method and ends it when the method returns.
 */
public class AbstractPojoEntryPoint extends AbstractInterceptor implements QueueTypeSwitchMap {

	private static final Logger             LOG;
	public static final String              NAME;
	public static final String              DESCRIPTION;
	private static final int                INTERCEPTOR_ID;

	/* Our references to the agent structures */
	private final AgentContext              agentContext;
	private final ExitCallTracker           exitCallTracker;
	private final ServiceEndpointFactory    serviceEndpointFactory;

	private static final String[]           MESSAGES;

	static {
		String[] messages = new String[17];
		DESCRIPTION = decode(toChars(""));
		NAME = decode(toChars(""));
		messages[0] = decode(toChars(""));
		messages[1] = decode(toChars(""));
		messages[2] = decode(toChars(""));
		messages[3] = decode(toChars(""));
		messages[4] = decode(toChars(""));
		messages[5] = decode(toChars(""));
		messages[6] = decode(toChars(""));
		messages[7] = decode(toChars(""));
		messages[8] = decode(toChars(""));
		messages[9] = decode(toChars(""));
		messages[10] = decode(toChars(""));
		messages[11] = decode(toChars(""));
		messages[12] = decode(toChars(""));
		messages[13] = decode(toChars(""));
		messages[14] = decode(toChars(""));
		messages[15] = decode(toChars(""));
		messages[16] = decode(toChars(""));
		MESSAGES = messages;
		LOG = Logger.getLogger(decode(toChars("")));
		INTERCEPTOR_ID = FastInterceptorClassRegistry.Id.AsyncHandOffExecutionInterceptor
				.ordinal();
	}

	public AbstractPojoEntryPoint() {
		this(TransactionMonitorService.getAgentContext());
	}

	protected AbstractPojoEntryPoint(AgentContext agentContext) {
		this.agentContext = agentContext;
		this.exitCallTracker = agentContext.getExitCallTracker();
		this.serviceEndpointFactory = new ServiceEndpointDetector();
	}

	/**
	 * Called by the bci engine when a tracked method begins.
	 */
	public Object onMethodBeginTracked(Object target, String className,
			String methodName, Object[] params, int interceptorId) {
		return beginTracked(target, className, methodName, params,
				interceptorId,
				(TransactionAgentApi) TransactionMonitorService.getTransactionApi());
	}

	/**
	 * Starts the transaction found for the target unless a transaction is already continuing on this thread.
	 * 
	 * @return the started transaction context, or null
	 */
	protected Object beginTracked(Object target, String className,
			String methodName, Object[] params, int interceptorId,
			TransactionAgentApi transactionApi) {
		TransactionContext2 tc = null;

		if (!TransactionMonitorService4.monitoringEnabled) {
			return tc;
		}
		if (agentContext.isDisabled()) {
			agentContext.countSkippedTransaction();
			if (LOG.isTraceEnabled()) {
				LOG.trace(MESSAGES[3]);
			}
			return tc;
		}
		TransactionContext2 startingTransaction = transactionApi.getTransactionFor(getTarget(
				target, params));
		// A transaction is already continuing on this thread: do not start another one
		TransactionContext currentContinuingTransaction = agentContext
				.getCurrentTransaction();
		if (currentContinuingTransaction != null) {
			if (startingTransaction != null) {
				SnapshotExitCall callerElement = startingTransaction
						.getSnapshotExitCall();
				if (null != callerElement) {
					callerElement.setValid(false);
					currentContinuingTransaction.markCallerChainInvalidated();
					if (LOG.isDebugEnabled()) {
						LOG.debug(MESSAGES[2]
								+ callerElement.getCallElement()
								+ MESSAGES[4]
								+ MESSAGES[5]
								+ currentContinuingTransaction
								+ "");
					}
				}
			}
			return tc;
		}
		/*
		 * If we located a transaction the agent should start it.
		 */
		if (startingTransaction != null) {

			if (LOG.isDebugEnabled()) {
				int continuationCount = startingTransaction
						.getCounterValue();
				LOG.debug(MESSAGES[1] + continuationCount);
			}
			InterceptorOptions options = getOptions(interceptorId);
			/* Apply the configured correlation name */
			applyCorrelationName(target, className, methodName, params,
					options, startingTransaction);

			/*
			 * Activate thread context
			 */
			tc = transactionApi.continueTransaction(startingTransaction);
			if (LOG.isDebugEnabled()) {
				LOG.debug(MESSAGES[0] + tc);
			}

			if (tc != null) {
				serviceEndpointFactory
						.createEndpoint(target, className, methodName, params,
								interceptorId, startingTransaction,
								transactionApi, agentContext);
			}
		}
		return tc;
	}

	/**
	 * Looks up the options configured for the given interceptor.
	 */
	private InterceptorOptions getOptions(int interceptorId) {
		return ((InterceptorOptions) agentContext.getInstrumentationContext()
				.getBciEngineConfig().getInterceptor(interceptorId).getBindings()[0]
				.getOptions());
	}

	/**
	 * Override to return the object used to look up the starting transaction.
	 */
	public Object getTarget(Object target, Object[] params) {
		return target;
	}

	/**
	 * Replaces the correlation name of the entry and the matching ID in its caller chain with the name built from the options.
	 */
	@SuppressWarnings("unchecked")
	protected void applyCorrelationName(Object target, String className,
			String methodName, Object[] params, InterceptorOptions options,
			TransactionContext2 entry) {
		boolean isTraceEnabled = LOG.isDebugEnabled();
		/*
		 * Skip when correlation renaming is disabled
		 */
		if (!agentContext.isCorrelationRenameEnabled()) {
			return;
		}
		/*
		 * Only option types 5 and 6 are handled
		 */
		final int optType = options.getType();
		if (optType != 5 && optType != 6) {
			return;
		}
		String newSnapshotName = TransactionMonitorConfigurator
				.getTransactionName(target, className, methodName, params,
						options);
		if (isTraceEnabled) {
			LOG.debug(MESSAGES[13] + newSnapshotName
					+ MESSAGES[7]);
		}
		String oldSnapshotName = entry.getSnapshotId();
		/*
		 * Nothing to do without a previous name or when it is unchanged.
		 */
		if (oldSnapshotName == null || oldSnapshotName.equals(newSnapshotName)) {
			LOG.debug(MESSAGES[9]);
			return;
		}

		/*
		 * Use the exit call tracker to get the ID for the previous name. If there is none, bail.
		 */
		final Long mappedSnapshotId = exitCallTracker
				.getCorrelationId(oldSnapshotName);
		final String reInternedMappedSnapshotId = String
				.valueOf(mappedSnapshotId);
		if (mappedSnapshotId == null) {
			LOG.debug(MESSAGES[6]);
			return;
		}

		List<CallerChainEntry> entries = entry.getComponents();
		if (entries.isEmpty()) {
			LOG.debug(MESSAGES[12]);
			return;
		}
		/*
		 * The last entry of the caller chain
		 */
		final CallerChainEntry exitChainEntry = entries.get(entries.size() - 1);
		if (exitChainEntry == null) {
			LOG.debug(MESSAGES[14]);
			return;
		}
		if (exitChainEntry.getId().equals(
				reInternedMappedSnapshotId)) {
			Long newCorrelationId = exitCallTracker
					.getCorrelationId(newSnapshotName);
			if (newCorrelationId == null) {
				if (isTraceEnabled) {
					LOG.debug(MESSAGES[10] + newSnapshotName +
							MESSAGES[8]);
				}
				return;
			}
			/*
			 * Replace the ID for this entry in the caller chain
			 */
			exitChainEntry.setId(String
					.valueOf(newCorrelationId));
			if (isTraceEnabled) {
				LOG.debug(MESSAGES[11] +
						newCorrelationId);
			}
		}
		/* Store the new correlation name on the entry */
		entry.setSnapshotId(newSnapshotName);

	}

	public void onMethodEndTracked(Object entryContext, Object returnValue,
			String className, String methodName, Object[] parameters,
			Throwable throwable, Object asyncInfo, int interceptorId) {

		if (LOG.isDebugEnabled()) {
			LOG.debug(MESSAGES[16] + entryContext + MESSAGES[15]);
		}

		if (entryContext == null) {
			// nothing to do
		} else {
			if (!TransactionMonitorService4.monitoringEnabled) {
				return;
			}
			TransactionAgentApi transactionAgentApi = (TransactionAgentApi) TransactionMonitorService
					.getTransactionApi();
			if (entryContext instanceof Boolean) {
				transactionAgentApi
						.removeCurrentThreadFromTransaction(throwable);
				if (AgentFlags.guardLevel == 0) {
					return;
				}
			}

			TransactionContext2 entry = (TransactionContext2) entryContext;

			TransactionUtils2.logAsyncTransactionConfig(LOG,
					entry,
					agentContext.getCurrentTransaction(), agentContext
							.getTransactionRegistry());

			/*
			 * Remove the entry from the transaction registry
			 */
			agentContext.getTransactionRegistry().remove(entry);

			/* Now remove the transaction from the current thread */
			transactionAgentApi
					.endContinuingTransactionAndRemoveCurrentThread(throwable);

			serviceEndpointFactory.setEnabled(null != throwable);

		}

	}

	public int getInterceptorId() {
		return INTERCEPTOR_ID;
	}

	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return DESCRIPTION;
	}

	public boolean shouldPassParamsToOnMethodBegin() {
		return true;
	}

	public boolean shouldCallOnMethodEnd() {
		return true;
	}

	public int getPriority() {
		return 9700;
	}

	private static char[] toChars(String text) {
		char[] chars = text.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x71;
		}
		return chars;
	}

	private static String decode(char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 76;
				break;
			case 1:
				key = 80;
				break;
			case 2:
				key = 47;
				break;
			case 3:
				key = 4;
				break;
			default:
				key = 113;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

}
