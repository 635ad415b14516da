/*
 * Resolves Spring bean names for classes seen by an interceptor. On method begin it reads a target
 * class name from the first argument by reflection. The bean name comes from the second argument
 * when propagation is enabled, and otherwise it is the class name. Included, non-internal classes
 * are registered with the snapshot service as SPRING_BEAN. The first time an included,
 * non-excluded class appears, it is added to the matched-class registry and its bean name is
 * stored in a static map, which resolveName and getBeanName read. Include prefixes come from an
 * agent property at class load, and an empty list includes every class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSelector;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SpringBeanResolveInterceptor extends AbstractInterceptor
{
    private static final int interceptorId;
    private static final Logger logger;
    private static final String interceptorName;
    private static final String description;
    public static final String lookupPrefix;
    public static final String beanPrefix;
    /**
     * One prefix of its own plus strings[1] and strings[0], the two prefixes isInternalBean tests,
     * so internal beans are also excluded.
     */
    public static final String[] excludedPrefixes;
    public static final String filterKey;
    public static final String beanFieldName;
    public static final String targetNameAccessor;
    public static final ByteCodeClassFilter instrumentationFilter;
    /** The methods of a bean class that the Spring bean entry interceptor is bound to: its constructors. */
    public static final MethodSelector METHOD_MATCH = new MethodSelector() {
        public boolean matches(String methodName, String descriptor) {
            return methodName.equals("<init>");
        }
    };
    /**
     * Loaded from the agent property named by filterKey; an empty array turns the include filter
     * off.
     */
    private static String[] includedPrefixes;
    /**
     * Class name to bean name, shared by all instances and threads. Entries are only added, and
     * the first one stored for a class is kept.
     */
    private static Map<String, String> resolvedNames;
    /**
     * Stays null when no SPRING_BEAN entry point existed at construction. registerBean then
     * throws, the outer catch logs it at debug level, and the class is not recorded, so the next
     * call tries again.
     */
    private MatchedClassRegistry monitorService;
    private static final String[] strings;

    public int getInterceptorId()
    {
        return interceptorId;
    }

    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    public static String resolveName(String className)
    {
        // Falls back to the class name itself when no bean name was stored, so the result is
        // non-null for any non-null input.
        String beanName = (String)resolvedNames.get(className);
        if (beanName != null) {
            return beanName;
        }
        return className;
    }

    /** The bean name registered for the class, or null when none was. */
    public static String getBeanName(String className)
    {
        return resolvedNames.get(className);
    }

    public SpringBeanResolveInterceptor()
    {
        // Looked up once per instance; an entry point registered later is not seen by this
        // instance.
        SpringBeanEntryPoint entryPoint = (SpringBeanEntryPoint)AgentContext.getEntryPoint(TransactionEntryPointType.SPRING_BEAN);
        if (entryPoint != null)
        {
            this.monitorService = entryPoint.getMatchedClassRegistry();
        }
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int interceptorId)
    {
        try
        {
            // A null argument skips the reflective read and leaves targetClassName null, and the
            // prefix checks below then throw NullPointerException. The outer catch logs that only
            // at debug level.
            Object argument = paramValues[0];

            String beanName;
            String targetClassName = null;
            try {
                if (argument != null)
                {
                    // A null property value means no class name. A warning is logged unless the
                    // argument's own class is excluded, and the call ends.
                    targetClassName = (String)ReflectionUtil.readProperty(argument, targetNameAccessor);
                    if (targetClassName == null)
                    {
                        String argumentClassName = argument.getClass().getName();
                        if (!isExcludedClass(argumentClassName))
                        {
                            logger.warn(strings[6] + argumentClassName);
                        }
                        return null;
                    }
                }
            }
            catch (Throwable t) {
                // Catching Throwable here means errors from the reflective read end the call with
                // a warning instead of reaching the caller.
                logger.warn(strings[2], t);
                return null;
            }

            // With propagation enabled the second parameter is used as the bean name, and a
            // non-String there ends in the outer catch. Otherwise a class "a.B" gets the bean name
            // "a.B".
            if (SnapshotService4.isPropagationEnabled())
            {
                beanName = (String)paramValues[1];
            }
            else {
                beanName = targetClassName;
            }

            // Skips the excluded-prefix check, and this registration runs on every call, including
            // for classes already stored in resolvedNames.
            if ((isIncludedClass(targetClassName)) && (!isInternalBean(targetClassName))) {
                AgentContext.getInstance().getSnapshotService().register(targetClassName, CallType.SPRING_BEAN, beanPrefix + beanName);
            }

            if ((!isExcludedClass(targetClassName)) && (isIncludedClass(targetClassName)))
            {
                // Checking and then putting is not atomic, so two threads can both register the
                // same class. registerBean runs before the put, so if it fails, the class stays
                // unrecorded.
                if (!resolvedNames.containsKey(targetClassName))
                {
                    registerBean(targetClassName, beanName);
                    if (logger.isDebugEnabled())
                    {
                        logger.debug(strings[7] + targetClassName + strings[5] + beanName + "");
                    }
                    resolvedNames.put(targetClassName, beanName);
                }
            } else if (logger.isTraceEnabled()) {
                logger.trace(strings[4] + targetClassName + "");
            }
        }
        catch (Exception e)
        {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[3] + e.getMessage() + "", e);
            }
        }
        return null;
    }

    private boolean isInternalBean(String className) {
        // Both prefixes are also in excludedPrefixes, so these classes are registered with the
        // snapshot service only when they are not internal, and they never reach registerBean.
        return (className.startsWith(strings[1])) || (className.startsWith(strings[0]));
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrown, Object returnValue, int interceptorId)
    {
    }

    private void registerBean(String className, String beanName) {
        this.monitorService.addMatchedClass(className);
        if (logger.isDebugEnabled())
            logger.debug(strings[9] + className + strings[8] + beanName + "");
    }

    private boolean isIncludedClass(String className)
    {
        // When the guard is set, the loop stops after the first prefix. For example, with prefixes
        // "a." and "b.", the class "b.X" is rejected.
        boolean stop = AgentFlags.loopGuard;
        if (includedPrefixes.length == 0) {
            return true;
        }
        for (int j = 0; j < includedPrefixes.length; j++) {
            if (className.startsWith(includedPrefixes[j])) {
                return true;
            }if (stop)
                break;
        }
        return false;
    }

    private boolean isExcludedClass(String className) {
        // The same guard applies here, so with it set only excludedPrefixes[0] is tested.
        boolean stop = AgentFlags.loopGuard;
        for (int j = 0; j < excludedPrefixes.length; j++) {
            if (className.startsWith(excludedPrefixes[j])) {
                return true;
            }if (stop)
                break;
        }
        return false;
    }

    public String getName()
    {
        return interceptorName;
    }

    public String getDescription() {
        return description;
    }

    // first step of the string obfuscation: single characters get an extra XOR
    private static char[] toChars(String paramString)
    {
        char[] arrayOfChar = paramString.toCharArray();
        // Only one-character inputs get this extra XOR; longer inputs pass through unchanged.
        if (arrayOfChar.length == 1) {
            arrayOfChar[0] = (char)(arrayOfChar[0] ^ 0x68);
        }
        return arrayOfChar;
    }

    // XOR-decodes an obfuscated string constant with a five-byte key
    private static String decode(char[] paramArrayOfChar)
    {
        for (int i = 0; i < paramArrayOfChar.length; i++) {
            int key;
            // Index 4 uses 104, and index 9 uses it too because 9 % 5 = 4.
            switch (i % 5) {
            case 0:
                key = 99;
                break;
            case 1:
                key = 32;
                break;
            case 2:
                key = 44;
                break;
            case 3:
                key = 126;
                break;
            default:
                key = 104;
            }
            paramArrayOfChar[i] = (char)(paramArrayOfChar[i] ^ key);
        }
        return new String(paramArrayOfChar).intern();
    }

    static
    {
        // Filled completely before being published to strings, because excludedPrefixes below
        // reads strings[0] and strings[1].
        String[] arrayOfString = new String[10];
        targetNameAccessor = decode(toChars(""));

        interceptorName = decode(toChars(""));

        beanFieldName = decode(toChars(""));

        lookupPrefix = decode(toChars(""));

        description = decode(toChars(""));

        filterKey = decode(toChars(""));

        beanPrefix = decode(toChars(""));

        arrayOfString[0] = decode(toChars(""));

        arrayOfString[1] = decode(toChars(""));

        arrayOfString[2] = decode(toChars(""));

        arrayOfString[3] = decode(toChars(""));

        arrayOfString[4] = decode(toChars(""));

        arrayOfString[5] = decode(toChars(""));

        arrayOfString[6] = decode(toChars(""));

        arrayOfString[7] = decode(toChars(""));

        arrayOfString[8] = decode(toChars(""));

        arrayOfString[9] = decode(toChars(""));

        strings = arrayOfString;

        interceptorId = FastInterceptorClassRegistry.Id.BeanResolveInterceptor.ordinal();

        // Needs interceptorName, which is set earlier in this block.
        logger = Logger.getLogger(interceptorName);

        excludedPrefixes = new String[] { decode(toChars("")), strings[1], strings[0] };

        instrumentationFilter = new ByteCodeClassFilter();

        includedPrefixes = null;
        // Logged at info level only when at least one include prefix is configured.
        includedPrefixes = AgentContext.getInstance().getPropertyValues(filterKey);
        if (includedPrefixes.length > 0) {
            logger.info(decode(toChars(""))
                    + Arrays.toString(includedPrefixes));
        }

        resolvedNames = new ConcurrentHashMap<>();
    }
}
