/*
 * Writes a correlation header into an outgoing Thrift call through the protocol object the call
 * was invoked on. reportEntry is the only hook that does work. It calls sendCorrelationHeader when
 * the current node is a Thrift exit, or its name matches a pattern, and the shared
 * ExitStateTracker is not marked. sendCorrelationHeader uses isUsable to classify the protocol
 * class by the write signature it offers. It then reflectively writes a byte, a short and the
 * header bytes, and marks the tracker so that reportEntry skips later writes until clearState
 * resets it. Encoding, reflection or runtime failures set disabled, which turns the writer off for
 * that instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionThreadState;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.collections.ClassStringMap;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * ThriftBinaryProtocolCorrelationWriter is an {@link AbstractExitCallInterceptor} that
 * writes the correlation header through the Thrift protocol object of an exit call.
 * 
 */
public class ThriftBinaryProtocolCorrelationWriter extends AbstractExitCallInterceptor {
    public static final String description = decodeString(stringToChars(""));

    private static final String name = decodeString(stringToChars(""));

    private static final String strings[];

    private static final int interceptorId = FastInterceptorClassRegistry.Id.ThriftBinaryProtocolCorrelationWriterInterceptor.ordinal();
    private static final Logger logger =
            Logger.getLogger(decodeString(stringToChars(""))); 
    
    /**
     * The single byte argument for the method named by strings[14], parsed once; an unparsable
     * value makes Byte.valueOf throw NumberFormatException and class initialization fail.
     */
    private static final Object[] byteArgs = {
    	Byte.valueOf(decodeString(stringToChars(""))) 
    };
    private static final Class[] byteParamTypes = new Class[] { byte.class };

    private static final Class[] shortParamTypes = new Class[] { short.class };
    private static final Object[] shortArgs = { BinaryRemotingBciSetup.SHORT_MIN_VALUE };
    private static final Class[] byteBufferParamTypes = new Class[] { ByteBuffer.class };
    private static final Class[] byteArrayParamTypes = new Class[] { byte[].class };
    /**
     * Static, so every instance of this writer shares one tracker: sendCorrelationHeader marks it,
     * reportEntry reads it, and clearState resets it.
     */
    private static final ExitStateTracker state = new ExitStateTracker(null);
    
    /**
     * Once a failure in sendCorrelationHeader sets this, nothing in this class clears it, so
     * reportEntry returns at once for this instance from then on.
     */
    private boolean disabled = false;
    /**
     * Caches isUsable's result per protocol class so the getMethod probes run once per class;
     * classes that offer neither signature are not cached and are probed on every call.
     */
    private final ClassStringMap<Class,String> classNameCache = new ClassStringMap<Class,String>();
    
    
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
	
	

	/**
	 * There is no node, no exit-call handler, no snapshot support and no finish. The only hook
	 * with work is reportEntry, which shouldReportEntry enables and shouldReportExit leaves alone.
	 */
	@Override
	protected TransactionNode createState(TransactionThreadState context,
			AbstractExitCallInterceptor exitCallInterceptor, Object invokedObject, String className,
			String methodName, Object[] paramValues, int id)
	{
		return null;
	}

	@Override
	protected boolean isSnapshotSupported() {
		return false;
	}

	@Override
	protected boolean shouldFinish(TransactionNode initializationState) {
		return false;
	}

	@Override
	protected ExitCallResult createExitCallHandler(Object invokedObject, String className,
			String methodName, Object[] paramValues, Throwable thrown, Object returnValue,
			TransactionSnapshotContext context, TransactionNode currentCall)
	{
		return null;
	}

	@Override
	protected boolean shouldReportEntry(int id) {
		return true;
	}

	@Override
	protected boolean shouldReportExit(int id) {
		return false;
	}

