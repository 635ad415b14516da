/*
 * Reports Thrift client calls as exit calls. createState builds a ThriftClassHashes node for each
 * call unless the service setting named by strings[0] is enabled. shouldFinish is true, and the
 * shared BinaryRemotingExitPoint singleton is returned as the exit-call handler. Entry and exit
 * reports are switched off; the work happens in reportSnapshot, which registers the invoked class
 * as a Thrift call type and copies the handler's identifying pairs into the snapshot exit call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionThreadState;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThriftClassHashes;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ThriftExitPoint extends AbstractExitCallInterceptor
{
	private static final String strings[];
    private static final Logger logger =
            Logger.getLogger(decodeString(stringToChars(""))); 
	private static final String name = decodeString(stringToChars(""));
	private static final String description = decodeString(stringToChars(""));
	/**
	 * One singleton, shared by createExitCallHandler and reportSnapshot and returned for every
	 * call whatever its arguments.
	 */
	private static final BinaryRemotingExitPoint exitCallResult = BinaryRemotingExitPoint.getInstance();
	private static final int interceptorId = FastInterceptorClassRegistry.Id.ThriftExitPointInterceptor.ordinal();	

	@Override
	protected TransactionNode createState(TransactionThreadState context,
			AbstractExitCallInterceptor exitCallInterceptor, Object invokedObject, String className,
			String methodName, Object[] paramValues, int id)
	{
		// When the setting named by strings[0] is enabled, no state is created for the call.
		if (TransactionMonitorService.getInstance().isEnabled(strings[0]))
    		return null;

		// A new node is built per call and bound to the interceptor passed in, not necessarily
		// this one.
		ThriftClassHashes ret = new ThriftClassHashes(
				exitCallInterceptor
				);
		return ret;
	}

    @Override
    public int getInterceptorId() {
    	return interceptorId;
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
	protected boolean isSnapshotSupported() {
		return true;
	}

	@Override
	protected boolean shouldFinish(TransactionNode initializationState) {
		return true;
	}

	@Override
	protected ExitCallResult createExitCallHandler(Object invokedObject, String className,
			String methodName, Object[] paramValues, Throwable thrown, Object returnValue,
			TransactionSnapshotContext context, TransactionNode currentCall)
	{
		// All arguments are ignored; every call gets the same shared handler.
		return exitCallResult;
	}

	@Override
	protected boolean shouldReportEntry(int id) {
		return false;
	}

	@Override
	protected boolean shouldReportExit(int id) {
		return false;
	}

	@Override
	protected void reportEntry(Object invokedObject, String className, String methodName,
			Object[] paramValues, Throwable thrown, Object returnValue,
			TransactionContext context, int id)
	{
	}

	@Override
	protected void reportSnapshot(TransactionNode nodeState, Object invokedObject,
			String className, String methodName, Object[] paramValues, Throwable thrown,
			Object returnValue, SnapshotExitCall snapshotExitCall)
	{
		// The key is the raw class name, while the display name swaps '$' for '.', so a nested
		// class Outer$Client appears as Outer.Client after the strings[1] prefix.
		TransactionMonitorService.getInstance().getCallTypeRegistry().register(
				className, 
				CallType.THRIFT, 
				strings[1] + className.replace('$', '.')
				);
		
		// The properties come from the shared handler's identifying pairs, not from paramValues or
		// returnValue.
		snapshotExitCall.setProperties(exitCallResult.getIdentifyingPairs());
	}

	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.THRIFT;
	}
	
    /**
     * A one-char input gets an extra XOR before decodeString handles position 0 again.
     */
    private  static char[] stringToChars(String asciiStr){
    	char[] chars = asciiStr.toCharArray(); 
    	if(chars.length == 1)
    		chars[0]=(char) (chars[0] ^ 20);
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
                chars[x] = (char) (chars[x] ^ (char) 21);
                break;
           		
            	case 1: 
                chars[x] = (char) (chars[x] ^ 97);
                break;
            	
            	case 2: 
                chars[x] = (char) (chars[x] ^ (char) 126);
                break;
            	
            	case 3: 
                chars[x] = (char) (chars[x] ^ (char) 107);
                break;
                
            	default: 
                chars[x] = (char) (chars[x] ^ (char) 20);
                break;  

            }       
        } 
        return new String(chars).intern();
    } 
    static {
        // Index 0 is the setting name checked in createState; index 1 is the display prefix for
        // registered call types.
        String decoded[] = {
            	 decodeString(stringToChars("")),
                 decodeString(stringToChars(""))
            };
            strings = decoded;

    }

	
}
