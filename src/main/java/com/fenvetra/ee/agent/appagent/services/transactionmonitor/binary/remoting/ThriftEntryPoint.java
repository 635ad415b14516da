/*
 * Starts and ends a server-side Thrift transaction around an RPC method. shouldStartEntry reports
 * whether the static EntryStateTracker is active. onEntryStart registers the method signature as a
 * Thrift call type before delegating to the base class. onMethodEndTracked ends the transaction
 * after the base end handling if the tracker is still active, then always resets the tracker.
 * clearState marks the tracker, and isMatchingRequest accepts only records whose state is a
 * ThriftBinaryProtocolCorrelationReaderInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * 
 * ThriftEntryPoint is an {@link AbstractRemotingInterceptor} for the entry
 * of a Thrift RPC method.
 * 
 */
public class ThriftEntryPoint extends AbstractRemotingInterceptor
{
	private static final int interceptorId = FastInterceptorClassRegistry.Id.ThriftEntryPointInterceptor.ordinal();
	
	private static final Logger logger = 
			Logger.getLogger(decodeString(stringToChars("")));
	
	/**
	 * Static, so all instances share it: clearState marks it, shouldStartEntry and
	 * onMethodEndTracked read it, and onMethodEndTracked resets it.
	 */
	private static final EntryStateTracker entryState = new EntryStateTracker(null);
	private static final String name =
		decodeString(stringToChars(""));
	private static final String strings[];
	
	public int getInterceptorId() {
		return interceptorId;
	}

	@Override
	protected boolean shouldStartEntry(Object invokedObject, String className, String methodName,
			Object[] paramValues) {
		return entryState.isActive();
	}

	@Override
	protected boolean isEntryPoint() {
		return true;
	}

	@Override
	protected void onEntryStart(TransactionContext context,
			String methodSignature, TransactionContext3 entryPoint) 
	{
		// Registered on every entry start, before the base handling. The key is the raw signature,
		// and the display name is the strings[1] prefix plus that signature.
		TransactionMonitorService.getInstance()
			.getCallTypeRegistry().register(
					methodSignature, 
					CallType.THRIFT, 
					strings[1] + methodSignature
					);
		super.onEntryStart(context, methodSignature, entryPoint);
	}
	
	@Override
	public void onMethodEndTracked(Object state, Object invokedObject,
			String className, String methodName, Object[] paramValues,
			Throwable thrown, Object returnValue, int interceptorId)
	{
		// The finally block makes the transaction end and the tracker reset happen even if the
		// base end handling throws.
		try {
			super.onMethodEndTracked(
					state, 
					invokedObject, 
					className, 
					methodName, 
					paramValues, 
					thrown, 
					returnValue, 
					interceptorId
					);
		} finally {
            // The transaction is ended only while the tracker is active, but the reset below runs
            // either way, so the next call starts from the reset state.
            if (entryState.isActive()) {
                TransactionMonitorService.getInstance().endTransaction();
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[2]);
                }
            }
            entryState.reset();
		}
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		// The description is taken from strings[0] rather than from a separate field.
		return strings[0];
	}

    public static void clearState() {
        entryState.mark();
    }

	@Override
	public boolean isMatchingRequest(TransactionRecord record, int interceptorId)
	{
		// only requests whose state is a pojo entry point match
		Object stateObj = record.getState();
		// A null state or any other state type gives false.
		if (stateObj == null ||
				!(stateObj instanceof ThriftBinaryProtocolCorrelationReaderInterceptor))
		{
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * A one-char input gets an extra XOR before decodeString handles position 0 again.
	 */
	private static char[] stringToChars(String asciiStr){
    	char[] chars = asciiStr.toCharArray(); 
    	if(chars.length == 1)
    		chars[0]=(char) (chars[0] ^ 68);
    	return chars;
    }
     
    /**
     * XORs each char in place with one of five keys chosen by index mod 5 and returns the interned
     * result.
     */
    private static String decodeString(char[] chars) { 
        for(int x = 0, l = chars.length; x<l;x++) {  
            switch(x%5) {
            	
            	case 0: 
                chars[x] = (char) (chars[x] ^ (char) 102);
                break;
           		
            	case 1: 
                chars[x] = (char) (chars[x] ^ 99);
                break;
            	
            	case 2: 
                chars[x] = (char) (chars[x] ^ (char) 63);
                break;
            	
            	case 3: 
                chars[x] = (char) (chars[x] ^ (char) 5);
                break;
                
            	default: 
                chars[x] = (char) (chars[x] ^ (char) 68);
                break;  

            }       
        } 
        return new String(chars).intern();
    } 
    static {
        // Index 0 is the description, 1 the call-type display prefix, and 2 the debug message
        // logged when a transaction ends.
        String decoded[] = {
                decodeString(stringToChars("")),
                decodeString(stringToChars("")),
                decodeString(stringToChars(""))
            };
            strings = decoded;

    }

}
