/*
 * Intercepts exit calls registered as custom exit points and records their metrics. At method
 * begin it only returns the current SnapshotClock time. At method end it takes the transaction
 * state from TransactionMonitorService4 and skips suppressed calls. When no node is current, it
 * finds the TransactionSnapshotHolder bound under the call's hash and gets or creates the
 * TransactionNode cached on that holder. It then updates exit-call metrics with the measured time
 * and, during a snapshot, adds a SnapshotExitCall that is also cached on the holder. Failures are
 * caught and logged rather than thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciConfigurable;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.SnapshotClock;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomExitPointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallMetrics;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotHolder;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class ExitPointInterceptor extends
		AbstractInterceptor {

	private static final Logger logger = Logger
			.getLogger(decode(toChars("")));

	/**
	 * This field and the three that follow are assigned in the static block at the end of the
	 * class.
	 */
	private static final String name;

	private static final String description;

	private static final int interceptorId;

	/**
	 * A single zero-length array is given to every SnapshotExitCall this class builds.
	 */
	private static final NameValuePair[] emptyProperties;

	public ExitPointInterceptor() {
	}

	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		return false;
	}

	@Override
	public boolean shouldPassReturnValueToOnMethodEnd() {
		return false;
	}

	@Override
	public Object onMethodBeginTracked(Object invokedObject,
			String invokedClass, String invokedMethod, Object[] params,
			int invokedObjectHash) {
		// onMethodEndTracked treats a Long callInfo as this start time and subtracts it from a
		// later reading.
		return SnapshotClock.now();
	}

	//Start Turbo only important override methods
	@Override 
	public int getPriority()  { 
		return 6000; 
	}
	@Override
	public String getName() {
		return name;
	}
	@Override
	public String getDescription() {
		return description;
	}
	@Override
	public int getInterceptorId() {
		// The id is the ordinal of TurboExitPointInterceptor in FastInterceptorClassRegistry.Id,
		// set in the static block.
		return interceptorId;
	}
	//End Turbo only important override methods

	
	

	/**
	 * Looks for a custom exit point registration in place for this exit point.
	 * Scans the InterceptorBindings registered for the flag for a
	 * TransactionSnapshotHolder.
	 * 
	 * @param flag
	 *            the wrapping flag for this exit point
	 */
	private TransactionSnapshotHolder findExitCallState(int flag) {

		int controlFlag = AgentFlags.controlFlag;
		TransactionSnapshotHolder tsh = null;
		// Returns the configurable of the first binding that is a TransactionSnapshotHolder, or
		// null if no binding holds one; the registry lookup must not return null.
		for (InterceptorBinding binding : CustomExitPointRegistry.lookup(flag).getBindings()) {
			BciConfigurable cc = binding.getConfigurable();
			if (cc instanceof TransactionSnapshotHolder) {
				tsh = (TransactionSnapshotHolder) cc;
				break;
			}
			if (controlFlag != 0) {
				break;
			}
		}
		return tsh;
	}

	/**
	 * Returns the node cached on the holder. If none is cached, it runs the base begin logic so
	 * the base class places a node in the context, then caches that node on the holder. It returns
	 * null when the holder is null or the new node has no target component id.
	 */
	private TransactionNode resolveExitPoint(
			TransactionSnapshotHolder transactionSnapshotHolder,
			TransactionContext2 transactionContext, Object invokedObject,
			String invokedClass, String invokedMethod, Object[] params, 
			int invokedObjectHash) {

		if (transactionSnapshotHolder == null) {
			return null;
		}

		TransactionNode transactionNode = transactionSnapshotHolder.getTransactionNode();
		if (transactionNode == null) {
			// the transaction state engine has yet to be populated
			// with the exit point, so the exit point is resurrected here

			// pseudo pre-invocation phase to populate the exit point data
			// structures
			super.onMethodBeginTracked(invokedObject, invokedClass,
					invokedMethod, params, invokedObjectHash);
			// the above call will cause a TransactionNode to be inserted into the
			// context
			TransactionNode tne = transactionContext.getCurrentNode();
			if (tne.getToComponentId() != null) {
				// The current node is cleared because onMethodEndTracked handles a call only while
				// no node is current; leaving it set would make the next call skip resolution.
				transactionContext.setCurrentNode((TransactionNode) null);
				transactionSnapshotHolder.setTransactionNode(tne);
			} else {
				// A node without a target component id is neither cached nor cleared from the
				// context.
				return null;
			}
			transactionNode = transactionSnapshotHolder.getTransactionNode();
		}

		return transactionNode;
	}

	@Override
	public void onMethodEndTracked(Object callInfo, Object invokedObject, String invokedClass,
			String invokedMethod, Object[] params, Throwable exception,
			Object methodReturnValue, int invokedObjectHash) {

		// get the current log level
		Level level = logger.getEffectiveLevel();
		// log4j levels compare by severity. With an effective level of INFO both flags are false,
		// with DEBUG only shouldLogDebug is true, and with TRACE both are true; they are computed
		// once so message strings are built only when needed.
		boolean shouldLogDebug = Level.DEBUG.isGreaterOrEqual(level);
		boolean shouldLogTrace = Level.TRACE.isGreaterOrEqual(level);
		if (shouldLogTrace) {
			// A null invoked object is replaced by fixed text, so toString is never called on
			// null.
			logger.trace(decodedStrings[5] + (invokedObject != null ? invokedObject.toString() : decodedStrings[11])
					+ decodedStrings[19] + invokedClass
					+ decodedStrings[15]
					+ invokedMethod
					+ decodedStrings[12] + Integer.toString(invokedObjectHash));
		}

		TransactionContext transactionContextWrapper = TransactionMonitorService4
				.getInstance().getTransactionContext();
		TransactionContext2 transactionContext = transactionContextWrapper
				.getRuntimeState();
		TransactionRecord transactionRecord = transactionContextWrapper
				.getSession();

		// A null runtime state means no transaction is being tracked; that case falls to the else
		// branch.
		if (transactionContext != null) {

			// A suppressed exit call returns before any metrics or snapshot work is done.
			if (isExitCallSuppressed(transactionContext)) {
				/*
				 * No interception for the current exit call done
				 */
				if (shouldLogDebug) {
					logger.debug(decodedStrings[16]);
				}
				return;
			}

			try {

				// only handle the exit call if no TransactionNode is set yet
				if (transactionContext.getCurrentNode() == null ) {
					// The invoked object hash is used as the flag that selects the registry entry.
					TransactionSnapshotHolder tsh = findExitCallState(invokedObjectHash);
					TransactionNode transactionNode = resolveExitPoint(tsh,
							transactionContext, invokedObject, invokedClass,
							invokedMethod, params, invokedObjectHash);

					if (shouldLogTrace) {
						logger.trace(decodedStrings[14] + transactionContext + decodedStrings[18] + MethodExecutionEnvironment
								.toString(invokedObject, invokedClass,
										invokedMethod, params, null, null)
								+ decodedStrings[7]
								+ transactionNode);
					}

					// With no holder or no usable node, the call ends without recording anything.
					if (transactionNode == null) {
						if (shouldLogDebug) {
							logger
									.debug(decodedStrings[20]);
						}
						return;
					}
					// update the exit call metrics, then add the exit call to
					// the snapshot if required
					int responseTime = 0;
					// A begin time of 1000 and a current time of 1250 give 250 SnapshotClock
					// units; when callInfo is not a Long the time stays 0.
					if (callInfo instanceof Long) {
						responseTime = (int) (SnapshotClock.now() - ((Long) callInfo)
								.longValue());
					}

					recordExitCall(transactionContext, transactionNode,
							transactionRecord, invokedObject, invokedClass,
							invokedMethod, params, exception,
							null, responseTime, level);

					// If a callgraph is in process add the exit call
					if (transactionContext != null
							&& transactionContext.isSnapshotInProgress()) {
						// Reaching this point implies tsh is non-null, because resolveExitPoint
						// returns null for a null holder.
						SnapshotExitCall snapshotExitCall = createSnapshotExitCall(
								tsh, invokedClass, invokedMethod,
								transactionNode);
						TransactionMonitorService4
								.getInstance().getSnapshotCollector().addExitCall(transactionContext,
										snapshotExitCall, responseTime);

					}
					if (AgentFlags.controlFlag == 0) {
						return;
					}
				}

				if (shouldLogTrace) {
					logger.trace(decodedStrings[17] + transactionContext
							+ decodedStrings[18] + MethodExecutionEnvironment
							.toString(invokedObject, invokedClass,
									invokedMethod, params, null, null)
							+ ""); 
				}

			} catch (Throwable t) {
				// Any Throwable is logged at error level together with the call, the exit point
				// type and the context, and is not rethrown.
				logger
						.error(
								decodedStrings[9]
										+ MethodExecutionEnvironment
												.toString(invokedObject,
														invokedClass,
														invokedMethod, params,
														null, null)
										+ decodedStrings[6]
										+ getExitPointType()
										+ decodedStrings[10]
										+ transactionContext, 
								t);

			}

		} else {
			// an entry has possibly been missed; clear the active calls
			clearActiveCalls();
			if (shouldLogDebug) {
				logger.debug(decodedStrings[8] + invokedClass
						+ decodedStrings[13]
						+ invokedMethod);
			}
		}
	}

	@Override
	protected void recordExitCall(TransactionContext2 transactionContext,
			TransactionNode transactionNode, TransactionRecord transactionRecord,
			Object invokedObject, String invokedClass, String invokedMethod,
			Object[] params, Throwable exception, Object methodReturnValue,
			int responseTime, Level level) {

		try {
			List periodicMonitors = transactionContext
					.getCallerChain();
			BusinessTransaction2 businessTransaction = transactionContext
					.getBusinessTransaction();
			// Without a business transaction, no metrics are recorded.
			if (businessTransaction == null) {
				return;
			}
			// Check if we can take an exit point snapshot for this node
			boolean takeSnapshot = !TransactionMonitorService4
					.getInstance().getExitPointConfig().isSnapshotDisabled(getExitPointType()) ? shouldTakeSnapshot()
					: false;

			String toComponentId = transactionNode.getToComponentId();
			// Metrics are recorded only for nodes that have a target component id.
			if (toComponentId != null) {
				long customExitPointId = getCustomExitPointId(transactionNode);
				// A custom id above zero selects the node's custom name; an id of 0 falls back to
				// this interceptor's exit point name.
				String exitPointName = customExitPointId > 0 ? getCustomExitPointName(transactionNode)
						: getExitPointName();

				ExitCallMetrics metrics = transactionContext.getExitCallMetrics(
						customExitPointId, false);
				// Metrics are initialized once, from two metrics looked up with the same
				// arguments: one from the business transaction's exit call stats and one from the
				// service-wide exit call metrics.
				if (!metrics.isInitialized()) {
					// we haven't yet initialized the exit call metrics
					metrics
							.initialize(businessTransaction
									.getExitCallStats().getExitCallMetric(
											toComponentId,
											getExitPointType(),
											periodicMonitors,
											exitPointName,
											false,
											transactionNode
													.getExitCallInfo()),
									TransactionMonitorService4
											.getInstance()
											.getExitCallMetrics().getExitCallMetric(
													toComponentId,
													getExitPointType(),
													periodicMonitors,
													exitPointName,
													false,
													transactionNode
															.getExitCallInfo()));
				}
				// update the ExitCallMetrics with this exit call
				transactionContext.updateExitCallMetrics(false, metrics, responseTime, exception != null);
			}
			if (Level.DEBUG.isGreaterOrEqual(level)) {
				logger.debug(decodedStrings[3] + businessTransaction
						+ decodedStrings[0] + takeSnapshot);
			}

		} catch (Throwable t) {
			// Failures are logged at warn level and are not rethrown.
			logger
					.warn(
							decodedStrings[2]
									+ MethodExecutionEnvironment
											.toString(transactionRecord,
													invokedClass,
													invokedMethod, params,
													exception,
													methodReturnValue)
									+ decodedStrings[1]
									+ getExitPointType()
									+ decodedStrings[4]
									+ transactionContext, t);
		}
	}

	private SnapshotExitCall createSnapshotExitCall(
			TransactionSnapshotHolder tsh, String invokedClass,
			String invokedMethod, TransactionNode transactionNode) {
		// The exit call is built once per holder and reused afterwards, so later calls get the
		// class, method and component id from the first call.
		SnapshotExitCall snapshotExitCall = tsh.getSnapshotExitCall();
		if (snapshotExitCall == null) {
			snapshotExitCall = new SnapshotExitCall();
			snapshotExitCall.setCallingMethod(invokedClass
					+ "" + invokedMethod);
			snapshotExitCall.setType(getExitPointType());
			snapshotExitCall.setExitPointName(getExitPointName());

			snapshotExitCall.setCustomExitPointId(getCustomExitPointId(transactionNode));
			// share one empty properties array
			snapshotExitCall.setProperties(emptyProperties);
			snapshotExitCall.setDetailString("");
			snapshotExitCall.setToComponentId(transactionNode.getToComponentId());
			tsh.setSnapshotExitCall(snapshotExitCall);
			// The holder is read back so the returned object is the one the holder stores.
			snapshotExitCall = tsh.getSnapshotExitCall();
		}
		return snapshotExitCall;
	}

	@Override
	protected void finishExitCall(TransactionContext2 transactionContext,
			Object invokedObject, String invokedClass, String invokedMethod,
			Object[] params, Throwable exception, Object methodReturnValue,
			boolean finish) {
		// no-op
	}

	@Override
	protected boolean shouldTakeSnapshot() {
		// The snapshot decision is left to isSnapshotEnabled.
		return isSnapshotEnabled();
	}

	@Override
	protected void onExitCallComplete(TransactionNode key,
			Object invokedObject, String invokedClass, String invokedMethod,
			Object[] params, Throwable exception, Object methodReturnValue,
			SnapshotExitCall snapshotExitCall) {
		// no-op
	}

	/**
	 * Holds the message fragments used by the log calls above; they are filled in the static block
	 * together with name and description.
	 */
	private static final String[] decodedStrings = new String[21];
	static {
		name = decode(toChars(""));
		description = decode(toChars(""));
		decodedStrings[0] = decode(toChars(""));
		decodedStrings[1] = decode(toChars(""));
		decodedStrings[2] = decode(toChars(""));
		decodedStrings[3] = decode(toChars(""));
		decodedStrings[4] = decode(toChars(""));
		decodedStrings[5] = decode(toChars(""));
		decodedStrings[6] = decode(toChars(""));
		decodedStrings[7] = decode(toChars(""));
		decodedStrings[8] = decode(toChars(""));
		decodedStrings[9] = decode(toChars(""));
		decodedStrings[10] = decode(toChars(""));
		decodedStrings[11] = decode(toChars(""));
		decodedStrings[12] = decode(toChars(""));
		decodedStrings[13] = decode(toChars(""));
		decodedStrings[14] = decode(toChars(""));
		decodedStrings[15] = decode(toChars(""));
		decodedStrings[16] = decode(toChars(""));
		decodedStrings[17] = decode(toChars(""));
		decodedStrings[18] = decode(toChars(""));
		decodedStrings[19] = decode(toChars(""));
		decodedStrings[20] = decode(toChars(""));

		interceptorId = FastInterceptorClassRegistry.Id.TurboExitPointInterceptor
				.ordinal();
		emptyProperties = new NameValuePair[0];
	}

	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		// Only single-character inputs get this extra XOR before decode is applied.
		if (chars.length == 1) {
			chars[0] ^= 0x45;
		}
		return chars;
	}

	// XOR-decodes an obfuscated string literal
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 8;
					break;
				case 1:
					key = 105;
					break;
				case 2:
					key = 14;
					break;
				case 3:
					key = 100;
					break;
				default:
					key = 69;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	
}
