/*
 * Gives callers one static entry point for JDBC context work and forwards almost every call to a
 * swappable ContextDelegate held in a volatile field. The delegate starts as
 * DefaultContextDelegate; useTracking, useDefault and setMode replace it, and the first two pass
 * the current per-thread statement cache store on through fetchState so cached state survives the
 * switch. Two connection-keyed caches sit beside the delegate: one for connection names and one
 * for tags, where a marker string stands in for a null tag. resolveName first tries to read a name
 * from the object's fields by reflection and asks the delegate only when that yields null; once
 * reflection throws anything, it is switched off for the rest of the run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.CacheBuilder;
import com.fenvetra.ee.agent.util.ThreadLocalStore;
import com.fenvetra.ee.agent.util.reflect.ClassLookup;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.Connection;
import java.util.Map;

public class JdbcContextFacade
{
    private static final Logger logger;
    private static final Map<Connection, String> connectionNames;
    private static final Map<Connection, String> connectionTags;
    private static final String rootKey;
    private static final String innerKey;
    private static final String rootFieldName;
    private static final String innerFieldName;
    private static final String innerValueFieldName;
    /**
     * Stored in place of a null tag so that hasTag can tell a connection tagged with null from one
     * never tagged.
     */
    private static final String nullMarker;
    /**
     * Volatile so each forwarding call reads the most recently installed delegate; replacing it is
     * a plain assignment with no lock.
     */
    private static volatile ContextDelegate delegate;
    /**
     * Set to true only in lookupName's catch block; because it is private and nothing in this
     * class clears it, reflection lookups stay off after the first failure, and reset does not
     * turn them back on.
     */
    private static volatile boolean failed;
    private static final String[] decodedStrings;
    static 
    {
        // The sixteen message fragments go into decodedStrings and callers pick them by index; the
        // key strings and field names are assigned before any method can run.
        final String[] array = new String[16];
        nullMarker = unscramble(toChars(""));
        rootFieldName = unscramble(toChars(""));
        innerValueFieldName = unscramble(toChars(""));
        rootKey = unscramble(toChars(""));
        innerFieldName = unscramble(toChars(""));
        innerKey = unscramble(toChars(""));
        array[0] = unscramble(toChars(""));
        array[1] = unscramble(toChars(""));
        array[2] = unscramble(toChars(""));
        array[3] = unscramble(toChars(""));
        array[4] = unscramble(toChars(""));
        array[5] = unscramble(toChars(""));
        array[6] = unscramble(toChars(""));
        array[7] = unscramble(toChars(""));
        array[8] = unscramble(toChars(""));
        array[9] = unscramble(toChars(""));
        array[10] = unscramble(toChars(""));
        array[11] = unscramble(toChars(""));
        array[12] = unscramble(toChars(""));
        array[13] = unscramble(toChars(""));
        array[14] = unscramble(toChars(""));
        array[15] = unscramble(toChars(""));
        decodedStrings = array;
        logger = Logger.getLogger(unscramble(toChars("")));
        connectionNames = new CacheBuilder().withName(unscramble(toChars(""))).withDescription(unscramble(toChars(""))).build();
        connectionTags = new CacheBuilder().withName(unscramble(toChars(""))).withDescription(unscramble(toChars(""))).build();
        // The no-argument constructor is used here, so useDefault does nothing until some other
        // delegate type has been installed.
        JdbcContextFacade.delegate = new DefaultContextDelegate();
        JdbcContextFacade.logger.info(unscramble(toChars("")));
    }
    
    public static void setFlag(final Object o, final String s, final boolean b) {
        JdbcContextFacade.delegate.setFlag(o, s, b);
    }
    
    public static void setEnabled(final Object o, final boolean b) {
        JdbcContextFacade.delegate.setEnabled(o, b);
    }
    
    public static void setIndexed(final Object o, final Integer n, final Object o2) {
        JdbcContextFacade.delegate.setIndexed(o, n, o2);
    }
    
    public static void setName(final Object o, final String s) {
        JdbcContextFacade.delegate.setName(o, s);
    }
    
    public static void release(final Object o) {
        JdbcContextFacade.delegate.release(o);
    }
    
    public static void finish(final Object o) {
        JdbcContextFacade.delegate.finish(o);
    }
    
    public static void begin(final Object obj) {
        JdbcContextFacade.delegate.begin(obj);
    }
    
    /**
     * The delegate is consulted only when the field lookup gives null, which also happens when s
     * matches neither key or after failed is set. Note that s is not passed on. For example, s
     * equal to rootKey runs lookupRootName; if that returns null, delegate.resolveName(o) supplies
     * the result.
     */
    public static String resolveName(final Object o, final String s) {
        final String name = lookupName(o, s);
        return (name != null) ? name : JdbcContextFacade.delegate.resolveName(o);
    }
    
    public static Object[] getArgs(final Object o) {
        return JdbcContextFacade.delegate.getArgs(o);
    }
    
    public static ContextInfo getInfo(final Object o) {
        return JdbcContextFacade.delegate.getInfo(o);
    }
    
    public static String getConnectionName(final Connection key) {
        return JdbcContextFacade.connectionNames.get(key);
    }
    
    public static void setConnectionName(final Connection key, final String s) {
        JdbcContextFacade.connectionNames.put(key, s);
    }
    
    /**
     * The try around the clear lets a failing clear be logged without skipping delegate.reset();
     * the tag cache and the failed flag are left as they are.
     */
    public static void reset() {
        try 
        {
            JdbcContextFacade.connectionNames.clear();
        }
        catch (Exception e) 
        {
            JdbcContextFacade.logger.error(JdbcContextFacade.decodedStrings[15], e);
        }
        JdbcContextFacade.delegate.reset();
    }
    
    public static void attachThread(final Thread thread) {
        JdbcContextFacade.delegate.attachThread(thread);
    }
    
    public static void shutdown() {
        JdbcContextFacade.delegate.shutdown();
    }
    
    public static void setMode(final String s) {
        // The current delegate picks its successor; s only appears in the log message. Unlike
        // useTracking and useDefault, no statement cache store is handed over here.
        final ContextDelegate next = JdbcContextFacade.delegate.selectDelegate();
        // Compares references, so a delegate that returns itself causes neither a swap nor a log
        // line.
        if (next != JdbcContextFacade.delegate) {
            JdbcContextFacade.logger.info(JdbcContextFacade.decodedStrings[14] + JdbcContextFacade.delegate + JdbcContextFacade.decodedStrings[11] + next + JdbcContextFacade.decodedStrings[12] + JdbcContextFacade.decodedStrings[13] + s + "");
            JdbcContextFacade.delegate = next;
        }
    }
    
    /**
     * Package-private swap with no state carried over, unlike useTracking and useDefault.
     */
    static void setDelegate(final ContextDelegate delegate) {
        JdbcContextFacade.delegate = delegate;
    }
    
    public static ContextDelegate getDelegate() {
        return JdbcContextFacade.delegate;
    }
    
    public static boolean isActive() {
        return JdbcContextFacade.delegate.isActive();
    }
    
    public static void flush() {
        JdbcContextFacade.delegate.flush();
    }
    
    // Reflection lookup is disabled for good after the first failure.
    private static String lookupName(final Object o, final String s) {
        String s2 = null;
        if (!JdbcContextFacade.failed) {
            try {
                // The key is matched by equality against the two known keys; any other value is
                // logged at debug level and gives null, without setting failed.
                if (s.equals(JdbcContextFacade.rootKey)) {
                    s2 = lookupRootName(o);
                }
                else if (s.equals(JdbcContextFacade.innerKey)) {
                    s2 = lookupInnerName(o);
                }
                else {
                    if (JdbcContextFacade.logger.isDebugEnabled()) {
                        JdbcContextFacade.logger.debug(JdbcContextFacade.decodedStrings[7] + s + JdbcContextFacade.decodedStrings[6]);
                    }
                }
            }
            catch (Throwable t) {
                // Any Throwable, including a ReflectionException from either helper, lands here.
                // After this, resolveName goes straight to the delegate for every later call.
                JdbcContextFacade.logger.error(JdbcContextFacade.decodedStrings[3] + t.toString() + JdbcContextFacade.decodedStrings[2] + o.toString(), t);
                JdbcContextFacade.failed = true;
            }
        }
        return s2;
    }
    
    /**
     * Follows one extra hop: it reads rootFieldName from o, checks that the value's class is
     * assignable to the class named by innerKey (loaded relative to that value's class), then
     * reads the name from that value through lookupInnerName.
     */
    private static String lookupRootName(final Object o) throws ReflectionException {
        String lookupInnerName = null;
        final Object target = ReflectionUtil.getMember(o.getClass(), o, JdbcContextFacade.rootFieldName, true);
        if (target != null) {
            try {
                final Class<?> clazz = target.getClass();
                if (ClassLookup.loadClass(clazz, JdbcContextFacade.innerKey).isAssignableFrom(clazz)) {
                    lookupInnerName = lookupInnerName(target);
                }
                else {
                    JdbcContextFacade.logger.warn(JdbcContextFacade.decodedStrings[5] + o.toString() + JdbcContextFacade.decodedStrings[10] + JdbcContextFacade.innerKey);
                }
            }
            catch (ClassNotFoundException t) {
                JdbcContextFacade.logger.error(JdbcContextFacade.decodedStrings[3] + t.toString() + JdbcContextFacade.decodedStrings[2] + o.toString(), t);
            }
        }
        else {
            JdbcContextFacade.logger.warn(JdbcContextFacade.decodedStrings[5] + o.toString() + JdbcContextFacade.decodedStrings[8]);
        }
        if (lookupInnerName != null && JdbcContextFacade.logger.isDebugEnabled()) {
            JdbcContextFacade.logger.debug(JdbcContextFacade.decodedStrings[0] + lookupInnerName + JdbcContextFacade.decodedStrings[9]);
        }
        return lookupInnerName;
    }
    
    /**
     * Reads a two-field chain, o.innerFieldName and then innerValueFieldName on its value, and
     * casts the result to String. A null at the first hop is logged as a warning and returns null.
     */
    private static String lookupInnerName(final Object o) throws ReflectionException {
        String s = null;
        final Object target = ReflectionUtil.getMember(o.getClass(), o, JdbcContextFacade.innerFieldName, true);
        if (target != null) {
            try {
                s = (String)ReflectionUtil.getMember(target.getClass(), target, JdbcContextFacade.innerValueFieldName, true);
            }
            catch (ClassCastException ex) {
                JdbcContextFacade.logger.error(JdbcContextFacade.decodedStrings[3] + ex.toString() + JdbcContextFacade.decodedStrings[2] + o.toString(), ex);
            }
        }
        else {
            JdbcContextFacade.logger.warn(JdbcContextFacade.decodedStrings[5] + o.toString() + JdbcContextFacade.decodedStrings[4]);
        }
        if (s != null && JdbcContextFacade.logger.isDebugEnabled()) {
            JdbcContextFacade.logger.debug(JdbcContextFacade.decodedStrings[0] + s + JdbcContextFacade.decodedStrings[1]);
        }
        return s;
    }
    
    public static void useTracking() {
        // Installs a tracking delegate only when one is not already active, so repeated calls keep
        // the existing instance and its state.
        if (!(JdbcContextFacade.delegate instanceof TrackingContextDelegate)) {
            final ThreadLocalStore<JdbcStatementCache> fetchState = fetchState();
            JdbcContextFacade.delegate = new TrackingContextDelegate(fetchState);
        }
    }
    
    public static void useDefault() {
        // Leaves both Default and Disabled delegates in place, so calling this while disabled does
        // not re-enable anything.
        if (!(JdbcContextFacade.delegate instanceof DefaultContextDelegate) && !(JdbcContextFacade.delegate instanceof DisabledContextDelegate)) {
            final ThreadLocalStore<JdbcStatementCache> fetchState = fetchState();
            JdbcContextFacade.delegate = new DefaultContextDelegate(fetchState);
        }
    }
    
    // Reuses the current delegate's store so state survives a delegate switch.
    private static ThreadLocalStore<JdbcStatementCache> fetchState() {
        // A delegate with no store gets a fresh empty one, so the new delegate always receives a
        // non-null store.
        ThreadLocalStore<JdbcStatementCache> threadLocalStore = JdbcContextFacade.delegate.getStatementCaches();
        if (threadLocalStore == null) {
            threadLocalStore = new ThreadLocalStore<JdbcStatementCache>();
        }
        return threadLocalStore;
    }
    
    public static void setTag(final Connection key, String s) {
        // Example: setTag(c, null) stores the marker, so getTag(c) returns null while hasTag(c)
        // returns true; a connection never tagged gives null and false.
        if (s == null) {
            s = JdbcContextFacade.nullMarker;
        }
        JdbcContextFacade.connectionTags.put(key, s);
    }
    
    public static String getTag(final Connection key) {
        String s = JdbcContextFacade.connectionTags.get(key);
        // Maps both a missing entry and the marker back to null; a real tag whose text equals the
        // marker also reads back as null.
        if (s == null || s.equals(JdbcContextFacade.nullMarker)) {
            s = null;
        }
        return s;
    }
    
    public static boolean hasTag(final Connection key) {
        // Tests key presence, not the value, which is why null tags are stored as the marker
        // rather than left out.
        return JdbcContextFacade.connectionTags.containsKey(key);
    }
    
    /**
     * A one-character input has that character XORed with 0x5E before unscramble runs; longer
     * inputs pass through unchanged.
     */
    private static char[] toChars(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            final char[] array = charArray;
            final int n = 0;
            array[n] ^= 0x5E;
        }
        return charArray;
    }
    
    // Decodes a string scrambled with a rotating five-value XOR key.
    private static String unscramble(final char[] array) {
        // Works in place on the given array; each character is XORed with a key picked by index
        // modulo 5, for example index 8 gives 8 % 5 = 3 and key 119. The result is interned so
        // equal constants share one instance.
        int length = array.length;
        for (int i = 0; i < length; ++i) {
            final char[] array2 = array;
            final int n = i;
            final char c = array2[n];
            int n2 = 0;
            selectKey: {
                switch (i % 5) {
                    case 0: {
                        n2 = 30;
                        break;
                    }
                    case 1: {
                        n2 = 107;
                        break;
                    }
                    case 2: {
                        n2 = 43;
                        break;
                    }
                    case 3: {
                        n2 = 119;
                        break;
                    }
                    default: {
                        n2 = 94;
                        // The labelled break leaves the same block a plain break would, so every
                        // case ends up at the XOR below.
                        break selectKey;
                    }
                }
            }
            array2[n] = (char) (c ^ n2);
        }
        return new String(array).intern();
    }
}
