/*
 * Writes the correlation header into a String map held in a field of the intercepted method's
 * first parameter, and creates that map through a setter when the field is null. When the monitor
 * service is enabled, onMethodBegin injects with a null context, which writes the empty header. It
 * then returns unless AgentFlags.flagUe is non-zero, in which case it goes on into the base class.
 * Transaction and exit-call tracking are both off, and the two exit-call callbacks throw
 * UnsupportedOperationException. A class whose reflective access failed once is stored in
 * injectedClassCache and skipped on later calls.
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
import com.fenvetra.ee.agent.util.reflect.ReflectConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.collections.ClassStringMap;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class RmiCachedMapHeaderInjector extends AbstractExitPoint {

    static Logger logger53 = Logger.getLogger(decode(""));

    private static final String name = decode("");
    private static final String description = decode("");

    /**
     * Classes of the first parameter for which the reflective header injection failed; they are skipped
     * on later calls. The values hold the handler name.
     */
    private static final Map<Class, Object> injectedClassCache = new ClassStringMap(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);

    /**
     * Lookup table read by index; the static block fills all nine slots.
     */
    private static final String[] encodedStrings = new String[9];
	static {
		encodedStrings[8] = decode("");
		encodedStrings[0] = decode("");
		encodedStrings[2] = decode("");
		encodedStrings[3] = decode("");
		encodedStrings[4] = decode("");
		encodedStrings[5] = decode("");
		encodedStrings[1] = decode("");
		encodedStrings[6] = decode("");
		encodedStrings[7] = decode("");
	}

	@Override
	public void onMethodBegin(MethodExecutionEnvironment methodExecutionEnvironment) {

		AgentContext transactionMonitorService = TransactionMonitorService4.getInstance();
		if(transactionMonitorService.isEnabled()){
			// The null context makes injectCorrelation write emptyCorrelationHeader() rather than
			// a transaction-specific header.
			injectCorrelation(methodExecutionEnvironment, null);
			if (AgentFlags.flagUe == 0) return;
		}

	    // Reached when the service is disabled, or after injection when flagUe is non-zero.
	    super.onMethodBegin(methodExecutionEnvironment);
	}

	@Override
	protected boolean isEnabledForTransaction() {
		// Reports that this exit point takes no part in transactions.
		return false;
	}

	@Override
	protected boolean isExitCallTracked() {
		return false;
	}

	@Override
    protected ExitCall resolveExitCall(MethodExecutionEnvironment methodExecutionEnvironment, TransactionSnapshotContext transactionSnapshotContext) {

		// Throws on any call; because isExitCallTracked returns false, this exit point builds no
		// exit call.
		throw new UnsupportedOperationException(encodedStrings[0]);
	}

	@Override
	protected boolean isEntryPointEnabled() {
		return true;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void injectCorrelation(
			MethodExecutionEnvironment methodExecutionEnvironment, TransactionContext2 transactionContext) {
		
		Object[] params = methodExecutionEnvironment.getParamValues();
		Object contextInfo = params[0];
		// A null first parameter throws NullPointerException here. This is outside the try, so it
		// leaves injectCorrelation.
		Class<?> clazz = contextInfo.getClass();

        // Check whether the reflective injection already failed for this class
        if (injectedClassCache.containsKey(clazz)) {
            // A class stays skipped for as long as it remains in the map.
            return;
        }

		try {
            // If the field holds an object that is not a Map, the cast throws ClassCastException.
            // That lands in the generic catch, is logged as an error, and the class is not cached.
            Map<String, String> contextInfoMap = (Map<String, String>) ReflectionUtil.getField(contextInfo,
                    encodedStrings[8]);

            // no map present yet: create one and set it on the parameter
            if (contextInfoMap == null) {
                contextInfoMap = new HashMap<>();
				// A map is created only when the field is null; an existing map is reused and
				// keeps its other entries.
				ReflectionUtil.invokeMethod(contextInfo, encodedStrings[5],
                        ReflectConstants.mapParamTypes,
                        new Object[]{contextInfoMap});
            }

			String correlationInfo;
			if (transactionContext != null) {
				// With a context, the header describes the current exit node. onMethodBegin never
				// takes this branch because it passes null.
				correlationInfo = ExitCallCorrelator.correlationHeader(transactionContext, transactionContext.getCurrentExitNode());
			} else {
				correlationInfo = ExitCallCorrelator.emptyCorrelationHeader();
			}

			// put replaces any earlier value under the same key, so repeated calls leave a single
			// header entry.
			contextInfoMap.put(encodedStrings[2], correlationInfo);
			
			if (logger53.isDebugEnabled()) {
				logger53.debug(encodedStrings[3] + correlationInfo + "");
			}

		}
		catch (ReflectionException2 re) {
            // The class is cached before logging, so even an ignorable failure stops later
            // attempts for this class.
            injectedClassCache.put(clazz, name);
			boolean ignorable = re.isIgnorable();
			if (!ignorable) {
				logger53.info(encodedStrings[7] + clazz.getName() + encodedStrings[6] + clazz.getName()
						+ encodedStrings[1] + re);
			}
			if (logger53.isDebugEnabled()) {
				logger53.debug(encodedStrings[7] + clazz.getName(), re);
			}
		}
		catch (Exception e) {
			logger53.error(encodedStrings[4] + methodExecutionEnvironment, e);
		}
	}

    @Override
	protected void onExitCallEnd(MethodExecutionEnvironment methodExecutionEnvironment, SnapshotExitCall snapshotExitCall) {

		// Throws on any call, as resolveExitCall does.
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
	 * A one-character input is first XORed with 69. Then each character is XORed with 6, 81, 11,
	 * 87 or 69, chosen by its index modulo five; index 8 gives 8 % 5 = 3 and key 87.
	 */
	private static String decode(final String value) {
		 return xorDecode(lengthCheck(value.toCharArray()));
		}

		private static char[] lengthCheck(char[] chars) {
		 if (chars.length == 1)
		     chars[0] ^= 69;
		 return chars;
		}   
		private static String xorDecode(char[] chars) {
		 for (int i = 0, len = chars.length; i < len; i++) {
		     int key = 0;
		     switch (i % 5) {
		         case 0:
		             key = 6;
		             break;
		         case 1:
		             key = 81;
		             break;
		         case 2:
		             key = 11;
		             break;
		         case 3:
		             key = 87;
		             break;
		         default:
		             key = 69;
		             break;
		     }
		     chars[i] ^= key;
		 }
		 return new String(chars).intern();
		}
}
