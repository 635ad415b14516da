package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CachedClassInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.CorrelationContext;
import com.fenvetra.ee.agent.util.reflect.ReflectConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EjbCallInterceptor extends EjbEntryPoint2
{
    private static final String[] strings = { decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")) };

    private static final int interceptorId = FastInterceptorClassRegistry.Id.WLSEJBInterceptor.ordinal();

    private static final Logger logger;

    public static boolean enabled = false;
    private static Map<String, String> nameCache;
    private static final String[] beanNameAccessor;
    private static final String[] jndiNameAccessor;

    @Override
    protected TransactionContext3 createEntryPoint(TransactionContext paramTransactionContext, Object paramObject, String paramString1, String paramString2, Object[] paramArrayOfObject, int paramInt)
    {
        return ((CachedClassInfo)paramTransactionContext.findContext(CachedClassInfo.class)).create(paramObject, paramString1, paramString2, paramArrayOfObject);
    }

    public int getInterceptorId()
    {
        return interceptorId;
    }

    @Override
    public Object onMethodBeginTracked(Object paramObject, String paramString1, String paramString2, Object[] paramArrayOfObject, int paramInt)
    {
        String str1;
        super.applyConfig(TransactionMonitorServices.getDelegate(getEntryPointType()).getMatchPointConfig());

        Object localObject1 = paramArrayOfObject[1];
        try
        {
            Object localObject2 = ReflectionUtil.invokeMethod(localObject1, strings[4], ReflectConstants.INT_PARAM_TYPES, new Object[] { Integer.valueOf(31) });
            if (localObject2 != null) {
                CorrelationContext.getInstance().setCorrelationId(str1 = localObject2.toString());
                if (logger.isDebugEnabled())
                {
                    logger.debug(strings[6] + str1);
                }        }
        } catch (ReflectionException e) {
            if (!e.isIgnorable()) {
                logger.error(strings[5] + MethodExecutionEnvironment.toString(paramObject, paramString1, paramString2, paramArrayOfObject), e);
            }
        }
        return super.onMethodBeginTracked(paramObject, paramString1, paramString2, paramArrayOfObject, paramInt);
    }

    @Override
    protected void attachEntryPoint(TransactionContext paramTransactionContext, String paramString, TransactionContext3 paramEntryPointData)
    {
        CachedClassInfo localCachedClassInfo = (CachedClassInfo)paramEntryPointData;
        MethodExecutionEnvironment localMethodExecutionEnvironment = localCachedClassInfo.getExecutionEnvironment();
        Object[] arrayOfObject = localMethodExecutionEnvironment.getParamValues();
        Object localObject1 = arrayOfObject[0];
        if (localObject1 == null) return;
        try
        {
            String str1 = (String)ReflectionUtil.invokeMethodChain(localObject1, beanNameAccessor);

            String str2 = (String)nameCache.get(str1);
            if (str2 == null)
            {
                str2 = (String)ReflectionUtil.invokeMethodChain(localObject1, jndiNameAccessor);
                nameCache.put(str1, str2);
            }

            SnapshotService localSnapshotService = AgentContext.getInstance().getSnapshotService();
            localSnapshotService.register(str1, CallType.EJB, strings[1] + str2);
            localSnapshotService.register(paramString, CallType.EJB, strings[1] + paramString);
        } catch (Exception localException) {
            logger.error(strings[2] + localMethodExecutionEnvironment.toString(), localException);
        }
    }

    public String getName()
    {
        return strings[3];
    }

    public String getDescription() {
        return strings[0];
    }

    // first step of the string obfuscation: single characters get an extra XOR
    private static char[] toChars(String paramString)
    {
        char[] arrayOfChar = paramString.toCharArray();
        if (arrayOfChar.length == 1) {
            arrayOfChar[0] = (char)(arrayOfChar[0] ^ 0x56);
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
                key = 21;
                break;
            case 1:
                key = 105;
                break;
            case 2:
                key = 75;
                break;
            case 3:
                key = 92;
                break;
            default:
                key = 86;
            }
            paramArrayOfChar[i] = (char)(paramArrayOfChar[i] ^ key);
        }
        return new String(paramArrayOfChar).intern();
    }

    static
    {
        logger = Logger.getLogger(decode(toChars("")));
        nameCache = new ConcurrentHashMap<>(128);

        beanNameAccessor = new String[] { decode(toChars("")), decode(toChars("")) };
        jndiNameAccessor = new String[] { decode(toChars("")), decode(toChars("")) };
    }
}
