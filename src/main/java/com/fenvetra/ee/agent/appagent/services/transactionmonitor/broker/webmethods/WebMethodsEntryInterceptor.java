package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.BaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorLocator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.FlagEncoder;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebMethodsEntryInterceptor extends BaseInterceptor
{
	private static final Logger LOGGER = Logger.getLogger(decodeString(toXorChars(""))); //$NON-NLS-1$
	
	private static final String NAME = decodeString(toXorChars(""));
	private static final String DESCRIPTION = decodeString(toXorChars(""));
	private static final int ENTRY_POINT_ID = Id.WebMethodsBrokerEntry.ordinal();
	private final TransactionMonitor monitor = TransactionMonitorLocator.getMonitor();
	
	@Override
	public Object onMethodBeginTracked(Object invokedInstance, String invokedClass, String invokedMethod, Object[] invokedMethodArgs, int flag) {
		int callCount = AgentFlags.callCount;
	    
	    Object extractedRecipient = invokedMethodArgs[0];
	    String exitCallId = CollectionFactory.extractExitCallId(LOGGER, extractedRecipient);
	    boolean isEnabledForMonitoring = false;
	    
	    if(exitCallId!= null){
	    	isEnabledForMonitoring = monitor.applyCorrelationKey(exitCallId);
	    }
	    
	    Object result = FlagEncoder.encodeFlag(super.onMethodBeginTracked(invokedInstance, invokedClass, invokedMethod, invokedMethodArgs, flag), isEnabledForMonitoring);
	    
	    if (AgentFlags.countCalls) {
	      callCount++;
	      AgentFlags.callCount = callCount;
	    }
	    
	    return result;
	}
	
	public int getInterceptorId()
	{
		return ENTRY_POINT_ID;
	}
	
	public String getName()
	{
		return NAME;
	}
	
	public String getDescription()
	{
		return DESCRIPTION;
	}
	
	private static char[] toXorChars(String str) {
		char[] tempStringAsCharArray = str.toCharArray();
		
		if(tempStringAsCharArray.length == 1)
			tempStringAsCharArray[0] ^= (char) '\u000b';
		
		return tempStringAsCharArray;
	}
	
	private static String decodeString(char[] stringAsCharArray)  {
		
		int len = stringAsCharArray.length;
		
		for(int i = 0; i < len; i++) {
			int currentInt;
			char currentChar = stringAsCharArray[i];
			
			switch(i % 5) {
				case 0:
					currentInt = 95;
					break;
				case 1:
					currentInt = 1;
					break;
				case 2:
					currentInt = 68;
					break;
				case 3:
					currentInt = 69;
					break;
				default:
					currentInt = 11;
			}
			
			stringAsCharArray[i] = (char) (currentChar ^ currentInt);
		}
		
		return (new String(stringAsCharArray)).intern();
	}
}