	@Override
	protected void reportEntry(
			Object invokedObject, 
			String className, 
			String methodName, 
			Object[] paramValues,
			Throwable thrown, 
			Object returnValue, 
			TransactionContext context, 
			int id)
	{
		// Decides whether the debug block below returns after logging a missing context or a
		// missing node.
		final boolean branchFlag = AgentFlags.branchFlag != 0;

		// Skips the write when this instance is disabled or the service reports the setting named
		// by strings[1] as enabled.
		if (disabled || TransactionMonitorService.getInstance().isEnabled(strings[1]))
			return;

		if (context!=null) {
			TransactionNode current = context.getCurrentNode();
			if (current != null) {
				final TransactionExitPointType exitPointType = current.getExitPointType();
				// Qualifies when the node's type is THRIFT or its exit point name matches the
				// strings[3] pattern.
				if (exitPointType==TransactionExitPointType.THRIFT || StringUtils.matches(current.getExitPointName(), strings[3])) {
					if (!state.isMarked()) {
						sendCorrelationHeader(invokedObject, context);
					}
				}
			} 
		} 

		// Debug-only diagnostics that explain why no header was written: no context, no current
		// node, or a non-Thrift exit type.
		if (logger.isDebugEnabled()) {
			if (context==null) {
				logger.debug(strings[4]); 
				if(!branchFlag)
					return;
			} 
			if (context.getCurrentNode() == null) {
				logger.debug(strings[0]);
				if(!branchFlag)
					return;
			} 
			if (!(context.getCurrentNode().getExitPointType()==TransactionExitPointType.THRIFT)) {
				logger.debug(strings[2] + context.getCurrentNode().getExitPointType());
			} 

		}
	}

