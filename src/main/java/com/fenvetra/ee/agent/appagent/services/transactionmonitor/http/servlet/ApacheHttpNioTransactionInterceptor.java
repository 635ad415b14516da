/*
 * Tracks servlet-style transactions for an NIO HTTP handler whose first method argument holds the
 * servlet request in a field rather than being the request itself. getRequestFieldValue reads that
 * field reflectively and feeds both getServletRequest and onMethodBeginTracked.
 * onMethodBeginTracked also reads a value through a reflective getter and passes string values to
 * ExitCallCorrelator before deferring to the servlet base class. No response object is exposed,
 * and entry matching depends only on whether the current transaction context already has an
 * identifier. Names, log text and reflective member names come from the strings table that the
 * static block fills.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCorrelator;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ReflectiveHttpRequestData;
import com.fenvetra.ee.agent.util.FlagEncoder;
import com.fenvetra.ee.agent.util.reflect.ReflectConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ApacheHttpNioTransactionInterceptor extends ServletTransactionInterceptor {

    private static final String name;
    private static final String description;

    private static final int interceptorId = FastInterceptorClassRegistry.Id.ApacheHttpNioInterceptor.ordinal();
    private static final Logger LOG;
    /**
     * Holds six reflective member names and log messages used below, indexed by position; every
     * slot is set in the static block before any instance can exist.
     */
    private static final String strings[];
    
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
    protected Object getServletRequest(Object[] args) {
    	Object servletRequest = null;

        if (args != null) {
            if (args.length > 0) {
                servletRequest = getRequestFieldValue(args[0]);
            }
        }
        return servletRequest;
    }

    @Override
    protected Object getServletResponse(Object[] args) {
        return null;
    }
    
    protected boolean isNotConfigured() {
        return false;
    }

    @Override
    protected HttpRequestData createTransaction(TransactionContext notused, Object request, Object response, String servlet) {
        // Unlike the base class, this uses the ReflectiveHttpRequestData context and leaves the
        // authenticated flag untouched.
        ReflectiveHttpRequestData httpData = (ReflectiveHttpRequestData) notused.findContext(ReflectiveHttpRequestData.class);
        return httpData.initialize(request, response, servlet);
    }

    @Override
    public Object onMethodBeginTracked(Object target, String targetClassName, String methodName, Object[] args, int callerTag) {
        // Stays false unless a string value was read and ExitCallCorrelator returned true for it;
        // reflection failures also leave it false.
        boolean decode = false;
        
        try {
            Object[] allArgs = args;
            
            if ((allArgs != null) && (allArgs.length > 0)) {
                Object servletRequest = getRequestFieldValue(allArgs[0]);
                Object p[] = (Object[]) ReflectionUtil.invokeMethod(servletRequest, strings[0], ReflectConstants.NO_PARAMETER_TYPES, CorrelationHeaders.NO_ARGUMENTS); 
                Object correlationValue = ReflectionUtil.invokeGetter(servletRequest, strings[2]); 

                if (LOG.isDebugEnabled()) {
                    LOG.debug(strings[1] + correlationValue); 
                }
                
                if (correlationValue != null) {
                    if (correlationValue instanceof String) {
                        String val = (String) correlationValue;
                        decode = ExitCallCorrelator.processIncomingHeader(val);
                    }
                }
            }
        } catch (ReflectionException2 e) {
            // A failed reflective call is logged and swallowed, so the base class still starts
            // tracking the method.
            LOG.error(strings[3], e); 
        }

        // FlagEncoder combines the base class's tracking result and the flag into one returned
        // object.
        return FlagEncoder.encodeFlag(super.onMethodBeginTracked(target, targetClassName, methodName, args, callerTag), decode);
    }
    
    @Override
    protected boolean isMatchingEntry(Object target, String targetClass, String method, Object[] methodArgs) {
    	// Matches only when the current transaction context has no identifier yet, so a call made
    	// while an identifier is already set is not treated as an entry.
    	return StringUtils.isEmpty(TransactionMonitorService4.getInstance().getTransactionContext().getIdentifier());
    }

    private Object getRequestFieldValue(Object methodArg) {
    	Object servletRequest = null;
        try {
        	
            // grab the servlet request from the method argument
            servletRequest = ReflectionUtil.getFieldValue(methodArg, strings[5]); 
            
        } catch (ReflectionException2 e) {
            LOG.error(strings[4], e); 
        }
        
        return servletRequest;
    }

    /**
     * Each character is XORed with one of five keys chosen by its position modulo five, and the
     * interned result is returned; the same routine fills every string constant in this class.
     */
    private static String decode(String str) {
        char[] chars = str.toCharArray();
        int i = 0;
        for(char c : chars){
            switch(i % 5){
            	case 0: chars[i++] = (char)( c ^ 32 ); break; 
            	case 1: chars[i++] = (char)( c ^ 117 ); break; 
            	case 2: chars[i++] = (char)( c ^ 97 ); break; 
            	case 3: chars[i++] = (char)( c ^ 64 ); break; 
            	default: chars[i++] = (char)( c ^ 61 ); break; 
            }
        }
        return new String(chars).intern();
    }

    static {

    	description = decode(""); 
    	name = decode(""); 
    	
        strings = new String[6]; 
    	
                strings[0] = decode(""); 

                strings[1] = decode(""); 

                strings[2] = decode(""); 

                strings[3] = decode(""); 

                strings[4] = decode(""); 

                strings[5] = decode(""); 

        // The logger is created last because it needs name, which the static block assigns above.
        LOG = Logger.getLogger(name);

    }

}
