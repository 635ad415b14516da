/*
 * Supplies the reflective reads that CQLRemotingExitPointInterceptor needs for a Datastax exit
 * point. The invoked object is used as the inner object. The first argument is resolved by reading
 * a named field of the first parameter, and usability is probed with a no-arg call on the object
 * passed in. No target object is given, and every string these methods use is rebuilt once in the
 * static initializer through stringToChars and decodeString.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * DatastaxReflectionInterceptor
 * 
 * Intercepts Datastax exit points and reads the objects it needs reflectively.
 * 
 */
public class DatastaxReflectionInterceptor extends CQLRemotingExitPointInterceptor
{
	final private static String description = decodeString(stringToChars(""));
	final private static String name = decodeString(stringToChars(""));
	final private static String strings[];
	private static final int interceptorId = FastInterceptorClassRegistry.Id.Datastax1ExitPointInterceptor.ordinal();
    private static final Logger logger =
            Logger.getLogger(decodeString(stringToChars(""))); 

	@Override
	protected Object readInnerObject(Object asObject, Object[] parameterValues)
	{
		return asObject;
	}

	@Override
	protected Object readFirstArgument(Object asObject, Object[] parameterValues) throws ReflectionException
	{
		// With no captured arguments this returns null instead of reading; a ReflectionException
		// from the field read propagates to the caller.
		if (parameterValues != null && parameterValues.length >= 1)
		{
			return ReflectionUtil.getFieldValue(parameterValues[0], strings[0]);
		}
		return null;
	}

	@Override
	protected Object isUsable(Object contextClassLoader)
			throws ReflectionException
	{
		// Returns the result of the no-arg method named by strings[1] unchanged; the base class
		// decides what that result means.
		return ReflectionUtil.invokeNoArgMethod(contextClassLoader, strings[1] );
	}

	@Override
	protected Object getTargetObject(Object asObject, Object[] parameterValues)
	{
		return null;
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
	

    private  static char[] stringToChars(String asciiStr){
    	char[] chars = asciiStr.toCharArray(); 
    	// A one-char input gets an extra XOR here, and decodeString then XORs position 0 again.
    	if(chars.length == 1)
    		chars[0]=(char) (chars[0] ^ 83);
    	return chars;
    }
    
    /**
     * Rebuilds the string in place by XOR-ing each char with one of five keys picked by index mod
     * 5, so chars 0 and 5 share a key. The result is interned.
     */
    private static String decodeString(char[] chars) { 
        for(int x = 0, l = chars.length; x<l;x++) {  
            switch(x%5) {
            	
            	case 0: 
			chars[x] = (char) (chars[x] ^ (char)20);
			break;
            	case 1: 
			chars[x] = (char) (chars[x] ^ 60);
			break;
            	case 2: 
			chars[x] = (char) (chars[x] ^ (char) 25);
			break;
            	case 3: 
			chars[x] = (char) (chars[x] ^ (char) 94);
			break;
            	default: 
			chars[x] = (char) (chars[x] ^ (char) 83);
			break;  

        }       
    } 
    return new String(chars).intern();
    } 
   
	
   static {
	   // Index 0 is the field name read by readFirstArgument, and index 1 is the method name
	   // called by isUsable.
	   String[] decoded = {
			   decodeString(stringToChars("")),
			   decodeString(stringToChars(""))
	   };
	   strings = decoded;
   }
}
