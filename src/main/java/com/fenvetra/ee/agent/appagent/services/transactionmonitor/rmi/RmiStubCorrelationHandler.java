/*
 * Supplies RMI exit-point data for stub invocations. resolveTargetName builds the target name from
 * the java.lang.reflect.Method found in the fourth parameter. computeExitInfo reads host and port
 * reflectively from a reference object held by the invoked object, and replaces an excluded host
 * name with information from the host service. Correlation injection is reported as disabled, and
 * injectCorrelation throws if it is called. Field names come from encodedStrings, which decode
 * fills when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ExcludedNames;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;

public class RmiStubCorrelationHandler extends AbstractRmiExitPoint {
	
	private static final Logger logger51 = Logger.getLogger(decode(""));
	private static final String description = decode("");
	private static final String[] encodedStrings = new String[7];
	static {
		encodedStrings[5] = decode("");
		encodedStrings[4] = decode("");
		encodedStrings[0] = decode("");
		encodedStrings[1] = decode("");
		encodedStrings[3] = decode("");
		encodedStrings[2] = decode("");
		encodedStrings[6] = decode("");
	}

	@Override
	protected String resolveTargetName(MethodExecutionEnvironment env) {

		int flag = AgentFlags.flagZe;
		Object[] params = env.getParamValues();
		// Needs at least four parameters with a Method at index 3. Otherwise the index or the cast
		// throws, and nothing in this method catches it.
		Method targetMethod = (Method) params[3];

		// simple name of the declaring class, a dot and the method name
		String targetName = new StringBuilder(32)
							.append(targetMethod.getDeclaringClass().getSimpleName())
							.append('.')
							.append(targetMethod.getName())
							.toString();

		if (flag != 0) {
			AgentFlags.stateA = !AgentFlags.stateA;
		}
		// For a method bar declared in a class Foo the result is "Foo.bar"; a nested class
		// contributes only its own simple name.
		return targetName;
	}

	@Override
	protected ExitPointDescriptor computeExitInfo(MethodExecutionEnvironment env) {

		String host = null;
		String port = null;

		Object invokedObject = env.getInvokedObject();

		try {
			Object stubRef = ReflectionUtil.getField(invokedObject,
					encodedStrings[3]);
			// The first host field is tried first; a null or empty value falls back to a second
			// field.
			host = (String) ReflectionUtil.getField(stubRef, encodedStrings[5]);
			if (StringUtils.isEmpty(host)) {
				host = (String) ReflectionUtil.getField(stubRef,
						encodedStrings[4]);
			}
			// An excluded host name is replaced by the unique host information from the monitor's
			// host service.
			if (ExcludedNames.isExcludedName(host)) {
				host = TransactionMonitorService4.getInstance().getHostService().getUniqueHostInformation();
			}
			// A null port field makes the unboxing throw NullPointerException. That is not a
			// ReflectionException2, so it leaves this method.
			int portNumber = ((Integer) ReflectionUtil.getField(stubRef,
					encodedStrings[1])).intValue();
			port = Integer.toString(portNumber);

			return new ExitPointDescriptor(host, port, encodedStrings[6]);
		} catch (ReflectionException2 rfe) {
			if (!rfe.isIgnorable()) {
				logger51.error(encodedStrings[2] + env, rfe);
			}
			return null;
		}
	}

	@Override
	protected boolean isEntryPointEnabled() {
		// Reports that correlation injection is disabled; injectCorrelation throws
		// UnsupportedOperationException if it is called.
		return false;
	}

	@Override
	protected void injectCorrelation(MethodExecutionEnvironment methodExecutionEnvironment, TransactionContext2 context) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getName() {
		return encodedStrings[0];
	}

	public String getDescription() {
		return description;
	}

	/**
	 * A one-character input is first XORed with 93. Then each character is XORed with 68, 50, 106,
	 * 14 or 93, chosen by its index modulo five; index 4 gives key 93.
	 */
	private static String decode(final String value) {
   	    return xorDecode(lengthCheck(value.toCharArray()));
   	}

   	private static char[] lengthCheck(char[] chars) {
   	    if (chars.length == 1)
   	        chars[0] ^= 93;
   	    return chars;
   	}   
   	private static String xorDecode(char[] chars) {
   	    for (int i = 0, len = chars.length; i < len; i++) {
   	        int key = 0;
   	        switch (i % 5) {
   	            case 0:
   	                key = 68;
   	                break;
   	            case 1:
   	                key = 50;
   	                break;
   	            case 2:
   	                key = 106;
   	                break;
   	            case 3:
   	                key = 14;
   	                break;
   	            default:
   	                key = 93;
   	                break;
   	        }
   	        chars[i] ^= key;
   	    }
   	    return new String(chars).intern();
   	}
}
