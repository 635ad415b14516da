/*
 * Collects name/value pairs from the arguments of intercepted calls into a shared ClassNameStore
 * when a method is entered. Which entries of the strings table match the method name decides the
 * source: a map walked entry by entry, an object whose elements come from an iterator or a list it
 * holds, or a plain key/holder pair. Every pair ends in processEntry, which reads a string from
 * the holder, trims it and stores it. Failures are caught and logged here rather than thrown, and
 * nothing happens on method end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PropertyMapInterceptor
        extends AbstractInterceptor
{
    /**
     * Default constructor
     *
     */
    public PropertyMapInterceptor()
    {
        // Delegates to the injecting constructor with the store from ClassNameCache.getInstance(),
        // so default-built interceptors write into that instance.
        this(ClassNameCache.getInstance());
    }

    /**
     * Constructor with injectable property registry
     *
     */
    public PropertyMapInterceptor(ClassNameStore registry)
    {
        resolver = registry;
    }

    /**
     * @see com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor#onMethodBeginTracked(Object, String, String, Object[], int)
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] methodArguments, int classMask)
    {
        // Read once per call: when RuntimeFlags.flagNf is true, each scan below stops after its
        // first element, and each branch falls through to the later name checks instead of
        // returning.
        boolean c = RuntimeFlags.flagNf;
        try
        {
            if (methodName.equals(strings[6]))
            {
                // Only null is guarded here; an empty array makes the index below throw, and the
                // catch at the end logs that.
                if (methodArguments == null || methodArguments[0] == null)
                    return null;

                // A non-Map argument fails this cast, and non-String keys fail when read in the
                // loop; both failures land in the catch below.
                Map<String, ?> beans = (Map) methodArguments[0];
                for (Map.Entry<String, ?> entry : beans.entrySet())
                {
                    processEntry(entry.getKey(), entry.getValue());
                    if (c) break;
                }
                if (!c) return null;
            }

            if (methodName.equals(strings[7]))
            {
                if (methodArguments == null || methodArguments[0] == null)
                    return null;

                // The member named by strings[9] picks the source: if the argument has it,
                // elements come from an iterator it exposes, otherwise from the list it holds.
                if (ReflectionUtil.findMember(methodArguments[0], strings[9]) != null)
                {
                    processIterator(methodArguments[0]);
                    if (c) processList(methodArguments[0]);
                }
                else
                {
                    processList(methodArguments[0]);
                }
                if (!c) return null;
            }

            if (methodName.equals(strings[5]))
            {
                processArgs(methodArguments);
            }
        }
        catch (Throwable t)
        {
            if (t instanceof ReflectionException2)
            {
                // Suppressed reflection failures end the call silently; others are logged, and
                // with the flag set the flow also reaches the log below, so the same failure is
                // recorded twice.
                if (((ReflectionException2)t).isSuppressed())
                    return null;
                else
                    LOGGER.error(strings[8], t);
                if (!c) return null;
            }
            LOGGER.error(strings[8], t);
        }

        return null;
    }

    /**
     * @see com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor#onMethodEndTracked(Object, Object, String, String, Object[], Throwable, Object, int)
     */
    public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] methodArguments, Throwable thrownException, Object state, int classMask)
    {
    }

    /**
     * Scans properties from a Iterator.
     *
     * @param arg The argument
     * @throws ReflectionException2 if a member can't be read
     */
    private void processIterator(Object arg)
            throws ReflectionException2
    {
        boolean c = RuntimeFlags.flagNf;
        // The iterator is read from the argument's member strings[4]; processList handles its list
        // in the same way, element by element.
        Iterator<?> iterator = (Iterator<?>) ReflectionUtil.readValue(arg, strings[4]);
        while (iterator.hasNext())
        {
            Object prop = iterator.next();
            // Each element's key is reached in two reflective steps, strings[2] then strings[1],
            // while the element itself is passed on as the holder of the value.
            String key = (String) ReflectionUtil.readValueChain
                (prop, new String[] { strings[2], strings[1] } );
            processEntry(key, prop);
            if (c) break;
        }
    }

    /**
     * Scans properties from a List.
     *
     * @param arg The argument
     * @throws ReflectionException2 if a member can't be read
     */
    private void processList(Object arg)
            throws ReflectionException2
    {
        boolean c = RuntimeFlags.flagNf;
        List<?> list = (List<?>) ReflectionUtil.readValue(arg, strings[3]);
        Iterator<?> it = list.iterator();
        while (it.hasNext())
        {
            Object prop = it.next();
            String key = (String) ReflectionUtil.readValueChain
                (prop, new String[] { strings[2], strings[1] } );
            processEntry(key, prop);
            if (c) break;
        }
    }

    /**
     * Scans properties as String, String.
     *
     * @param args The arguments
     * @throws ReflectionException2 if a field can't be accessed
     */
    private void processArgs(Object[] args)
            throws ReflectionException2
    {
        // Key and holder must fill the first two slots; extra arguments are ignored, and a null in
        // either slot skips the call without error.
        if (args == null || args.length < 2)
            return;

        String key;
        if ((args[0] == null) || (args[1] == null))
            return;
        key = (String)args[0];
        processEntry(key, args[1]);
    }

    /**
     * Registers a Property (if not already in cache).
     *
     * @param key The resolved key
     * @param obj The object to read the value from
     * @return true if a value was successfully stored
     * @throws ReflectionException2 if a field can't be accessed
     */
    private boolean processEntry(String key, Object obj)
            throws ReflectionException2
    {
        // Keys starting with strings[11] are never stored, and a key the resolver already returns
        // a name for is left alone, so the first stored value wins; a null key throws here.
        if (!key.startsWith(strings[11]) && resolver.lookupName(key) == null)
        {
            String val = (String) ReflectionUtil.readValue(obj, strings[10]);
            if (val != null)
            {
                // Only the text after the first colon is kept: "a:b:c" gives index 1 and stores
                // "b:c", while a value with no colon is stored whole.
                int i = val.indexOf(':');
                if (i != -1)
                    val = val.substring(i + 1);
                return resolver.storeName(key, val);
            }
        }
        return false;
    }

    public int getInterceptorId()
    {
        // The id is the ordinal of a constant in the registry's Id enum, so reordering that enum
        // changes the id reported here.
        return FastInterceptorClassRegistry.Id.CastorClassDescriptorResolverInterceptor.ordinal();
    }

    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    public boolean shouldCallOnMethodEnd()
    {
        return false;
    }

    public boolean shouldPassReturnValueToOnMethodEnd()
    {
        return false;
    }

    public String getName()
    {
        return strings[0];
    }

    public String getDescription()
    {
        return strings[12];
    }

    // ========================= helper methods and static fields

    /**
     * This field contains interned Strings.
     */
    private static final String[] strings;
    static
    {
        strings = new String[]
                {xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars(""))};
    }
    private final ClassNameStore resolver;

    private static final Logger LOGGER;
    static
    {
        LOGGER = Logger.getLogger(xorDecode(toXorChars("")));
    }

    private static char[] toXorChars(String s)
    {
        char[] cc = s.toCharArray();
        // Only one-character strings get an extra XOR with 0x44 before the cyclic pass; other
        // lengths, including empty, pass through unchanged.
        if (cc.length == 1) cc[0] ^= 0x44;
        return cc;
    }

    // Each character is XORed with a key that cycles every five positions.
    private static String xorDecode(char[] cc)
    {
        // The array is changed in place, with each key chosen by position modulo 5; index 7, for
        // example, uses the case 2 key, and the result is interned.
        for (int c = 0, cLen = cc.length; c < cLen; c++)
        {
            int key;
            switch (c % 5)
            {
                case 0: key = 108; break;
                case 1: key = 86; break;
                case 2: key = 2; break;
                case 3: key = 9; break;
                default: key = 68; break;
            }
            cc[c] ^= key;
        }
        return new String(cc).intern();
    }
}
