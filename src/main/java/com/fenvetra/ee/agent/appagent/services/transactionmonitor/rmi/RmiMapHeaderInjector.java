/*
 * Writes the correlation header into a map held in a named field of the intercepted method's
 * second parameter. It calls that map's put method reflectively with an (Object, Object)
 * signature. onMethodBegin injects with a null context, and so writes the empty header, whenever
 * the monitor service is enabled. It returns early unless AgentFlags.flagUe is non-zero. Unlike
 * the cached variant, this class creates no map when the field is null and remembers no failing
 * classes, so every call retries. Tracking is off and the exit-call callbacks throw
 * UnsupportedOperationException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCorrelator;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

/**
 * Adds the correlation header to the map held by a field of the second parameter of the intercepted method.
 */
public class RmiMapHeaderInjector extends AbstractExitPoint {

    static Logger logger52 = Logger.getLogger(decode(""));

    private static final String name = decode("");
    private static final String description = decode("");
    private static final String mapFieldName = decode("");
    private static final String putMethodName = decode("");
    /**
     * Lookup table read by index; the static block fills all seven slots.
     */
    private static final String[] encodedStrings = new String[7];
    static {
    	encodedStrings[2] = decode("");
    	encodedStrings[1] = decode("");
    	encodedStrings[6] = decode("");
    	encodedStrings[5] = decode("");
    	encodedStrings[3] = decode("");
    	encodedStrings[4] = decode("");
    	encodedStrings[0] = decode("");
    }
	/**
	 * Signature used to find put(Object, Object) by reflection, instead of calling put on the cast
	 * map.
	 */
	private static final Class<?>[] putParamTypes = new Class[] { Object.class, Object.class };


	@Override
	public void onMethodBegin(MethodExecutionEnvironment methodExecutionEnvironment) {

		AgentContext transactionMonitorService = TransactionMonitorService4.getInstance();
		if(transactionMonitorService.isEnabled()){
			// The null context causes emptyCorrelationHeader() to be written.
			injectCorrelation(methodExecutionEnvironment, null);
			if (AgentFlags.flagUe == 0) return;
		}

	    // Reached when the service is disabled, or after injection when flagUe is non-zero.
	    super.onMethodBegin(methodExecutionEnvironment);
	}

	@Override
	protected boolean isEnabledForTransaction() {
		return false;
	}

	@Override
	protected boolean isExitCallTracked() {
		return false;
	}

	@Override
    protected ExitCall resolveExitCall(MethodExecutionEnvironment methodExecutionEnvironment, TransactionSnapshotContext transactionSnapshotContext) {
		throw new UnsupportedOperationException(encodedStrings[0]);
	}

	@Override
	protected boolean isEntryPointEnabled() {
		return true;
	}

	@Override
	protected void injectCorrelation(
			MethodExecutionEnvironment methodExecutionEnvironment, TransactionContext2 transactionContext) {
		
		Object[] params = methodExecutionEnvironment.getParamValues();
		// Declared before the try so that the catch blocks can name the class in their log
		// messages.
		Object contextInfo = null;
		Class<?> clazz = null;
		try {
			// With fewer than two parameters the index throws, and a null parameter throws at
			// getClass(). Both cases are logged by the generic catch as errors.
			contextInfo = params[1];
			clazz = contextInfo.getClass();
			// No map is created when the field is null; the null is handed to invokeMethod as the
			// target.
			Map<String, String> contextInfoMap = (Map<String, String>) ReflectionUtil.getField(contextInfo,
					mapFieldName);

			String correlationInfo;
			if (transactionContext != null) {
				correlationInfo = ExitCallCorrelator.correlationHeader(transactionContext, transactionContext.getCurrentExitNode());
			} else {
				correlationInfo = ExitCallCorrelator.emptyCorrelationHeader();
			}

			// put replaces any value already stored under the key, so repeated calls keep one
			// header.
			ReflectionUtil.invokeMethod(contextInfoMap, putMethodName, putParamTypes, new Object[] {
					encodedStrings[2], correlationInfo });
			
			if (logger52.isDebugEnabled()) {
				logger52.debug(encodedStrings[6] + correlationInfo + "");
			}

		}
		catch (ReflectionException2 re) {
			// clazz is assigned before any reflective call, so it is non-null here. Nothing is
			// cached, so the same class is tried again on the next call.
			boolean ignorable = re.isIgnorable();
			if (!ignorable) {
				logger52.info(encodedStrings[3] + clazz.getName() + encodedStrings[5] + re);
			}
			if (logger52.isDebugEnabled()) {
				logger52.debug(encodedStrings[4] + clazz.getName(), re);
			}
		}
		catch (Exception e) {
			logger52.error(encodedStrings[1] + methodExecutionEnvironment, e);
		}
	}

    @Override
	protected void onExitCallEnd(MethodExecutionEnvironment methodExecutionEnvironment, SnapshotExitCall snapshotExitCall) {
		// Throws on any call; this exit point tracks no exit calls.
		throw new UnsupportedOperationException(encodedStrings[0]);
	}

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.RMI;
    }

	@Override
	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * A one-character input is first XORed with 89. Then each character is XORed with 98, 124, 57,
	 * 97 or 89, chosen by its index modulo five; index 6 gives 6 % 5 = 1 and key 124.
	 */
	private static String decode(final String value) {
   	    return xorDecode(lengthCheck(value.toCharArray()));
   	}

   	private static char[] lengthCheck(char[] chars) {
   	    if (chars.length == 1)
   	        chars[0] ^= 89;

   	    return chars;
   	}   
   	private static String xorDecode(char[] chars) {
   	    for (int i = 0, len = chars.length; i < len; i++) {
   	        int key = 0;

   	        switch (i % 5) {
   	            case 0:
   	                key = 98;
   	                break;
   	            case 1:
   	                key = 124;
   	                break;
   	            case 2:
   	                key = 57;
   	                break;
   	            case 3:
   	                key = 97;
   	                break;
   	            default:
   	                key = 89;
   	                break;
   	        }
   	        chars[i] ^= key;
   	    }
   	    return new String(chars).intern();
   	}	
}
