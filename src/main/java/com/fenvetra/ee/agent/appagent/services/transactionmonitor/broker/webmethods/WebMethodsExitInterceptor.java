/*
 * Exit interceptor for a broker call that passes correlation to the receiving side. On entry,
 * extractTarget takes the recipient from the first element of the Object[] found in the first
 * argument. reportEntry then builds an exit call id from the current transaction context and
 * attaches it to that recipient through CollectionFactory. WebMethodsEntryInterceptor reads it
 * back with extractExitCallId and applies it as a correlation key. Attaching is gated by the
 * shared WebMethodsSettings flag; exit reporting is off and the snapshot hook adds nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallNaming;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionThreadState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebMethodsExitInterceptor extends AbstractExitCallInterceptor {
	private static final Logger LOGGER = Logger.getLogger(decodeString(stringToChars(""))); //$NON-NLS-1$
	
	private static final String NAME = decodeString(stringToChars("")); //$NON-NLS-1$
	private static final String DESCRIPTION = decodeString(stringToChars("")); //$NON-NLS-1$
	private static final int EXIT_POINT_ID = Id.WebMethodsBrokerExit.ordinal();
	
	/**
	 * One formatter per interceptor instance, used only to turn the transaction context into an
	 * exit call id.
	 */
	private final ExitCallNaming exitCallFormatter = new ExitCallNaming();
	
	/**
	 * Shared singleton, checked on every entry, so a property change affects the next intercepted
	 * call.
	 */
	private final WebMethodsSettings configuration = WebMethodsSettings.getInstance();
	
	/**
	 * Debug messages used by extractTarget: index 1 for a null argument, 2 for an empty array, 0
	 * for a null first element.
	 */
	private static final String[] MESSAGES = new String[] {decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars(""))};
	
	@Override
	protected TransactionNode createState(TransactionThreadState currentTransaction,
			AbstractExitCallInterceptor developerCreatedInterceptor, Object invokedInstance, String invokedClass,
			String invokedMethod, Object[] invokedMethodArgs, int flag)
	{
		// invokedMethodArgs[0] is an Object[] whose first element is the recipient
		Object recipient = this.extractTarget(invokedMethodArgs);
		
		// The recipient may be null when extractTarget hit one of its early returns; it is stored
		// as is alongside the invoked instance.
		return new WebMethodsTransactionNode(this, recipient, invokedInstance);
	}
	
	@Override
	public int getInterceptorId()
	{
		return EXIT_POINT_ID;
	}
	
	@Override
	public String getName()
	{
		return NAME;
	}
	
	@Override
	public String getDescription()
	{
		return DESCRIPTION;
	}
	
	@Override
	protected boolean isSnapshotSupported()
	{
		return true;
	}
	
	@Override
	protected boolean shouldFinish(TransactionNode abstractTransactionNode)
	{
		// Every node is finished; no node type is filtered out here.
		return true;
	}
	
	@Override
	protected ExitCallResult createExitCallHandler(Object invokedInstance,
			String invokedClass, String invokedMethod, Object[] invokedMethodArgs,
			Throwable thrown, Object returnValue, TransactionSnapshotContext propertyAccessor, TransactionNode transactionNode)
	{
		// A fresh result per call; none of the arguments, return value or thrown exception are
		// read.
		return new WebMethodsExitCallResult();
	}
	
	@Override
	protected boolean shouldReportEntry(int flag)
	{
		// Only entry is reported: the id is attached in reportEntry, and shouldReportExit
		// returning false means no exit work is requested.
		return true;
	}
	
	@Override
	protected boolean shouldReportExit(int flag)
	{
		return false;
	}
	
	@Override
	protected boolean isSnapshotEnabled()
	{
		return true;
	}
	
	/**
	 * Attaches the exit call id to the recipient, if the interceptor is enabled.
	 */
	@Override
	protected void reportEntry(Object invokedInstance,
			String invokedClass, String invokedMethod, Object[] invokedMethodArgs,
			Throwable thrown, Object returnValue, TransactionContext currentQueuedTransactionContext, int flag)
	{
		// When disabled, no id is resolved or attached, so the entry side finds none and skips
		// correlation.
		if(!configuration.isEnabled())
			return;
			
		String exitCallId = exitCallFormatter.resolveName(currentQueuedTransactionContext, true);
		
		// Extracted again rather than taken from the node; a null recipient is passed straight to
		// attachExitCallId.
		Object recipient = extractTarget(invokedMethodArgs);
		CollectionFactory.attachExitCallId(LOGGER, recipient, exitCallId);
	}
	
	/**
	 * Nothing is added to the snapshot.
	 */
	@Override
	protected void reportSnapshot(TransactionNode transactionNode,
			Object invokedInstance, String invokedClass, String invokedMethod,
			Object[] invokedMethodArgs, Throwable thrown, Object returnValue,
			SnapshotExitCall snapshotExitCall)
	{
	}
	
	
	/**
	 * Returns the first element of the array passed as first argument, or null if there is none.
	 */
	private Object extractTarget(Object[] args)
	{
		// args must have at least one element, or this throws ArrayIndexOutOfBoundsException.
		Object dynService = args[0];
		if(dynService == null){
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(MESSAGES[1]); //$NON-NLS-1$
			}
			return null;
		}
		
		
		// A non-null first argument that is not an Object[] throws ClassCastException here.
		Object[] dynInstance = (Object[]) dynService;
		if(dynInstance.length == 0){
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(MESSAGES[2]); //$NON-NLS-1$
			}
			return null;
		}
		Object instance = dynInstance[0];
		if(instance == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(MESSAGES[0]); //$NON-NLS-1$
			}
			return null;
		}
		
		return instance;
	}
	
	@Override
	protected TransactionExitPointType getExitPointType()
	{
		// Calls are reported as the custom exit point type.
		return TransactionExitPointType.CUSTOM;
	}

	/**
	 * Returns a new char array; a one-character input has that char XORed with '.' first.
	 */
	private static char[] stringToChars(String str) {
		char[] tempStringAsCharArray = str.toCharArray();
		
		if(tempStringAsCharArray.length == 1)
			tempStringAsCharArray[0] ^= '.';
		
		return tempStringAsCharArray;
	}
	
	/**
	 * XORs each char in place with the key for index mod 5: 110, 110, 21, 74, 46. For example,
	 * index 3 gives key 74. The result is interned.
	 */
	private static String decodeString(char[] stringAsCharArray)  {
		
		int len = stringAsCharArray.length;
		
		for(int i = 0; i < len; i++) {
			int currentInt;
			char currentChar = stringAsCharArray[i];
			
			switch(i % 5) {
				case 0:
					currentInt = 110;
					break;
				case 1:
					currentInt = 110;
					break;
				case 2:
					currentInt = 21;
					break;
				case 3:
					currentInt = 74;
					break;
				default:
					currentInt = 46;
			}
			
			stringAsCharArray[i] = (char) (currentChar ^ currentInt);
		}
		
		return (new String(stringAsCharArray)).intern();
	}
	
}
