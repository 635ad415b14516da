/*
 * Holds the details of one Struts action call: the target class, transaction name, display name,
 * request parameters and target object. These are filled by reflection in one of three ways.
 * resolveWithLoader calls methods on a class loaded through the target class's own loader to get a
 * name and parameters. resolveByMethod and the three-argument constructor read a URI from the
 * target object and use it as the display name. Each way caches the Methods it finds per class and
 * has its own static AtomicBoolean; after its first failure it only fills in DEFAULT_NAME and the
 * class's simple name. Caches and flags are static and shared by all instances and threads, while
 * reset prepares one instance for reuse.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractCallData;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.AgentIdentity;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.collections.ClassStringMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.fenvetra.ee.agent.util.reflect.ReflectionConstants.NO_ARGS;
import static com.fenvetra.ee.agent.util.reflect.ReflectionConstants.NO_TYPES;

public class StrutsActionNameResolver extends AbstractCallData implements Resettable, StrutsActionContext {
    private static final Logger LOG;
    public static final String DEFAULT_NAME;
    public static final String NAME_GETTER_METHOD;
    public static final String LOOKUP_NAME_METHOD;
    public static final String URI_GETTER_METHOD;
    public static final String LOADER_HOLDER_METHOD;
    public static final String NAME_FIELD_METHOD;
    public static final String LOADER_CLASS_NAME;
    /**
     * Caches keyed by class. stringMethodCache holds URI getters for resolveByMethod, and
     * ctorStringMethodCache holds those for the three-argument constructor. The loader, name and
     * parameter caches hold the methods resolveWithLoader finds on the loaded class.
     */
    private static ClassStringMap<Class, Method> stringMethodCache;
    private static ClassStringMap<Class, Method> ctorStringMethodCache;
    private static ClassStringMap<Class, Method> loaderMethodCache;
    private static ClassStringMap<Class, Method> nameMethodCache;
    private static ClassStringMap<Class, Method> parameterMethodCache;
    /**
     * Once set, these flags stay set, and clearCaches leaves them alone. Each guards only its own
     * path: loaderLookupDisabled guards resolveWithLoader, lookupDisabled guards resolveByMethod,
     * and ctorLookupDisabled guards the three-argument constructor.
     */
    private static AtomicBoolean loaderLookupDisabled;
    private static AtomicBoolean lookupDisabled;
    private static AtomicBoolean ctorLookupDisabled;
    private Class targetClass;
    private String transactionName;
    private String displayName;
    private Map<String, String[]> parameterMap;
    private Object targetObject;
    /**
     * Decoded log messages and method names, looked up by index. Entries 10, 12 and 13 are the
     * method names resolveWithLoader looks up; the others supply log text and toString pieces.
     */
    private static final String[] stringTable;

    static {
        String[] strings = new String[23];
        LOADER_HOLDER_METHOD = decodeString(decodeChars(""));
        URI_GETTER_METHOD = decodeString(decodeChars(""));
        NAME_FIELD_METHOD = decodeString(decodeChars(""));
        LOADER_CLASS_NAME = decodeString(decodeChars(""));
        NAME_GETTER_METHOD = decodeString(decodeChars(""));
        LOOKUP_NAME_METHOD = decodeString(decodeChars(""));
        DEFAULT_NAME = decodeString(decodeChars(""));
        strings[0] = decodeString(decodeChars(""));
        strings[1] = decodeString(decodeChars(""));
        strings[2] = decodeString(decodeChars(""));
        strings[3] = decodeString(decodeChars(""));
        strings[4] = decodeString(decodeChars(""));
        strings[5] = decodeString(decodeChars(""));
        strings[6] = decodeString(decodeChars(""));
        strings[7] = decodeString(decodeChars(""));
        strings[8] = decodeString(decodeChars(""));
        strings[9] = decodeString(decodeChars(""));
        strings[10] = decodeString(decodeChars(""));
        strings[11] = decodeString(decodeChars(""));
        strings[12] = decodeString(decodeChars(""));
        strings[13] = decodeString(decodeChars(""));
        strings[14] = decodeString(decodeChars(""));
        strings[15] = decodeString(decodeChars(""));
        strings[16] = decodeString(decodeChars(""));
        strings[17] = decodeString(decodeChars(""));
        strings[18] = decodeString(decodeChars(""));
        strings[19] = decodeString(decodeChars(""));
        strings[20] = decodeString(decodeChars(""));
        strings[21] = decodeString(decodeChars(""));
        strings[22] = decodeString(decodeChars(""));
        stringTable = strings;
        LOG = Logger.getLogger(decodeString(decodeChars("")));
        stringMethodCache = new ClassStringMap(4);
        ctorStringMethodCache = new ClassStringMap(4);
        loaderMethodCache = new ClassStringMap(4);
        nameMethodCache = new ClassStringMap(4);
        parameterMethodCache = new ClassStringMap(4);
        loaderLookupDisabled = new AtomicBoolean(false);
        lookupDisabled = new AtomicBoolean(false);
        ctorLookupDisabled = new AtomicBoolean(false);
    }

    public StrutsActionNameResolver() {
        // Starts as AgentIdentity.emptyMap() rather than null, as reset does too. A caller of
        // getParameterMap before a successful lookup gets that map.
        this.parameterMap = AgentIdentity.emptyMap();
    }

    public static void clearCaches() {
        // Dropping the cached Methods forces fresh lookups on the next calls, but the disabled
        // flags are kept.
        ctorStringMethodCache.clear();
        stringMethodCache.clear();
        loaderMethodCache.clear();
        nameMethodCache.clear();
        parameterMethodCache.clear();
    }

    @Override
    public void reset() {
        // Returns the instance to its freshly constructed state. Until a resolve call sets
        // targetClass again, getTargetClassName, getSimpleClassName and toString throw
        // NullPointerException.
        this.targetClass = null;
        this.transactionName = null;
        this.displayName = null;
        this.parameterMap = AgentIdentity.emptyMap();
        this.targetObject = null;
    }

    public StrutsActionNameResolver resolveWithLoader(Class targetClass, Object theAction, Object targetObject) {
        int unsat = AgentFlags.stateQf;
        this.targetClass = targetClass;
        this.targetObject = targetObject;
        // After any earlier failure on this path the method returns here. Neither the loader
        // lookup nor the transaction-name getters below run again.
        if (loaderLookupDisabled.get()) {
            this.transactionName = DEFAULT_NAME;
            this.displayName = targetClass.getSimpleName();
            return this;
        }
        try {
            // getClassLoader returns null for a class from the bootstrap loader. The
            // NullPointerException that follows is caught by the generic catch and disables this
            // path.
            ClassLoader loader = targetClass.getClassLoader();
            // The class is loaded through the action class's own loader, so the lookup finds the
            // class as that loader sees it.
            Class loaderClass = loader.loadClass(LOADER_CLASS_NAME);
            Method loaderMethod = (Method)loaderMethodCache.get(loaderClass);
            if (loaderMethod == null) {
                String loaderMethodName = stringTable[12];
                // Each lookup is by name with no parameters. getMethod finds only public methods,
                // and a miss throws NoSuchMethodException, handled below.
                loaderMethod = loaderClass.getMethod(loaderMethodName, new Class[0]);
                loaderMethodCache.put(loaderClass, loaderMethod);
            }
            Method nameMethod = (Method)nameMethodCache.get(loaderClass);
            if (nameMethod == null) {
                String nameMethodName = stringTable[10];
                nameMethod = loaderClass.getMethod(nameMethodName, new Class[0]);
                nameMethodCache.put(loaderClass, nameMethod);
            }
            Method parameterMethod = (Method) parameterMethodCache.get(loaderClass);
            if (parameterMethod == null) {
                String parameterMethodName = stringTable[13];
                parameterMethod = loaderClass.getMethod(parameterMethodName, new Class[0]);
                parameterMethodCache.put(loaderClass, parameterMethod);
            }
            // The null receiver means the loader method must be static. Its result is the object
            // on which the name and parameter methods are called.
            Object nameHolder = loaderMethod.invoke(null);
            String candidateName = (String)nameMethod.invoke(nameHolder, NO_ARGS);
            // The returned map replaces the empty default. A result that is not a Map throws
            // ClassCastException, which the generic catch handles.
            this.parameterMap =  (Map)parameterMethod.invoke(nameHolder, NO_ARGS);
            this.displayName = candidateName;
        }
        catch (NoSuchMethodException nsme) {
            LOG.warn(stringTable[15] + nsme);
            this.displayName = targetClass.getSimpleName();
            loaderLookupDisabled.set(true);
        }
        catch (ClassNotFoundException cnfe) {
            LOG.warn(stringTable[9] + cnfe);
            this.displayName = targetClass.getSimpleName();
            loaderLookupDisabled.set(true);
        }
        catch (Exception ex) {
            LOG.warn(stringTable[11], ex);
            this.displayName = targetClass.getSimpleName();
            loaderLookupDisabled.set(true);
        }
        if (theAction == null) {
            this.transactionName = DEFAULT_NAME;
            if (unsat == 0) {
                return this;
            }
        }
        try {
            // The first choice is the action's own NAME_GETTER_METHOD value. Only when that is
            // null is LOADER_HOLDER_METHOD read from targetObject, then NAME_FIELD_METHOD from its
            // result. A null holder gives DEFAULT_NAME.
            this.transactionName = (String) ReflectionUtil.invokeGetter(theAction, NAME_GETTER_METHOD);
            if (this.transactionName == null) {
                Object nameHolder = ReflectionUtil.invokeGetter(targetObject, LOADER_HOLDER_METHOD);
                if (nameHolder != null) {
                    this.transactionName = (String) ReflectionUtil.invokeGetter(nameHolder, NAME_FIELD_METHOD);
                    if (unsat == 0) {
                        return this;
                    }
                }
                this.transactionName = DEFAULT_NAME;
            }
        }
        catch (ReflectionException2 re2) {
            // An ignorable reflection error gives DEFAULT_NAME for this call only. Any other error
            // also sets loaderLookupDisabled, which skips the display-name lookup above on later
            // calls too.
            if (!re2.isIgnorable()) {
                LOG.warn(stringTable[14] + re2);
                loaderLookupDisabled.set(true);
            }
            this.transactionName = DEFAULT_NAME;
        }
        catch (Exception ex) {
            LOG.warn(stringTable[8], ex);
            this.transactionName = DEFAULT_NAME;
            loaderLookupDisabled.set(true);
        }
        return this;
    }

    public StrutsActionNameResolver resolveByMethod(Class targetClass, Object targetObject) {
        // Debug state is read once, so all the trace lines below follow the setting seen on entry.
        boolean unsat = LOG.isDebugEnabled();
        this.targetClass = targetClass;
        if (lookupDisabled.get()) {
            this.transactionName = DEFAULT_NAME;
            this.displayName = targetClass.getSimpleName();
            return this;
        }
        try {
            if (unsat) {
                LOG.debug(stringTable[1] + targetClass);
                LOG.debug(stringTable[0] + targetObject);
            }
            // Cached by the target object's runtime class, not by targetClass. A null targetObject
            // throws here and disables this path.
            Method getterMethod = (Method) stringMethodCache.get(targetObject.getClass());
            if (getterMethod == null) {
                getterMethod = targetObject.getClass().getMethod(URI_GETTER_METHOD, NO_TYPES);
                // setAccessible allows the public getter to be called even when the class that
                // declares it is not public.
                getterMethod.setAccessible(true);
                stringMethodCache.put(targetObject.getClass(), getterMethod);
            }
            String uri = (String)getterMethod.invoke(targetObject, NO_ARGS);
            if (unsat) {
                LOG.debug(stringTable[5] + uri);
                LOG.debug(stringTable[2] + targetClass.getSimpleName());
            }
            // A leading slash is dropped: "/login" gives the display name "login", while "login"
            // is kept as it is. An empty URI throws from charAt and a null URI throws from the
            // call. Both reach the generic catch and disable the path.
            if (uri.charAt(0) == '/') {
                this.displayName = uri.substring(1);
                if (unsat) {
                    LOG.debug(stringTable[3] + this.displayName);
                    if (AgentFlags.stateQf != 0) {
                        this.displayName = uri;
                    }
                }
            } else {
                this.displayName = uri;
            }
        }
        catch (NoSuchMethodException nsme) {
            LOG.warn(stringTable[6] + nsme);
            this.displayName = targetClass.getSimpleName();
            if (LOG.isDebugEnabled()) {
                LOG.debug(stringTable[4] + this.displayName);
            }
            lookupDisabled.set(true);
        }
        catch (Exception ex) {
            LOG.warn(stringTable[7], ex);
            this.displayName = targetClass.getSimpleName();
            if (LOG.isDebugEnabled()) {
                LOG.debug(stringTable[4] + this.displayName);
            }
            lookupDisabled.set(true);
        }
        // Whatever happened above, this path sets the transaction name to DEFAULT_NAME.
        this.transactionName = DEFAULT_NAME;
        return this;
    }

    /**
     * Resolves the same way as resolveByMethod but with its own cache and disabled flag, so a
     * failure here does not affect resolveByMethod. targetObject is read but not stored.
     */
    public StrutsActionNameResolver(Class targetClass, Object targetObject, boolean override) {
        this.parameterMap = AgentIdentity.emptyMap();
        this.targetClass = targetClass;
        if (ctorLookupDisabled.get()) {
            this.transactionName = DEFAULT_NAME;
            this.displayName = targetClass.getSimpleName();
            return;
        }
        try {
            Method actionNameGet = (Method) ctorStringMethodCache.get(targetObject.getClass());
            if (actionNameGet == null) {
                actionNameGet = targetObject.getClass().getMethod(URI_GETTER_METHOD, NO_TYPES);
                actionNameGet.setAccessible(true);
                ctorStringMethodCache.put(targetObject.getClass(), actionNameGet);
            }
            String uri = (String)actionNameGet.invoke(targetObject, NO_ARGS);
            if (LOG.isDebugEnabled()) {
                LOG.debug(stringTable[21] + uri);
            }
            if (uri.charAt(0) == '/') {
                this.displayName = uri.substring(1);
                if (AgentFlags.stateQf != 0) {
                    this.displayName = uri;
                }
            } else {
                this.displayName = uri;
            }
        }
        catch (NoSuchMethodException nsme) {
            ctorLookupDisabled.set(true);
            LOG.warn(stringTable[20] + nsme);
            this.displayName = targetClass.getSimpleName();
        }
        catch (Exception ex) {
            ctorLookupDisabled.set(true);
            LOG.warn(stringTable[22], ex);
            this.displayName = targetClass.getSimpleName();
        }
        this.transactionName = DEFAULT_NAME;
    }

    public String getTargetClassName() {
        return this.targetClass.getName();
    }

    public String getSimpleClassName() {
        return this.targetClass.getSimpleName();
    }

    public String getTransactionName() {
        // Never returns null. An unresolved or reset instance reports DEFAULT_NAME.
        if (this.transactionName == null) {
            return DEFAULT_NAME;
        }
        return this.transactionName;
    }

    /**
     * Null before any resolve call and after reset. StrutsActionInterceptor2.attachEntryPoint
     * checks for that.
     */
    public String getDisplayName() {
        return this.displayName;
    }

    public String getActionClassName() {
        // The same value as getTargetClassName, the fully qualified class name.
        return getTargetClassName();
    }

    /** The name the action runs under. */
    public String getActionName() {
        // Returns the display name, so it can be null.
        return getDisplayName();
    }

    /** The action's method, read from its configuration. */
    public String getMethodName() {
        // Returns getTransactionName, so it is never null.
        return getTransactionName();
    }

    public Map<String, String[]> getParameterMap() {
        return this.parameterMap;
    }

    @Override
    public String toString() {
        // The text has a prefix, then the simple class name, then the transaction name and display
        // name each followed by a single quote, then a closing bracket.
        StringBuilder sb = new StringBuilder();
        sb.append(stringTable[18]);
        sb.append(stringTable[16]).append(this.getSimpleClassName());
        sb.append(stringTable[19]).append(this.getTransactionName()).append('\'');
        sb.append(stringTable[17]).append(this.getDisplayName()).append('\'');
        sb.append(']');
        return sb.toString();
    }

    // first step of the string constant decoding
    private static char[] decodeChars(String encoded) {
        char[] data = encoded.toCharArray();
        // Only a one-char array is changed here. Longer arrays reach decodeString unchanged.
        if (data.length == 1) {
            final int n = 0;
            data[n] ^= '1';
        }
        return data;
    }

    // XORs each char with a five-char repeating key
    private static String decodeString(char[] data) {
        int len;
        for (int i = 0, length = len = data.length; i < len; ++i, len = length) {
            final char[] array = data;
            final int n = i;
            final char c = array[n];
            final char c2;
            switch (i % 5) {
                case 0: {
                    c2 = 'C';
                    break;
                }
                case 1: {
                    c2 = 'i';
                    break;
                }
                case 2: {
                    c2 = 'z';
                    break;
                }
                case 3: {
                    c2 = '7';
                    break;
                }
                default: {
                    c2 = '1';
                    break;
                }
            }
            array[n] = (char)(c ^ c2);
        }
        // Interned like the constants in StrutsActionInterceptor2, so equal decoded strings share
        // one instance.
        return new String(data).intern();
    }
}
