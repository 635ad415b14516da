/*
 * Treats an intercepted send as a custom exit call. At begin it needs an active transaction
 * context, lets the base exit-call logic run, then caches an exit call name for the first argument
 * through ScalaTransactionContext. The base class gets its state from createState as an
 * AkkaExitCallContext, and reportSnapshot later casts it back to copy the target name, number and
 * detail into snapshot properties. Entry and exit reports are off, snapshots are on, every node is
 * finished, and AgentState.isDisabled short-circuits both callbacks.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionThreadState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.ExitCallInfo2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.NoOpExitCallFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class AkkaExitPointInterceptor extends AbstractExitCallInterceptor {
	// interceptor id
	private static final int interceptorId =
			FastInterceptorClassRegistry.Id.AkkaExitPointInterceptor.ordinal();
	// Logger
	private static Logger log = Logger.getLogger(actorExitCallCharsDecrypt(stringToChars("")));
	// interceptor name & description
	private static final String interceptorName = actorExitCallCharsDecrypt(stringToChars(""));
	private static final String interceptorDescription = actorExitCallCharsDecrypt(stringToChars(""));
	/**
	 * Slots 0 to 2 are the snapshot property names used for number, detail and name, slots 3 to 5
	 * are pieces of the trace message logged when no transaction context exists, and slots 6 and 7
	 * build the fixed pair below.
	 */
	private static final String[] strings11 = new String[]{
			actorExitCallCharsDecrypt(stringToChars("")),
			actorExitCallCharsDecrypt(stringToChars("")),
			actorExitCallCharsDecrypt(stringToChars("")),
			actorExitCallCharsDecrypt(stringToChars("")),
			actorExitCallCharsDecrypt(stringToChars("")),
			actorExitCallCharsDecrypt(stringToChars("")),
			actorExitCallCharsDecrypt(stringToChars("")),
			actorExitCallCharsDecrypt(stringToChars("")),
	};
	/**
	 * Built once from slots 6 and 7 and appended last in both property arrays of reportSnapshot,
	 * so every snapshot shares this one instance.
	 */
	private static final NameValuePair nameValuePair =
			new NameValuePair(strings11[6], strings11[7]);

	public AkkaExitPointInterceptor() {
		super();
	}

	/**
	 * toCharArray gives a fresh array, so the literal is never changed in place. A one-char array
	 * is XORed with 84 here and again with 120 at index 0 of actorExitCallCharsDecrypt, a net XOR
	 * of 44; longer arrays pass through untouched.
	 */
	private static char[] stringToChars(final String value) {
		final char[] chars = value.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 84);
		}
		return chars;
	}

	// Decodes an encoded string constant with a repeating five-value XOR key
	private static String actorExitCallCharsDecrypt(final char[] chars) {
		// The key is picked by i % 5, so characters 0 and 5 share the first key; the array is
		// rewritten in place before the String is built.
		for (int i = 0, len = chars.length; i < len; i += 1) {
			switch (i % 5) {
				case 0:
					chars[i] = (char) (chars[i] ^ 120);
					break;
				case 1:
					chars[i] = (char) (chars[i] ^ 50);
					break;
				case 2:
					chars[i] = (char) (chars[i] ^ 56);
					break;
				case 3:
					chars[i] = (char) (chars[i] ^ 94);
					break;
				default:
					chars[i] = (char) (chars[i] ^ 84);
					break;
			}
		}
		return new String(chars).intern();
	}

	@Override
	public Object onMethodBeginTracked(final Object objectIntercepted, final String className,
											 final String methodName, final Object[] params, final int callNumber) {
		// A disabled agent returns null at once and never reads the transaction context.
		if (AgentState.isDisabled()) {
			return null;
		}
		final TransactionContext transactionContext = AgentContext.getInstance().getTransactionContext();
		// With no transaction context there is nothing to attach the exit call to; at trace level
		// the class and method are logged with a new Exception so the calling stack is recorded.
		if (transactionContext == null) {
			if (log.isTraceEnabled()) {
				log.trace(strings11[5] +
						className + strings11[4] + methodName + strings11[3], new Exception());
			}
			return null;
		}

		// The base class runs first and its result is returned as is; only then is the name cached
		// for params[0], so the intercepted method must take at least one argument.
		final Object result = super.onMethodBeginTracked(objectIntercepted, className, methodName, params, callNumber);
		ScalaTransactionContext.cacheExitCallName(params[0], transactionContext);
		return result;
	}

	@Override
	public void onMethodEndTracked(final Object objectIntercepted, final Object returnValue,
										 final String className, final String methodName, final Object[] params,
										 final Throwable exceptionThrown, final Object state, final int callNumber) {
		if (AgentState.isDisabled()) {
			return;
		}
		super.onMethodEndTracked(objectIntercepted, returnValue, className, methodName, params,
				exceptionThrown, state, callNumber);
	}

	@Override
	protected TransactionNode createState(final TransactionThreadState transaction, final AbstractExitCallInterceptor interceptor, final Object objectIntercepted,
									final String className, final String methodName, final Object[] params, final int callNumber) {
		// reportSnapshot casts the node back to AkkaExitCallContext, so returning any other
		// TransactionNode type here would end in a ClassCastException there.
		return AkkaExitCallContext.create(this, objectIntercepted);
	}

	protected ExitCallInfo2 createExitCallInfo(final Object objectIntercepted,
													 final String className, final String methodName, final Object[] params) {
		return null;
	}

	@Override
	protected ExitCallResult createExitCallHandler(final Object objectIntercepted,
												   final String className, final String methodName,
												   final Object[] params, final Throwable exceptionThrown,
												   final Object returnValue, final TransactionSnapshotContext segment,
												   final TransactionNode state) {

		// Returns the shared no-op result, so no exit handler work is done for this call.
		return NoOpExitCallFactory.getInstance();
	}

	@Override
	protected void reportSnapshot(final TransactionNode state, final Object objectIntercepted,
											final String className, final String methodName, final Object[] params,
											final Throwable exceptionThrown, final Object returnValue,
											final SnapshotExitCall exitCall) {
		AkkaExitCallContext akkaState = (AkkaExitCallContext) state;

		// Four properties are set only when a target detail exists and AgentFlags.branchFlag is 0;
		// any other case falls through to three properties without the detail. Example: name set,
		// number 3, detail null gives the name, "3" from String.valueOf, and the fixed pair.
		if (akkaState.getTargetDetail() != null) {
			final NameValuePair[] props = new NameValuePair[4];
			props[0] = new NameValuePair(strings11[2], akkaState.getTargetName());
			props[1] = new NameValuePair(strings11[0],
					String.valueOf(akkaState.getTargetNumber()));
			props[2] = new NameValuePair(strings11[1], akkaState.getTargetDetail());
			props[3] = AkkaExitPointInterceptor.nameValuePair;

			if (AgentFlags.branchFlag == 0) {
				exitCall.setProperties(props);
				return;
			}
		}

		final NameValuePair[] props = new NameValuePair[3];
		props[0] = new NameValuePair(strings11[2], akkaState.getTargetName());
		props[1] = new NameValuePair(strings11[0],
				String.valueOf(akkaState.getTargetNumber()));
		props[2] = AkkaExitPointInterceptor.nameValuePair;
		exitCall.setProperties(props);
	}

	@Override
	protected void reportEntry(final Object objectIntercepted, final String className,
									 final String methodName, final Object[] params, final Throwable exceptionThrown,
									 final Object returnValue, final TransactionContext transactionContext, final int callNumber) {
	}

	/**
	 * Both report hooks answer false whatever the call number.
	 */
	@Override
	protected boolean shouldReportEntry(final int callNumber) {
		return false;
	}

	@Override
	protected boolean shouldReportExit(final int callNumber) {
		return false;
	}

	/**
	 * Every node is finished, and snapshots are both enabled and supported here.
	 */
	@Override
	protected boolean shouldFinish(final TransactionNode state) {
		return true;
	}

	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.CUSTOM;
	}

	@Override
	protected boolean isSnapshotEnabled() {
		return true;
	}

	@Override
	protected boolean isSnapshotSupported() {
		return true;
	}

	@Override
	public int getInterceptorId() {
		return AkkaExitPointInterceptor.interceptorId;
	}

	@Override
	public String getName() {
		return interceptorName;
	}

	@Override
	public String getDescription() {
		return interceptorDescription;
	}


}
