/*
 * Keeps one process-wide table of string settings and pushes changes to handlers registered per
 * setting name. updateProperties replaces the whole table and then calls notifyChanges, which
 * hands each registered handler its new value when it differs from the old one.
 * registerServiceHandler also delivers the current value when a handler is registered. The typed
 * getters read whichever table is current and fall back to the caller's default. setXmlConfig must
 * run before any handler is registered, because registration passes the name on to that object.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.commonservices.ServiceHandler;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.SystemProperties;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AgentConfig
{
	
	private  com.fenvetra.ee.agent.appagent.kernel.config.xml.XmlConfig xmlConfig;
	
    /**
     * Volatile and replaced as a whole rather than edited, so a reader on another thread sees
     * either the complete old table or the complete new one.
     */
    private  volatile Map<String, String> properties = null ; 
    /**
     * One handler per setting name; registering the same name again replaces the earlier handler.
     */
    private  Map<String, com.fenvetra.ee.agent.commonservices.ServiceHandler> serviceHandlers = null ; 
    
    private  Set<com.fenvetra.ee.agent.util.scrub.Scrubber> scrubbers;
    
    /**
     * Reads strings while the single instance is being built, which works only because that
     * instance is created after the static block has filled strings.
     */
    private  Logger logger  = Logger.getLogger( strings[14] );

    
    
    private static final String[] strings;
    public  static final String settingName;
    public  static final String primaryName;
    
    /**
     * Each entry passes through toXoredChars and then decodeString; strings is assigned only after
     * every entry is set.
     */
    static
    {
        String[] decoded = new String[15];
        
        primaryName = decodeString( toXoredChars( "" ));        
        settingName = decodeString( toXoredChars( "" ));
        
        decoded[0] = decodeString( toXoredChars( "" )); 
        decoded[1] = decodeString( toXoredChars( "" )); 
        decoded[2] = decodeString( toXoredChars( "" )); 
        decoded[3] = decodeString( toXoredChars( "" )); 
        decoded[4] = decodeString( toXoredChars( "" )); 
        decoded[5] = decodeString( toXoredChars( "" ));
        decoded[6] = decodeString( toXoredChars( "" ));
        decoded[7] = decodeString( toXoredChars( "" ));
        decoded[8] = decodeString( toXoredChars( "" ));
        decoded[9] = decodeString( toXoredChars( "" ));
        decoded[10] = decodeString( toXoredChars( "" ));
        decoded[11] = decodeString( toXoredChars( "" ));
        decoded[12] = decodeString( toXoredChars( "" ));
        decoded[13] = decodeString( toXoredChars( "" ));
        decoded[14] = decodeString( toXoredChars( "" ));
        
        strings = decoded;
    }
    
    /**
     * Read once at class load from a system property whose name is produced the same way as the
     * other strings.
     */
    private  static final String ownerKey = SystemProperties.getProperty( 
    						decodeString( toXoredChars( "" )));

    /**
     * Fixed at class load: true only when that system property equals settingName, so later
     * changes to the property are not seen.
     */
    private  static boolean valid = StringUtils.areEqual( ownerKey, settingName );
   
    private  AgentConfig()
    {
        serviceHandlers = new HashMap<String, com.fenvetra.ee.agent.commonservices.ServiceHandler>(11);
        properties = new HashMap<String, String>(13);
    }

    
    /**
     * Declared after the static block and the fields above, so strings is already set when the
     * constructor runs the logger initializer; moving it higher would leave strings null at that
     * point.
     */
    private static  AgentConfig instance = new AgentConfig();
    
    
    public  void setXmlConfig(com.fenvetra.ee.agent.appagent.kernel.config.xml.XmlConfig xmlConfig) {
		this.xmlConfig = xmlConfig;
	}
    
    public static  AgentConfig getInstance()
    {
        return instance;
    }
    
 
    
    public  void updateProperties( Map<String, String> props )
    {
        if( logger.isDebugEnabled() ){
            logger.debug( strings[7] + properties + strings[8] + props + "");
        }
        // Copy taken before the swap so notifyChanges can compare each handler's old value with
        // the incoming one.
        Map<String, String> oldProperties  = new HashMap<String, String>(properties);

        Map<String, String> newProperties = new HashMap<String, String>(13);
        
        com.fenvetra.ee.util.collections.CollectionUtils.putAll(newProperties, props);
        // Settings absent from props are dropped from the table, but notifyChanges skips names
        // with no new value, so their handlers are not told of the removal.
        properties = newProperties;
        // Compares against props itself rather than the new table; a handler that throws is logged
        // and the remaining handlers still run.
        notifyChanges( oldProperties, props );
    }

    public  String getProperty( String key )
    {
        return properties.get( key );
    }
    
    public  String getPropertyOrDefault( String key, String defaultValue )
    {
        String value = getProperty( key );
        
        return value != null ? value : defaultValue;
    }
    
    public  int getInt( String key, int defaultValue )
    {
        String value = getProperty( key );
        if( value == null ){
            return defaultValue;
        }
        
        // Example: "42" gives 42, while "4x" or a value beyond the int range makes parseInt throw
        // and the default is returned.
        try {
            return Integer.parseInt( value );
        }
        catch( NumberFormatException e ){
            return defaultValue;
        }
    }
    
    public  boolean getBoolean( String key, boolean defaultValue )
    {
        String s = getProperty( key );
        
        // Only the two exact spellings held in strings[12] and strings[13] are parsed, since
        // equals is case-sensitive; any other text yields the default, and Boolean.parseBoolean
        // then gives true only for a case-insensitive "true".
        if (s != null && (s.equals( strings[13] ) || s.equals( strings[12] ) ))
        {
        	return Boolean.parseBoolean( s );
        } 
        else 
        {
        	return defaultValue;
        }
    }
    
    public static  boolean isValid(){
        return valid;
    }
    
	public  void registerServiceHandler(String propertyName, com.fenvetra.ee.agent.commonservices.ServiceHandler serviceHandler) {
    	serviceHandlers.put( propertyName, serviceHandler );

    	// The handler is stored before its current value is read, so it receives later updates
    	// even when no value exists yet.
    	String initialValue = properties.get( propertyName ); 
    	
    	// A null or empty current value is not delivered; an exception from the handler here is
    	// not caught, so it reaches the caller and the name is never passed to xmlConfig.
    	if( ! StringUtils.isEmpty( initialValue ) )
    	{
    		serviceHandler.onPropertyChanged( propertyName, initialValue );
    		logger.info(strings[9] + propertyName + strings[11] + ReflectionUtil.getClassName(serviceHandler.getClass()) + 
    				strings[10] + initialValue + "");
    	}
    	// Throws a NullPointerException if setXmlConfig has not been called.
    	xmlConfig.registerProperty(propertyName);
    }
    
    
    private  void notifyChanges( Map<String, String> oldProps, Map<String, String> newProps  )
    { 
        // Iterates the registered names, not the incoming keys, so settings without a handler are
        // ignored. Example: old {a=1}, new {a=1, b=2}, handlers for a and b: a is skipped as
        // unchanged and b's handler gets "2", logged with old value null.
        for( String name : serviceHandlers.keySet() )
        {
        	String newValue = newProps.get( name );
        	
            try
            {
            	// Skip if no value or value is the same. 
            	if (newValue == null) {
            		continue;
            	}
            	String oldValue = oldProps.get( name );
            	if ( oldValue != null && oldValue.equals(newValue) ) {
            		continue;
            	}
            	
				ServiceHandler handler = serviceHandlers.get( name );
				handler.onPropertyChanged(name, newValue);
				logger.info(strings[3] + name + strings[4] + strings[2] + oldValue + strings[5] + newValue + strings[6] + ReflectionUtil.getClassName(handler.getClass()) +
						"");
            }
            catch( Exception e )
            {
                // Catching per name keeps one failing handler from stopping notification of the
                // others.
                logger.error( strings[0] + name + strings[1] + newValue, e );
            }
        }
    }
    
    public  Set<com.fenvetra.ee.agent.util.scrub.Scrubber> getScrubbers()
    {
        return scrubbers;
    }

    public  void setScrubbers( Set<com.fenvetra.ee.agent.util.scrub.Scrubber> scrubbers )
    {
        this.scrubbers = scrubbers;
    }

/**
 * A one-character array gets an extra XOR with 19 before decodeString runs; empty or longer arrays
 * pass through unchanged.
 */
private static char[] toXoredChars( String rawstring )
{
	char[] chars = rawstring.toCharArray();
	
	if( chars.length == 1 ){
		chars[0] ^= 19;
	}
	return chars;
}

/**
 * XORs each character in place with a key chosen by its position modulo 5, so the five keys repeat
 * every five characters; interning makes equal results share one String instance.
 */
private static String decodeString( char[] chars )
{
	int size = chars.length;
	
	for( int i=0; i < size; i++ ){
		int key = 0;
		
		
		switch( i % 5 )	{
		case 0: key = 102; break;
		case 1: key = 62; break;
		case 2: key = 41; break;
		case 3: key = 69; break;
		default: key = 19;
		}
		chars[i] = (char) (chars[i] ^ key);
	}
	
	return (new String(chars)).intern();
}
}
