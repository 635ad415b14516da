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
    private final ConcurrentHashMap<String, ConcurrentLinkedQueue<Subscription>> queuesByName;
    private final Map<Class, TypeConverter> converters;
    private final ConcurrentMap<Class<? extends TypeConverter>, TypeConverter> instancesByType;
    private static final String[] strings;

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
        final Map<Class, TypeConverter> map = new HashMap<Class, TypeConverter>(5);
        map.put(String.class, new StringConverter());
        map.put(Integer.class, new IntegerConverter());
        map.put(Integer.TYPE, new IntegerConverter());
        map.put(Boolean.class, new BooleanConverter());
        map.put(Boolean.TYPE, new BooleanConverter());
        this.converters = Collections.unmodifiableMap((Map<? extends Class, ? extends TypeConverter>)map);
    }
    
    public void register(final Object o) 
    {		
        final Class<?> class1 = o.getClass();
        final BusName annotation = (BusName)class1.getAnnotation(BusName.class);
        
        String nameD = null;
        
        if (annotation != null && !annotation.name().equals("")) {
            nameD = annotation.name();
        }
        else {
            nameD = o.getClass().getSimpleName();
        }        
        
        // Falls back to the public methods if the reflective lookup yields nothing.
        Method[] array = null;
		
		try {
			final Method m = Class.class.getDeclaredMethod(strings[19]);
			m.setAccessible(true);
			array = (Method[])m.invoke(o.getClass());			
		}catch(NoSuchMethodException e)
		{
			logger.info(strings[18]);
		}catch(Exception e)
		{
			logger.error(strings[26], e);
		}finally
		{
			if(array==null)
			{
				array = class1.getMethods();
			}
		}
		
        final Method[] array2 = array;
        for (int length = array2.length, n = 0; n < length; ++n) 
        {
            final Method method = array2[n];
            final Subscribe subscribe = (Subscribe)method.getAnnotation(Subscribe.class);            
            if (subscribe != null) 
            {	
                final Class<?>[] parameterTypes = method.getParameterTypes();
                
                if (parameterTypes.length != 1)
                {    
                    throw new RuntimeException(strings[22] + method + strings[0] + class1 + strings[23] + parameterTypes.length + strings[20]);
                }
                final Class<?> class2 = parameterTypes[0];
                final TypeConverter converter = this.getConverter(class2, subscribe.converter());
                if (converter == null) {
                	
                    throw new RuntimeException(strings[27] + class2 + strings[24] + method + strings[0] + class1);
                }
                
                String trim = subscribe.name().trim();
                              
                if (trim.length() == 0) {
                    trim = this.nameFromMethod(method, class1);
                }
                final String trim2 = subscribe.qualifier().trim();
                final Subscription<?> subscription = new Subscription<Object>(method, converter, o, trim2, nameD);
                
                if (!this.queuesByName.containsKey(trim)) {
                    this.queuesByName.putIfAbsent(trim, new ConcurrentLinkedQueue<Subscription>());
                }
                
                this.queuesByName.get(trim).add(subscription);
                
                logger.info(strings[21] + trim + strings[25] + method + strings[17] + class1 + " " + this.queuesByName.get(trim).size());
            }
        }
    }
    
    // Turns the camel-case remainder of the method name after the prefix into a dash-separated lower-case name.
    private String nameFromMethod(final Method method, final Class<?> clazz) 
    {
        if (!method.getName().startsWith(prefix)) {
            throw new RuntimeException(strings[1] + method + strings[0] + clazz + strings[4] + strings[5]);
        }
        
        final StringBuilder sb = new StringBuilder();
        final char[] charArray = method.getName().toCharArray();
        
        for (int n = prefix.length(); n < charArray.length; ++n) 
        {
            final char c = charArray[n];
            if (Character.isLowerCase(c)) {
                sb.append(c);
            }
            else {
                if (n > prefix.length()) {
                    sb.append('-');
                }
                sb.append(Character.toLowerCase(c));
            }
        }
        
        if(!DefaultAgentKernel.debugEnabled)
        {
        	String dep = strings[6] + method + strings[3] + clazz + strings[2];
        	logger.warn(dep, new RuntimeException(dep));
        }
        
        return sb.toString();
    }
    
    private TypeConverter getConverter(final Class<?> key, final Class<? extends TypeConverter> clazz) {
        if (clazz == TypeConverter.class) {
            return this.converters.get(key);
        }
        TypeConverter value = this.instancesByType.get(clazz);
        if (value != null) {
            return value;
        }
        try {
            value = clazz.newInstance();
            this.instancesByType.putIfAbsent(clazz, value);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return this.instancesByType.get(clazz);
    }
    
    public boolean dispatch(final String s, final String s2) 
    {
        logger.info(strings[10] + s + strings[7] + s2);
        
        boolean b = false;
        List<Subscription> list = null;
        
        final ConcurrentLinkedQueue<Subscription> list2 = this.queuesByName.get(s);
        if (list2 != null) 
        {
            final Iterator<Subscription> iterator = list2.iterator();
            while (iterator.hasNext()) {
                final Subscription<?> subscription = iterator.next();
                try {
                    if (subscription.isActive()) {
                        subscription.deliver(s2);
                        logger.info(strings[9] + s + "" + s2 + strings[8] + subscription.getTargetName());
                        b = true;
                    }
                    else {
                        logger.info(strings[12] + s + strings[16]);
                        if (list == null) {
                            list = new ArrayList<Subscription>();
                        }
                        list.add(subscription);
                    }
                }
                catch (Exception ex) {
                    logger.error(strings[11] + s + strings[14] + Subscription.describe(subscription), ex);
                }
            }
        }
        else {
            logger.debug(strings[15] + s + strings[13]);
        }
        
        if (list != null) {
            for (final Subscription o : list) {
                list2.remove(o);
            }
        }
        return b;
    }

	private static char[] toXoredChars( String rawstring )
	{
		char[] chars = rawstring.toCharArray();
		
		if( chars.length == 1 ){
			chars[0] ^= 4;
		}
		return chars;
	}
	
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
