/*
 * Captures the HTTP status code passed to an intercepted method and hands it to the agent's
 * HttpErrorDetector, together with the intercepted instance and this interceptor's correlation
 * resolver. When the method returns, the detector's pending state is cleared. The detector is
 * fetched from the TransactionMonitorService4 singleton on every call rather than stored.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpErrorDetector;

public class HttpErrorInterceptor extends AbstractInterceptor {
  
    private static final String name;
    private static final String description;
    
	/**
	 * One resolver per interceptor instance, passed along with every recorded status code.
	 */
	private final ServletCorrelationResolver correlationResolver = new ObjectFormatter();
	
	static {
		char[] encoded = "".toCharArray();
		for (int i = 0; i < encoded.length; ++i) {
			int d;
			switch (i % 5) {
			case 0:
				d = 86;
				break;
			case 1:
				d = 88;
				break;
			case 2:
				d = 15;
				break;
			case 3:
				d = 108;
				break;
			default:
				d = 27;
			}
			encoded[i] = (char) (encoded[i] ^ d);
		}
		description = new String(encoded).intern();
	}
    
    static {
		final char[] ss = "".toCharArray();
		for (int i = 0; i < ss.length; ++i) {
			int d;
			switch (i % 5) {
			case 0:
				d = 86;
				break;
			case 1:
				d = 88;
				break;
			case 2:
				d = 15;
				break;
			case 3:
				d = 108;
				break;
			default:
				d = 27;
			}
			ss[i] = (char) (ss[i] ^ d);
		}
		name = new String(ss).intern();
	}


    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    
    /**
     * params[0] must be a boxed Integer, since it is cast and unboxed; null is returned because
     * the end hook needs no state from this call.
     */
    public Object onMethodBeginTracked(Object intsance, String className, String methodName, Object[] params, int matchIndex) {
        int status_code = (Integer) params[0];
        errorDetector().recordStatusCode(status_code, intsance,correlationResolver);
        return null;
    }

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}


    /**
     * Runs after every intercepted call, so a status recorded in the begin hook stays pending only
     * for the duration of that call.
     */
    public void onMethodEndTracked(Object isntance, Object mee, String className, String methodName, Object[] returnVal, Throwable t, Object bag, int matchIndex) {
        errorDetector().clearPending();
    }

    /**
     * Relies on the service singleton also being an AgentContext; the detector is its error
     * configurator's redirect handler.
     */
    public static HttpErrorDetector errorDetector() {
        return ((AgentContext) TransactionMonitorService4.getInstance()).getErrorConfigurator().getRedirectHandler();
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }


    public int getInterceptorId() {
        return FastInterceptorClassRegistry.getInterceptorId();
    }


}
