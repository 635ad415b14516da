/*
 * Instruments JMS sends as an exit call. Before the intercepted method runs, it writes a
 * correlation header into the first argument, the message, through a reflective key/value setter.
 * After the exit call completes, it copies a reflectively read value from that same argument into
 * the snapshot's detail string. When the agent is disabled, onMethodBegin still writes an empty
 * header and stops there unless RuntimeFlags.flowFlag is nonzero. All member-name and log-text
 * strings are built once in the static initializer by XOR-decoding literals.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsExitCall;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JmsExitCallInterceptor extends AbstractExitCallInterceptor2
{
	@Override
	public void onMethodBegin(MethodExecutionEnvironment exenv)
	{
		// With the agent disabled there is no transaction context, so onMethodEnter receives null
		// and writes the empty correlation header. Only a nonzero RuntimeFlags.flowFlag lets
		// processing continue into the base class.
		if (AgentContext.getInstance().isDisabled())
		{
			onMethodEnter(exenv, (TransactionContext2)null);
			if (RuntimeFlags.flowFlag == 0)
				return;
		}
		super.onMethodBegin(exenv);
	}
	
	@Override
	protected boolean isEnabledForTransaction()
	{
		return true;
	}

    @Override
    protected boolean isExitCallTracked() {
        return true;
    }

    @Override
    protected ExitCall resolveExitCall(MethodExecutionEnvironment exenv, TransactionSnapshotContext ui) {
        // Each call builds a new JmsExitCall around its own JmsCallContext bound to this
        // interceptor.
        return new JmsExitCall(exenv, new JmsCallContext(this));
    }

    @Override
    protected boolean isEntryPointEnabled()
    {
        return true;
    }
    
    @Override
    protected void onMethodEnter(MethodExecutionEnvironment exenv, TransactionContext2 tcontext)
    {
    	String correlationHeader;

    	try
    	{
    		if (this.debugEnabled)
    		{
    			logger.debug(decodedStrings[0] + exenv);
    		}
    		
            Object invokedobj = exenv.getInvokedObject();
            // Without an invoked object nothing is written, and the method returns before the
            // parameters are touched.
            if (invokedobj == null)
            {
                return;
            }
            
        	// The first argument is taken as the message. An empty parameter array throws here,
        	// and the catch block below reports it as a warning.
        	Object paramValues[] = exenv.getParamValues();
        	Object jmsMessageMBean = paramValues[0];

            // A live transaction yields a header tied to its current exit node. With no
            // transaction, an empty header is still written.
            if (tcontext != null)
            	correlationHeader = ExitCallCorrelator.correlationHeader(tcontext, tcontext.getCurrentExitNode());
            else
            	correlationHeader = ExitCallCorrelator.emptyCorrelationHeader();

            // Invokes the setter named by decodedStrings[3] on the message with a key/value pair:
            // the key is decodedStrings[2] and the value is the header computed above.
            ReflectionUtil.invokeMethodWithArgs(jmsMessageMBean, decodedStrings[3],
                    ReflectConstants.KEY_VALUE_ARG_TYPES,
                    new Object[]{decodedStrings[2], correlationHeader});
            if (!this.debugEnabled)
            {
                return;
            }
            
            logger.debug(decodedStrings[4] + correlationHeader + "");
    	}
    	catch (Exception ex)
    	{
			// Failures are printed to standard error and also logged as a warning, so no Exception
			// escapes to the instrumented method.
			ex.printStackTrace();
	        logger.warn(decodedStrings[1], ex);
    	}
    }
    
    @Override
    protected void onExitCallEnd(MethodExecutionEnvironment exenv, SnapshotExitCall xcall)
    {
    	try
    	{
    		// Reads the value named by decodedStrings[5] from the first argument and stores it as
    		// the exit call's detail. A non-String value fails the cast and is logged, and
    		// setDetailString is then not called.
    		xcall.setDetailString((String) ReflectionUtil.readValue((Object) exenv.getParamValues()[0],
    				decodedStrings[5]));
    	}
    	catch (Exception ex)
    	{
    		logger.warn(decodedStrings[6], ex);
    	}
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return  TransactionExitPointType.JMS;
    }
    	
    @Override
    public String getName()
    {
        return name;
    }
    
    /**
     * Returns the same string as getName.
     */
    public String getDescription()
    {
        return name;
    }
    

    static Logger logger;
    /**
     * Sampled once per instance at construction. The static initializer has already set logger by
     * then, and later log-level changes are not seen by this instance.
     */
    boolean debugEnabled = logger.isDebugEnabled();

    public static final String name;
    private static final String detailKey;
    private static final String[] decodedStrings;
    
    static {
        // Runs once at class load, filling every decodedStrings slot and creating logger from a
        // decoded category name. Instances read these fields, so all of them are set before any
        // constructor runs.
        decodedStrings = new String[7];
        detailKey = (xorDecode(
        		toXorChars("")));
        
        name = (xorDecode(
        		toXorChars("")));
        
        decodedStrings[0] =
        		
        		(xorDecode(
        				toXorChars("")));
        
        decodedStrings[1] =
        		
        		(xorDecode(
        				toXorChars("")));
        
        decodedStrings[2] =
        		
        		(xorDecode(
        				toXorChars("")));
        
        decodedStrings[3] =
        		
        		(xorDecode(
        				toXorChars("")));
        
        decodedStrings[4] =
        		
        		(xorDecode(
        				toXorChars("")));
        
        decodedStrings[5] =
        		
        		(xorDecode(
        				toXorChars("")));
        
        decodedStrings[6] =
        		
        		(xorDecode(
        				toXorChars("")));
        
    	logger = 
    			Logger.getLogger((xorDecode(
    			toXorChars(""))));
    }

    /**
     * Only a one-character string has its character pre-XORed with a fixed key; other lengths pass
     * through unchanged. The returned array is the one xorDecode then changes in place.
     */
    private static char[] toXorChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
        	chars[0] = (char)(chars[0] ^ 0x9);
        }

        return chars;
    }
    
	/**
	 * XORs each character with one of five keys picked by index modulo 5, so index 7 uses the case
	 * 2 key and index 9 the default key. The result is interned, so equal decoded strings share
	 * one instance.
	 */
	private static String xorDecode(char[] chars)
    {
    	for (int i = 0, length = chars.length; i < length; i++)
    	{
    		switch (i % 5)
    		{    		                

                case 0:	chars[i] = (char)(chars[i] ^ 0x61);
                        break;

                case 1:	chars[i] = (char)(chars[i] ^ 0x5c);
						break;
    		    		            
				case 2: chars[i] = (char)(chars[i] ^ 0x61);
						break;
										
				case 3: chars[i] = (char)(chars[i] ^ 0x5e);
						break;
    			
    			default: chars[i] = (char)(chars[i] ^ 9);
    					break;
    		}
    	}
    	return new String(chars).intern();
    }		     
}