	@Override
	protected void reportSnapshot(TransactionNode nodeState, Object invokedObject,
			String className, String methodName, Object[] paramValues, Throwable thrown,
			Object returnValue, SnapshotExitCall snapshotExitCall)
	{
	}

	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.THRIFT;
	}
	
    /**
     * After a reset, the next qualifying reportEntry writes the header again.
     */
    public static void clearState() {
        state.reset();
    }

	private void sendCorrelationHeader(Object protocol,	TransactionContext context) {
		if(protocol == null) {
			return;
		}
		// Null means the class has neither write signature. The return happens before the try, so
		// the tracker is not marked and the next call probes again.
		String tChannelClassName = isUsable(protocol);
		if(tChannelClassName==null)
			return;
		try {
			
			// Inside reportEntry the context is never null here, because the call sits within the
			// context != null branch; the empty header covers other callers.
			String correlationHeader = (context != null) ? 
					ExitCallCorrelator.correlationHeader(context, context.getCurrentNode()) : 
					ExitCallCorrelator.emptyCorrelationHeader();

			// An unknown charset named by strings[9] throws UnsupportedEncodingException, which
			// disables the writer below.
			byte[] correlationHeaderBytes = correlationHeader.getBytes(strings[9]);

			// The writes go in a fixed order: one byte, one short, then the header bytes.
			// Reordering them changes what the protocol emits.
			ReflectionUtil.invokeMethod(protocol, 
					strings[14], 
					byteParamTypes, 
					byteArgs);

			ReflectionUtil.invokeMethod(protocol, 
					strings[8], 
					shortParamTypes, 
					shortArgs);

			boolean skipByteArray = false;
			// Comparing by identity works because isUsable returns only the interned
			// byteBufferKind or byteArrayKind constants, or null.
			if(tChannelClassName==byteBufferKind) {
				ReflectionUtil.invokeMethod(protocol, 
						strings[5], 
						byteBufferParamTypes, 
						new Object[] {ByteBuffer.wrap(correlationHeaderBytes)} );
				// With branchFlag zero, the byte[] branch below is skipped outright; otherwise it
				// still runs only when the kind is byteArrayKind.
				skipByteArray = AgentFlags.branchFlag == 0;

			}

			if(!skipByteArray && tChannelClassName==byteArrayKind) {

				ReflectionUtil.invokeMethod(protocol, 
						strings[5], 
						byteArrayParamTypes, 
						new Object[] {correlationHeaderBytes});
			}

			if(logger.isDebugEnabled()) {
				logger.debug(
						strings[12] 
								+ correlationHeader 
								+ strings[7] 
										+ correlationHeaderBytes.length 
										+ strings[10] 
												+ tChannelClassName
						);
			}
		} catch (UnsupportedEncodingException e) {
			// Encoding, reflection and runtime failures disable this instance; a silent
			// ReflectionException disables it without logging.
			logger.error(strings[15], e);
			disabled = true;
		} catch (ReflectionException e) {
			if (!e.isSilent())
				logger.error(strings[13], e);
			disabled=true;
		} catch (RuntimeException e) {
			logger.error(strings[6], e);
			disabled=true;
		} catch (Throwable t) {
			// Anything else, such as an Error, is logged but leaves the writer enabled.
			logger.error(strings[11], t);
		} finally {
			// Runs on success and failure alike, so a protocol whose write threw is not retried
			// until clearState resets the tracker.
			state.mark();
		}
	}

	/**
	 * getMethod finds only public methods, inherited ones included. The ByteBuffer signature is
	 * checked first, so a class offering both signatures is classed as byteBufferKind; a class
	 * with neither yields null.
	 */
	private String isUsable(Object protocol)
	{
		Class tChannelClass = protocol.getClass();
		
		String classNameString = classNameCache.get(tChannelClass);
		
		if(classNameString == null)
		{
			try {
				// Look for the ByteBuffer signature
				tChannelClass.getMethod(strings[5], ByteBuffer.class);
				classNameString = byteBufferKind;
				classNameCache.put(tChannelClass, classNameString);
			} catch (NoSuchMethodException e1) {	
				try {   // didn't find ByteBuffer variant. Look for the byte[] signature
					tChannelClass.getMethod(strings[5], byte[].class);
					classNameString = byteArrayKind;
					classNameCache.put(tChannelClass, classNameString);
				} catch (NoSuchMethodException e2) {
				}
			}
		}
		return classNameString;
	}

    /**
     * Interned marker values that sendCorrelationHeader compares by reference against isUsable's
     * result.
     */
    public static final String byteBufferKind = decodeString(stringToChars("")).intern();
    public static final String byteArrayKind = decodeString(stringToChars("")).intern();

    
	private  static char[] stringToChars(String asciiStr){
    	char[] chars = asciiStr.toCharArray(); 
    	if(chars.length == 1)
    		chars[0]=(char) (chars[0] ^ 3);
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
                chars[x] = (char) (chars[x] ^ (char) 54);
                break;
           		
            	case 1: 
                chars[x] = (char) (chars[x] ^ 105);
                break;
            	
            	case 2: 
                chars[x] = (char) (chars[x] ^ (char) 77);
                break;
            	
            	case 3: 
                chars[x] = (char) (chars[x] ^ (char) 125);
                break;
                
            	default: 
                chars[x] = (char) (chars[x] ^ (char) 3);
                break;  

            }       
        } 
        return new String(chars).intern();
	}
    
    static {
        // Indices 0, 2 and 4 are debug messages in reportEntry, and 1 is the setting name. Index 3
        // is the exit name pattern and 5 is the header write method. Indices 8 and 14 are the
        // short and byte write methods, and 9 is the charset. Indices 7, 10 and 12 are debug
        // fragments, and 6, 11, 13 and 15 are error messages.
        String decoded[] = {
            	 decodeString(stringToChars("")),
                 decodeString(stringToChars("")),
                 decodeString(stringToChars("")),
                 decodeString(stringToChars("")),
                 decodeString(stringToChars("")), //4
                 decodeString(stringToChars("")),
                 decodeString(stringToChars("")),
                 decodeString(stringToChars("")),
                 decodeString(stringToChars("")),
                 decodeString(stringToChars("")), //9
                 decodeString(stringToChars("")),
                 decodeString(stringToChars("")),
                 decodeString(stringToChars("")),
                 decodeString(stringToChars("")),
                 decodeString(stringToChars("")),
                 decodeString(stringToChars(""))
            };
            strings = decoded;
    }
    
}
