package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.rest.controller.request.MetricProvider;
import com.fenvetra.ee.rest.controller.request.RequestInfo;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ValueChangeLogger {

	private static final Logger logger = Logger.getLogger( 
			decodeString( toXoredChars( "" ) ) );

		
	/**
     * Log value change information to the agent log. 
     * 
     * @param valueName Name of the value that changed. 
     * @param fromVal The value before the change.
     * @param toVal The value after the change.
     */
    public static void logRequestInfoChange(String valueName, RequestInfo fromVal,
    		RequestInfo toVal) {
    	
    	logChange(valueName, fromVal != null ? fromVal.getValueString(): null,
    			toVal != null ? toVal.getValueString() : null);
    }

    
    /**
     * Same as {@link #logRequestInfoChange}, the name most callers use.
     */
    public static void logChanges(String valueName, RequestInfo fromVal, RequestInfo toVal) {
    	logRequestInfoChange(valueName, fromVal, toVal);
    }

    /**
     * Log value change information to the agent log. 
     * 
     * @param valueName Name of the value that changed. 
     * @param fromVal The value before the change.
     * @param toVal The value after the change.
     */
    public static void logRequestStateChange(String valueName, MetricProvider fromVal,
    		MetricProvider toVal) {
    	
    	logChange(valueName, fromVal != null ? fromVal.toString(): null,
    			toVal != null ? toVal.toString() : null);
    }
    
	
	public static void logChange(String valueName, String fromVal,
			String toVal) {


		StringBuilder sb = new StringBuilder(strings[3] + valueName + strings[5]);
		if (fromVal != null) {
			sb.append(fromVal);		
		} else {
			sb.append(strings[1]);
		}
		sb.append(strings[4] + valueName + strings[2]);
		if (toVal != null) {
			sb.append(toVal);
		} else {
			sb.append(strings[1]);
		}
		sb.append(strings[0]);		
		logger.info(sb.toString());
	}

	
	private static final String strings[] = {
				decodeString( toXoredChars( "" ) ), decodeString( toXoredChars( "" ) ), decodeString( toXoredChars( "" ) ),
				decodeString( toXoredChars( "" ) ), decodeString( toXoredChars( "" ) ), decodeString( toXoredChars( "" ) )
		};


	private static char[] toXoredChars( String rawstring )
	{
		char[] chars = rawstring.toCharArray();
		
		if( chars.length == 1 ){
			chars[0] ^= 66;
		}
		return chars;
	}
	
	
	private static String decodeString( char[] chars )
	{
		int size = chars.length;
		
		for( int i=0; i < size; i++ ){
			int key = 0;
			
			
			switch( i % 5 )	{
			case 0: key = 62; break;
			case 1: key = 24; break;
			case 2: key = 38; break;
			case 3: key = 75; break;
			default: key = 66;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		
		return (new String(chars)).intern();
	}	
}
