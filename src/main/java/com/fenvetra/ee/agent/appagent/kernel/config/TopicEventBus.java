/*
 * Routes string values published on named topics to methods of registered objects. register scans
 * a subscriber's methods for Subscribe, works out each method's topic and a TypeConverter for its
 * single parameter, and appends a Subscription to that topic's queue. dispatch walks the queue for
 * one topic, delivers the value to each active subscription and removes the inactive ones
 * afterwards. Converters come either from a fixed map keyed by parameter type or from a cache
 * holding one instance per named converter class, shared by all subscribers.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.DefaultAgentKernel;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

public class TopicEventBus
{
	private static final Logger logger;
			
	public static final String prefix;
    /**
     * One lock-free queue per topic, so register and dispatch may run on different threads without
     * extra locking.
     */
    private final ConcurrentHashMap<String, ConcurrentLinkedQueue<Subscription>> queuesByName;
    /**
     * Built-in converters keyed by parameter type; read-only after construction.
     */
    private final Map<Class, TypeConverter> converters;
    /**
     * One shared instance per custom converter class, created on first use.
     */
    private final ConcurrentMap<Class<? extends TypeConverter>, TypeConverter> instancesByType;
    private static final String[] strings;

    /**
     * prefix and every entry of strings are set here before any instance can exist, since register
     * and nameFromMethod read them.
     */
    static
    {
        String[] decoded = new String[28];
        prefix = decodeString( toXoredChars( "" ) );
        decoded[0] = decodeString( toXoredChars( "" ) );
        decoded[1] = decodeString( toXoredChars( "" ) );
        decoded[2] = decodeString( toXoredChars( "" ) );
        decoded[3] = decodeString( toXoredChars( "" ) );
        decoded[4] = decodeString( toXoredChars( "" ) );
        decoded[5] = decodeString( toXoredChars( "" ) );
        decoded[6] = decodeString( toXoredChars( "" ) );
        decoded[7] = decodeString( toXoredChars( "" ) );
        decoded[8] = decodeString( toXoredChars( "" ) );
        decoded[9] = decodeString( toXoredChars( "" ) );
        decoded[10] = decodeString( toXoredChars( "" ) );
        decoded[11] = decodeString( toXoredChars( "" ) );
        decoded[12] = decodeString( toXoredChars( "" ) );
        decoded[13] = decodeString( toXoredChars( "" ) );
        decoded[14] = decodeString( toXoredChars( "" ) );
        decoded[15] = decodeString( toXoredChars( "" ) );
        decoded[16] = decodeString( toXoredChars( "" ) );
        decoded[17] = decodeString( toXoredChars( "" ) );
        decoded[18] = decodeString( toXoredChars( "" ) );
        decoded[19] = decodeString( toXoredChars( "" ) );
        decoded[20] = decodeString( toXoredChars( "" ) );
        decoded[21] = decodeString( toXoredChars( "" ) );
        decoded[22] = decodeString( toXoredChars( "" ) );
        decoded[23] = decodeString( toXoredChars( "" ) );
        decoded[24] = decodeString( toXoredChars( "" ) );
        decoded[25] = decodeString( toXoredChars( "" ) );
        decoded[26] = decodeString( toXoredChars( "" ) );
        decoded[27] = decodeString( toXoredChars( "" ) );
        strings = decoded;
        logger = Logger.getLogger( decodeString( toXoredChars( "" ) ) );
    }
    
    public TopicEventBus() {
        this.queuesByName = new ConcurrentHashMap<String, ConcurrentLinkedQueue<Subscription>>(256);
        this.instancesByType = new ConcurrentHashMap<Class<? extends TypeConverter>, TypeConverter>();
        // Primitive and boxed int and boolean get separate instances of the same converter class,
        // so a parameter declared as int or Integer resolves alike.
        final Map<Class, TypeConverter> defaultConverters = new HashMap<Class, TypeConverter>(5);
        defaultConverters.put(String.class, new StringConverter());
        defaultConverters.put(Integer.class, new IntegerConverter());
        defaultConverters.put(Integer.TYPE, new IntegerConverter());
        defaultConverters.put(Boolean.class, new BooleanConverter());
        defaultConverters.put(Boolean.TYPE, new BooleanConverter());
        this.converters = Collections.unmodifiableMap((Map<? extends Class, ? extends TypeConverter>)defaultConverters);
    }
    
    public void register(final Object subscriber) 
    {		
        // subscriber must be non-null, since getClass on null throws a NullPointerException.
        final Class<?> subscriberClass = subscriber.getClass();
        final BusName annotation = (BusName)subscriberClass.getAnnotation(BusName.class);
        
        String subscriberName = null;
        
        // An empty name in BusName counts as absent and the simple class name is used instead.
        if (annotation != null && !annotation.name().equals("")) {
            subscriberName = annotation.name();
        }
        else {
            subscriberName = subscriber.getClass().getSimpleName();
        }        
        
        // Falls back to the public methods if the reflective lookup yields nothing.
        Method[] methods = null;
		
		// Looks up a no-argument method on Class itself by the name in strings[19], opens it and
		// invokes it on the subscriber's class, expecting a Method array back.
		try {
			final Method lookup = Class.class.getDeclaredMethod(strings[19]);
			lookup.setAccessible(true);
			methods = (Method[])lookup.invoke(subscriber.getClass());			
		}catch(NoSuchMethodException e)
		{
			logger.info(strings[18]);
		}catch(Exception e)
		{
			logger.error(strings[26], e);
		}finally
		{
			// Whatever happened above, methods ends non-null; getMethods gives the public methods,
			// inherited ones included.
			if(methods==null)
			{
				methods = subscriberClass.getMethods();
			}
		}
		
        final Method[] allMethods = methods;
        for (int count = allMethods.length, index = 0; index < count; ++index) 
        {
            final Method method = allMethods[index];
            final Subscribe subscribe = (Subscribe)method.getAnnotation(Subscribe.class);            
            if (subscribe != null) 
            {	
                final Class<?>[] parameterTypes = method.getParameterTypes();
                
                // The first method with a parameter count other than one aborts registration, and
                // subscriptions already added for earlier methods of the same subscriber stay in
                // their queues.
                if (parameterTypes.length != 1)
                {    
                    throw new RuntimeException(strings[22] + method + strings[0] + subscriberClass + strings[23] + parameterTypes.length + strings[20]);
                }
                final Class<?> parameterType = parameterTypes[0];
                final TypeConverter converter = this.getConverter(parameterType, subscribe.converter());
                // A missing converter for the parameter type aborts registration the same way.
                if (converter == null) {
                	
                    throw new RuntimeException(strings[27] + parameterType + strings[24] + method + strings[0] + subscriberClass);
                }
                
                String topic = subscribe.name().trim();
                              
                // A blank name in Subscribe means the topic is derived from the method name.
                if (topic.length() == 0) {
                    topic = this.nameFromMethod(method, subscriberClass);
                }
                final String qualifier = subscribe.qualifier().trim();
                final Subscription<?> subscription = new Subscription<Object>(method, converter, subscriber, qualifier, subscriberName);
                
                // putIfAbsent keeps a single queue when two threads register the same new topic at
                // once; get then returns whichever queue won.
                if (!this.queuesByName.containsKey(topic)) {
                    this.queuesByName.putIfAbsent(topic, new ConcurrentLinkedQueue<Subscription>());
                }
                
                // Nothing checks for an existing subscription, so registering the same object
                // twice queues it twice.
                this.queuesByName.get(topic).add(subscription);
                
                logger.info(strings[21] + topic + strings[25] + method + strings[17] + subscriberClass + " " + this.queuesByName.get(topic).size());
            }
        }
    }
    
    // Turns the camel-case remainder of the method name after the prefix into a dash-separated lower-case name.
    private String nameFromMethod(final Method method, final Class<?> clazz) 
    {
        // Method names must begin with prefix; otherwise registration stops with an exception.
        if (!method.getName().startsWith(prefix)) {
            throw new RuntimeException(strings[1] + method + strings[0] + clazz + strings[4] + strings[5]);
        }
        
        final StringBuilder sb = new StringBuilder();
        final char[] charArray = method.getName().toCharArray();
        
        // Example: a method named prefix followed by "MaxPoolSize" yields "max-pool-size". The
        // first character after prefix never gets a dash, and any non-lowercase character, digits
        // included, starts a new part, so "Pool2" becomes "pool-2".
        for (int index = prefix.length(); index < charArray.length; ++index) 
        {
            final char c = charArray[index];
            if (Character.isLowerCase(c)) {
                sb.append(c);
            }
            else {
                if (index > prefix.length()) {
                    sb.append('-');
                }
                sb.append(Character.toLowerCase(c));
            }
        }
        
        // The warning, with a stack trace, is logged only while DefaultAgentKernel.debugEnabled is
        // false.
        if(!DefaultAgentKernel.debugEnabled)
        {
        	String message = strings[6] + method + strings[3] + clazz + strings[2];
        	logger.warn(message, new RuntimeException(message));
        }
        
        return sb.toString();
    }
    
    private TypeConverter getConverter(final Class<?> type, final Class<? extends TypeConverter> converterClass) {
        // Passing TypeConverter itself as the class selects the built-in map; a parameter type
        // outside its five keys gets null, which register turns into an exception.
        if (converterClass == TypeConverter.class) {
            return this.converters.get(type);
        }
        TypeConverter converter = this.instancesByType.get(converterClass);
        if (converter != null) {
            return converter;
        }
        try {
            // Needs an accessible no-argument constructor; if creation fails, the trace is printed
            // and the lookup below returns null unless another thread stored an instance.
            converter = converterClass.newInstance();
            // putIfAbsent lets two threads race on first use while both end up returning the same
            // stored instance.
            this.instancesByType.putIfAbsent(converterClass, converter);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return this.instancesByType.get(converterClass);
    }
    
    public boolean dispatch(final String topic, final String value) 
    {
        logger.info(strings[10] + topic + strings[7] + value);
        
        boolean delivered = false;
        // Created only once an inactive subscription is found.
        List<Subscription> inactive = null;
        
        final ConcurrentLinkedQueue<Subscription> subscriptions = this.queuesByName.get(topic);
        if (subscriptions != null) 
        {
            // The queue's iterator is weakly consistent, so subscriptions added during a dispatch
            // do not make it throw and may or may not receive this value.
            final Iterator<Subscription> iterator = subscriptions.iterator();
            while (iterator.hasNext()) {
                final Subscription<?> subscription = iterator.next();
                try {
                    if (subscription.isActive()) {
                        // delivered turns true only after a delivery completes without exception;
                        // an exception from one subscriber is logged and the rest still receive
                        // the value.
                        subscription.deliver(value);
                        logger.info(strings[9] + topic + "" + value + strings[8] + subscription.getTargetName());
                        delivered = true;
                    }
                    else {
                        logger.info(strings[12] + topic + strings[16]);
                        if (inactive == null) {
                            inactive = new ArrayList<Subscription>();
                        }
                        inactive.add(subscription);
                    }
                }
                catch (Exception ex) {
                    logger.error(strings[11] + topic + strings[14] + Subscription.describe(subscription), ex);
                }
            }
        }
        else {
            logger.debug(strings[15] + topic + strings[13]);
        }
        
        // Removal waits until iteration ends; a subscription whose delivery threw stays queued.
        if (inactive != null) {
            for (final Subscription subscription : inactive) {
                subscriptions.remove(subscription);
            }
        }
        // False when the topic has no queue, when every subscription is inactive, or when every
        // delivery threw.
        return delivered;
    }

	/**
	 * A one-character array gets an extra XOR with 4 before decodeString runs; empty or longer
	 * arrays pass through unchanged.
	 */
	private static char[] toXoredChars( String rawstring )
	{
		char[] chars = rawstring.toCharArray();
		
		if( chars.length == 1 ){
			chars[0] ^= 4;
		}
		return chars;
	}
	
	/**
	 * XORs each character in place with a key chosen by its position modulo 5, repeating every
	 * five characters, and interns the result.
	 */
	private static String decodeString( char[] chars )
	{
		int size = chars.length;
		
		for( int i=0; i < size; i++ ){
			int key = 0;
			
			switch( i % 5 )	{
			case 0: key = 51; break;
			case 1: key = 20; break;
			case 2: key = 66; break;
			case 3: key = 107; break;
			default: key = 4;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		
		return (new String(chars)).intern();
	}
}
