/*
 * Holds the process-wide switch that WebMethodsExitInterceptor checks before attaching exit call
 * ids. As a service property listener, it updates the flag only when the watched property name
 * arrives, and logs the new value. The flag starts true until such a change is received.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebMethodsSettings implements ServicePropertyListener
{
	private static final Logger LOGGER = Logger.getLogger(decodeString(encodeChars(""))); //$NON-NLS-1$
	
	/**
	 * volatile so a value written on the listener's thread is seen by interceptor threads without
	 * locking.
	 */
	private volatile boolean enabled = defaultEnabled;
	private static final String PROPERTY_NAME = decodeString(encodeChars(""));
	private static final String MESSAGE_FORMAT = decodeString(encodeChars("")); //$NON-NLS-1$
	private static final boolean defaultEnabled = true;

	/**
	 * Created eagerly during class initialization; the protected constructor leaves getInstance as
	 * the shared access point.
	 */
	private static final WebMethodsSettings INSTANCE = new WebMethodsSettings();
	
	protected WebMethodsSettings() 
	{
	}

	public void servicePropertyChanged(String serviceName, String propertyName, String propertyValue)
	{
		// serviceName is ignored, so this property from any service toggles the flag.
		if (PROPERTY_NAME.equals(propertyName)) 
		{
			// defaultEnabled (true) is passed to StringUtils.toBoolean as its fallback.
			enabled = StringUtils.toBoolean(propertyValue, defaultEnabled);
			String msg = String.format(MESSAGE_FORMAT, PROPERTY_NAME, Boolean.valueOf(enabled));
			LOGGER.info(msg);
		}
	}

	public static WebMethodsSettings getInstance()
	{
		return INSTANCE;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	private static char[] encodeChars(String str) {
		char[] tempStringAsCharArray = str.toCharArray();
		
		if(tempStringAsCharArray.length == 1)
			tempStringAsCharArray[0] ^= 'z';
		
		return tempStringAsCharArray;
	}
	
	/**
	 * XORs each char in place with the key for index mod 5: 74, 94, 22, 98, 122. The result is
	 * interned.
	 */
	private static String decodeString(char[] stringAsCharArray)  {
		
		int len = stringAsCharArray.length;
		
		for(int i = 0; i < len; i++) {
			int currentInt;
			char currentChar = stringAsCharArray[i];
			
			switch(i % 5) {
				case 0:
					currentInt = 74;
					break;
				case 1:
					currentInt = 94;
					break;
				case 2:
					currentInt = 22;
					break;
				case 3:
					currentInt = 98;
					break;
				default:
					currentInt = 122;
			}
			
			stringAsCharArray[i] = (char) (currentChar ^ currentInt);
		}
		
		return (new String(stringAsCharArray)).intern();
	}
}
