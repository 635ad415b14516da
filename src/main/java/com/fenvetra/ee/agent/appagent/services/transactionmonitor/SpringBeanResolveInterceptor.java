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
    private static String[] includedPrefixes;
    private static Map<String, String> resolvedNames;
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

    public static String resolveName(String paramString)
    {
        String str = (String)resolvedNames.get(paramString);
        if (str != null) {
            return str;
        }
        return paramString;
    }

    /** The bean name registered for the class, or null when none was. */
    public static String getBeanName(String paramString)
    {
        return resolvedNames.get(paramString);
    }

    public SpringBeanResolveInterceptor()
    {
        SpringBeanEntryPoint localSpringBeanEntryPoint = (SpringBeanEntryPoint)AgentContext.getEntryPoint(TransactionEntryPointType.SPRING_BEAN);
        if (localSpringBeanEntryPoint != null)
        {
            this.monitorService = localSpringBeanEntryPoint.getMatchedClassRegistry();
        }
    }

    public Object onMethodBeginTracked(Object paramObject, String paramString1, String paramString2, Object[] paramArrayOfObject, int paramInt)
    {
        try
        {
            Object localObject1 = paramArrayOfObject[0];

            String localObject2;
            String str1 = null;
            try {
                if (localObject1 != null)
                {
                    str1 = (String)ReflectionUtil.readProperty(localObject1, targetNameAccessor);
                    if (str1 == null)
                    {
                        String str2 = localObject1.getClass().getName();
                        if (!isExcludedClass(str2))
                        {
                            logger.warn(strings[6] + str2);
                        }
                        return null;
                    }
                }
            }
            catch (Throwable localThrowable) {
                logger.warn(strings[2], localThrowable);
                return null;
            }

            if (SnapshotService4.isPropagationEnabled())
            {
                localObject2 = (String)paramArrayOfObject[1];
            }
            else {
                localObject2 = str1;
            }

            if ((isIncludedClass(str1)) && (!isInternalBean(str1))) {
                AgentContext.getInstance().getSnapshotService().register(str1, CallType.SPRING_BEAN, beanPrefix + localObject2);
            }

            if ((!isExcludedClass(str1)) && (isIncludedClass(str1)))
            {
                if (!resolvedNames.containsKey(str1))
                {
                    registerBean(str1, localObject2);
                    if (logger.isDebugEnabled())
                    {
                        logger.debug(strings[7] + str1 + strings[5] + localObject2 + "");
                    }
                    resolvedNames.put(str1, localObject2);
                }
            } else if (logger.isTraceEnabled()) {
                logger.trace(strings[4] + str1 + "");
            }
        }
        catch (Exception localException)
        {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[3] + localException.getMessage() + "", localException);
            }
        }
        return null;
    }

    private boolean isInternalBean(String paramString) {
        return (paramString.startsWith(strings[1])) || (paramString.startsWith(strings[0]));
    }

    public void onMethodEndTracked(Object paramObject1, Object paramObject2, String paramString1, String paramString2, Object[] paramArrayOfObject, Throwable paramThrowable, Object paramObject3, int paramInt)
    {
    }

    private void registerBean(String paramString1, String paramString2) {
        this.monitorService.addMatchedClass(paramString1);
        if (logger.isDebugEnabled())
            logger.debug(strings[9] + paramString1 + strings[8] + paramString2 + "");
    }

    private boolean isIncludedClass(String paramString)
    {
        boolean stop = AgentFlags.loopGuard;
        if (includedPrefixes.length == 0) {
            return true;
        }
        for (int j = 0; j < includedPrefixes.length; j++) {
            if (paramString.startsWith(includedPrefixes[j])) {
                return true;
            }if (stop)
                break;
        }
        return false;
    }

    private boolean isExcludedClass(String paramString) {
        boolean stop = AgentFlags.loopGuard;
        for (int j = 0; j < excludedPrefixes.length; j++) {
            if (paramString.startsWith(excludedPrefixes[j])) {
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

        logger = Logger.getLogger(interceptorName);

        excludedPrefixes = new String[] { decode(toChars("")), strings[1], strings[0] };

        instrumentationFilter = new ByteCodeClassFilter();

        includedPrefixes = null;
        includedPrefixes = AgentContext.getInstance().getPropertyValues(filterKey);
        if (includedPrefixes.length > 0) {
            logger.info(decode(toChars(""))
                    + Arrays.toString(includedPrefixes));
        }

        resolvedNames = new ConcurrentHashMap<>();
    }
}
