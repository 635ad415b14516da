/*
 * Registers the EUM injected filter on a web application context that is known only as an Object.
 * It first gets the context's class loader by calling a no-argument method on it and has
 * EumFilterBootstrap load the filter classes through that loader; if this fails, the error is
 * logged and no filter is registered. It then looks up a five-parameter method on the context by
 * name and invokes it with a filter name, EUMInjectedFilter's class name and the mapping array.
 * Method names and log messages are built at class load by the private string helpers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter.EUMInjectedFilter;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Registers the EUM injection filter on a web application context through reflection.
 */
public class FilterInstaller {
    private static final Logger logger = com.fenvetra.util.org.apache.log4j.Logger.getLogger(xorToString(toXorChars("")));
    private static final String[] strings = new String[]{xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars(""))};

    /**
     * The lookup needs this exact parameter order: two Strings, two String arrays, then a Map.
     */
    private static final Class[] filterParamTypes = new Class[]{String.class, String.class, String[].class, String[].class, Map.class};
    private static final String[] filterNames = new String[]{xorToString(toXorChars(""))};

    public static void installFilter(Object webctx) {

        try {
            // If the method's result is not a ClassLoader, the cast throws and is handled like any
            // other failure, so the registration step below never runs.
            ClassLoader loader = (ClassLoader) ReflectionUtil.invokeNoArgMethod(webctx, strings[4]);
            EumFilterBootstrap.loadFilterClasses(loader);
        } catch (Exception e) {
            logger.error(strings[0], e);
            return;
        }
        try {
            Method addFilter = ReflectionUtil.findMethod(strings[3], webctx, filterParamTypes);
            // A context with no matching method is skipped without any log.
            if (addFilter != null) {
                // setAccessible lets a method that is not public be invoked as well.
                addFilter.setAccessible(true);
                // The last two arguments, the String array and the Map, are passed as null.
                addFilter.invoke(webctx, strings[1], EUMInjectedFilter.class.getName(), filterNames, null, null);
            }
        } catch (Exception e) {
            // Only the context's class name goes to the logger; the exception itself is printed to
            // standard error.
            logger.error(strings[2] + webctx.getClass().getName());
            e.printStackTrace();
        }

    }


    // Single-character strings get an extra xor before the rolling key is applied
    private static char[] toXorChars(String str) {
        // A one-character string is xored with 117 here, before the position-0 key is applied in
        // xorToString.
        char[] charArray = str.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char) (charArray[0] ^ 117);
        }
        return charArray;
    }

    // Applies a rolling five-value xor key
    private static String xorToString(char[] charArray) {
        // The keys cycle by index modulo 5 through 115, 1, 69, 88 and 117, and each character is
        // changed in place.
        for (int i = 0, len = charArray.length; i < len; i++) {
            char c = charArray[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 117;
                    break;
            }
            charArray[i] = (char) (c ^ key);
        }
        return new String(charArray).intern();
    }

}
