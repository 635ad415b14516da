/*
 * Lets agent code work with request objects of an HTTP client library it cannot link against,
 * making every call by reflection with names taken from a static string table. A caller checks a
 * request with isInstanceOf, then calls attachContext or addHeader. Both of those first call
 * readFlag and return early when it is true. createContextObject loads the context class through
 * the request's class loader and builds it from the parameter's key, value, name, port and path.
 * ReflectionException2 failures are caught and logged unless marked suppressed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.util.org.apache.log4j.Logger;
import com.fenvetra.ee.agent.util.reflect.ReflectConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.reflect.ClassNameUtil;

/**
 * Singleton that works through reflection on request objects of an HTTP client which may or may not be present in
 * the JVM. It checks whether an object implements the request context interface, attaches a context object built
 * from a {@link HttpRequestParam} and adds headers to it.
 */
@SuppressWarnings("boxing")
public class RequestContextAttacher
{
	private static Logger logger;
	
	private static final String className;
	private static final RequestContextAttacher INSTANCE;
	/**
	 * Entries act as class names, method names and log messages by fixed index, so reordering them
	 * changes which call or message each method uses.
	 */
	private static final String[] strings;
	
	static
	{
		className = unscramble(toCharArray(""));
		strings = new String[] {unscramble(toCharArray(""))
                                   , unscramble(toCharArray(""))
                                   , unscramble(toCharArray(""))
                                   , unscramble(toCharArray(""))
                                   , unscramble(toCharArray(""))
                                   , unscramble(toCharArray(""))
                                   , unscramble(toCharArray(""))
                                   , unscramble(toCharArray(""))
                                   , unscramble(toCharArray(""))
                                   , unscramble(toCharArray(""))
                                   , unscramble(toCharArray(""))
                                   , unscramble(toCharArray("")),
        };
		logger = Logger.getLogger(unscramble(toCharArray("")));
		INSTANCE = new RequestContextAttacher();
	}
	
	public static final RequestContextAttacher getInstance()
	{
		return INSTANCE;
	}
	
	public boolean isInstanceOf(Object request)
	{
		if (request == null)
		{
			return false;
		}
		
		Class<?> contextType = null;
		
		try
		{
			// The class is loaded without initialization through the request's own loader, because
			// the client library may be visible only there; if it is absent, the request cannot be
			// of that type.
			contextType = ReflectionUtil.loadClass(className, false, request.getClass().getClassLoader());
		}
		catch (ClassNotFoundException e)
		{
			logger.warn(strings[9]);
			return false;
		}
		
		return ReflectionUtil.isInstance(contextType, request);
	}
	
	public boolean readFlag(Object request)
	{
		boolean flag = false;
		
		try
		{
			Boolean value = (Boolean) ReflectionUtil.invokeNoArgs(request, strings[5]);
			flag = value.booleanValue();
		}
		catch (ReflectionException2 e)
		{
			if (e.isSuppressed() == false)
			{
				logger.warn(strings[4] + request, e);
			}
			
			// A flag that cannot be read counts as set, so attachContext and addHeader then leave
			// the request alone.
			flag = true;
		}
		
		return flag;
	}
	
	public void attachContext(Object request, HttpRequestParam param)
	{
		if (readFlag(request) == true)
		{
			logger.debug(strings[6]);
			return;
		}
		
		try
		{
			// The request's loader is used so the context class comes from the same library copy
			// as the request.
			ClassLoader classLoader = ClassNameUtil.getClassLoader(request);
			Object context = createContextObject(param, classLoader);
			// The setter is looked up by the context's exact runtime class.
			ReflectionUtil.invokeMethod(request, strings[7], new Class[] {context.getClass()}, new Object[] {context});
		}
		catch (ReflectionException2 e)
		{
			if (e.isSuppressed() == false)
			{
				logger.warn(strings[8] + request);
			}
		}
	}
	
	public void forceAttachContext(Object request, HttpRequestParam param)
	{
		// This changes the caller's param object in place before the normal attach, which still
		// skips requests whose flag is set.
		param.setLevel(0);
		attachContext(request, param);
	}
	
	private Object createContextObject(HttpRequestParam param, ClassLoader classLoader) throws ReflectionException2
	{
		Object context = null;
		
		try
		{
			// Unlike the check in isInstanceOf, the class is loaded with initialization, since an
			// instance is created right after.
			Class<?> contextClass = ReflectionUtil.loadClass(strings[2], true, classLoader);
			context = ReflectionUtil.newInstance(contextClass, ReflectConstants.TWO_ARG_TYPES, new Object[] {param.getKey(), param.getValue()});
			ReflectionUtil.invokeMethod(context, strings[0], ReflectConstants.ONE_ARG_TYPES, new Object[] {param.getName()});
			ReflectionUtil.invokeMethod(context, strings[3], ReflectConstants.INT_ARG_TYPES, new Object[] {param.getPort()});
			ReflectionUtil.invokeMethod(context, strings[1], ReflectConstants.STRING_ARG_TYPES, new Object[] {param.getPath()});
		}
		catch (ClassNotFoundException e)
		{
			// Wrapping gives callers a single exception type, so attachContext logs a missing
			// class like any other reflection failure.
			throw new ReflectionException2(e);
		}
		
		return context;
	}
	
	public void addHeader(Object request, String name, String value)
	{
		if (readFlag(request) == true)
		{
			return;
		}
		
		try
		{
			// The two strings are passed to a method looked up with the two-argument signature.
			ReflectionUtil.invokeMethod(request, strings[10], ReflectConstants.TWO_ARG_TYPES, new String[] {name, value});
		}
		catch (ReflectionException2 e)
		{
			if (e.isSuppressed() == false)
			{
				logger.warn(strings[11], e);
			}
		}
	}


    /**
     * A single-character input is XORed here and again in unscramble.
     */
    private static char[] toCharArray(String s){
        char[] chars = s.toCharArray();
        // strings shorter than two characters get an extra XOR on their first character
        if(chars.length == 1){
            char c = chars[0];
            c ^= 70;
            chars[0] = c;
        }

        return chars;
    }

    /**
     * Each character is XORed with a key that cycles through five values by position; for example,
     * index 7 uses the same value as index 2. The array is changed in place and the resulting
     * string is interned.
     */
    private static String unscramble(char[] chars){
        for(int i=0, l = chars.length; i<l; i++){
            char c = chars[i];
            c ^= ((i % 5 == 0) ? 80 :
                    (i % 5 == 1) ? 125 :
                    (i % 5 == 2) ? 123 :
                    (i % 5 == 3) ? 79 :
                    70);

            chars[i] = c;
        }
        return new String(chars).intern();
    }
}
