/*
 * Builds RMI exit-point data for CORBA calls from the intercepted method's first parameter.
 * resolveTargetName reads two of its fields to form a target name, and computeExitInfo reads host
 * and port from a delegate nested two levels down. injectCorrelation wraps the correlation header
 * in a ServiceContext with id CONTEXT_ID and passes it to a method invoked reflectively on that
 * same parameter. Each of the three methods catches Throwable and logs, so a reflective failure
 * does not reach the intercepted call. Field names and log texts come from encodedStrings, which
 * decode fills once when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCorrelator;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import org.omg.IOP.ServiceContext;

/**
 * Adds the correlation header as a {@link org.omg.IOP.ServiceContext} to the first parameter of the
 * intercepted method.
 */
public class CorbaCorrelationHandler extends AbstractRmiExitPoint {
	
	private static Logger logger50 = Logger.getLogger(decode(""));
	private static final String name =  decode("");
	
	private static final String description = decode("");
	/**
	 * Id under which injectCorrelation stores the header bytes in the ServiceContext.
	 */
	static final int CONTEXT_ID = 777;
	
	/**
	 * Read once per instance at construction, so a later change to the logger level is not seen by
	 * an existing instance.
	 */
	private boolean debugEnabled3 = logger50.isDebugEnabled();
	/**
	 * Lookup table read by index; the static block fills all 14 slots, and the order of filling
	 * does not matter because each slot is independent.
	 */
	private static final String[] encodedStrings = new String[14];
	static {
		encodedStrings[7] = decode("");
		encodedStrings[3] = decode("");
		encodedStrings[1] = decode("");
		encodedStrings[11] = decode("");
		encodedStrings[12] = decode("");
		encodedStrings[9] = decode("");
		encodedStrings[2] = decode("");
		encodedStrings[5] = decode("");
		encodedStrings[6] = decode("");
		encodedStrings[0] = decode("");
		encodedStrings[10] = decode("");
		encodedStrings[4] = decode("");
		encodedStrings[8] = decode("");
		encodedStrings[13] = decode("");
	}
	
	@Override
	protected String resolveTargetName(MethodExecutionEnvironment methodExecutionEnvironment) {
		
		try {
			Object[] params = methodExecutionEnvironment.getParamValues();
			// Needs at least one parameter; an empty array throws here and the outer catch returns
			// the fallback name.
			Object remote = ((Object) params[0]);
			Object host = ReflectionUtil.getField(remote, encodedStrings[7]);
			String str = (String) ReflectionUtil.getField(remote, encodedStrings[6]);
			
			if(this.debugEnabled3) {
				logger50.debug(encodedStrings[5] + host + encodedStrings[10] + str + "");
			}

			try {
			    // Without a host, only the second field's value names the target.
			    if(host == null){
			        return str;
			    }else{
    				String hostString = host.toString();
    				// Keeps only the text before the first colon, so a host string "alpha:1050"
    				// yields "alpha". With no colon, indexOf returns -1, substring throws, and the
    				// inner catch returns str alone.
    				int k = hostString.indexOf(':');
    				String hostName = hostString.substring(0, k);
    				return hostName + "" + str;
			    }
			}
		    catch (Exception e) {
		        logger50.warn(encodedStrings[9] + host + encodedStrings[10] + str + "", e);
		        return str;
			}
		}
	    catch (Throwable t) {
	        logger50.warn(encodedStrings[0] + methodExecutionEnvironment, t);
	        return encodedStrings[8];
		}
	}

	@Override
	protected ExitPointDescriptor computeExitInfo(MethodExecutionEnvironment methodExecutionEnvironment) {

		boolean flagYe = AgentFlags.flagYe;
		try {
			String host = "";
			String port = "";
			Object remote = ((Object) methodExecutionEnvironment.getParamValues()[0]);
			// The same field name is read twice, first from the parameter and then from the
			// result, to reach the object that holds host and port.
			Object delegate = ReflectionUtil.getField(remote, encodedStrings[4]);
			delegate = ReflectionUtil.getField(delegate, encodedStrings[4]);
			Object delegateHost = ReflectionUtil.getField(delegate, encodedStrings[3]);
			Object delegatePort = ReflectionUtil.getField(delegate, encodedStrings[1]);
			
			// A null field keeps its empty-string default, so this path never builds a descriptor
			// with a null host or port.
			if(delegateHost != null){
			    host = delegateHost.toString();
			}
			if(delegatePort != null){
			    port = delegatePort.toString();
			}
			return new ExitPointDescriptor(host, port, encodedStrings[2]);
		}
	    catch (Throwable t) {
	        logger50.warn(encodedStrings[0] + methodExecutionEnvironment, t);
	        if (AgentFlags.stateA) { AgentFlags.flagYe = !flagYe; }
			return null;
		}
	}

	@Override
	protected boolean isEntryPointEnabled() {
		return true;
	}

	@Override
	protected void injectCorrelation(
			MethodExecutionEnvironment methodExecutionEnvironment, TransactionContext2 transactionContext) {
		
		try {
			Object[] params = methodExecutionEnvironment.getParamValues();
			Object remote = (Object) params[0];
			
			String correlationInfo;
			// With no transaction context an empty correlation header is still attached.
			if ( transactionContext != null ) {
				correlationInfo = ExitCallCorrelator.addCorrelationEntry(transactionContext, transactionContext.getCorrelationId());
			} else {
				correlationInfo = ExitCallCorrelator.emptyCorrelationHeader();
			}
            // getBytes() uses the JVM's default charset, so the bytes sent depend on that setting.
            ServiceContext serviceContext = new ServiceContext(CONTEXT_ID, correlationInfo.getBytes());
			
			// The target method is looked up by the exact signature (ServiceContext, boolean) and
			// is called with true as the second argument.
			Class[] declaredMethodClasses = new Class[2];
			declaredMethodClasses[0] = serviceContext.getClass();
			declaredMethodClasses[1] = boolean.class;
			Object[] arg = new Object[2];
			arg[0] = serviceContext;
			arg[1] = Boolean.TRUE;
			ReflectionUtil.invokeMethod(remote, encodedStrings[12], declaredMethodClasses, arg);
			
			if (debugEnabled3) {
				logger50.debug(encodedStrings[11] + correlationInfo);
			}
		}
	    catch (Throwable t) {
	        logger50.warn(encodedStrings[13] + methodExecutionEnvironment, t);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	public String getDescription() {	
		return description;
	}

	/**
	 * A one-character input first has that character XORed with 38. Then every character is XORed
	 * with a key chosen by its index modulo five.
	 */
	private static String decode(final String value) {
   	    return xorDecode(lengthCheck(value.toCharArray()));
   	}

   	private static char[] lengthCheck(char[] chars) {
   	    if (chars.length == 1)
   	        chars[0] ^= 38;

   	    return chars;
   	}   
   	private static String xorDecode(char[] chars) {
   	    for (int i = 0, len = chars.length; i < len; i++) {
   	        int key = 0;

   	        // Keys repeat every five positions: 27, 104, 72, 73, 38. Index 7 gives 7 % 5 = 2 and
   	        // therefore key 72.
   	        switch (i % 5) {
   	            case 0:
   	                key = 27;
   	                break;
   	            case 1:
   	                key = 104;
   	                break;
   	            case 2:
   	                key = 72;
   	                break;
   	            case 3:
   	                key = 73;
   	                break;
   	            default:
   	                key = 38;
   	                break;
   	        }
   	        chars[i] ^= key;
   	    }
   	    // Interning makes equal decoded strings share a single instance.
   	    return new String(chars).intern();
   	}
}
