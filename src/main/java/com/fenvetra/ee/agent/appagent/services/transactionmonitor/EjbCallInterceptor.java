/*
 * Intercepts EJB calls on top of EjbEntryPoint2 and does two jobs. On method begin it reloads the
 * match-point config for its entry point type and reflectively asks the second call argument for a
 * correlation id, which it stores on the CorrelationContext singleton. It then hands the call on
 * to the superclass. When an entry point is attached, it reads a bean name from the first argument
 * and resolves a JNDI name, using a static cache. It registers both names and the method signature
 * with the snapshot service under CallType.EJB.
 */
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
    /**
     * Index roles as used below: 0 description, 1 prefix for snapshot registration values, 2
     * attach error prefix, 3 name, 4 method invoked on the second argument, 5 begin error prefix,
     * 6 debug prefix.
     */
    private static final String[] strings = { decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")) };

    /**
     * Fixed at class load and returned by getInterceptorId; the interceptorId parameters of the
     * tracked methods shadow this field inside those methods.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.WLSEJBInterceptor.ordinal();

    private static final Logger logger;

    public static boolean enabled = false;
    /**
     * Shared by every instance and thread and filled lazily in attachEntryPoint, with an initial
     * capacity of 128; this class only adds entries. As a ConcurrentHashMap it rejects null keys
     * and values, so a null bean or JNDI name throws inside the try block below.
     */
    private static Map<String, String> nameCache;
    /**
     * Method-name chain passed to ReflectionUtil.invokeMethodChain to reach the bean name;
     * jndiNameAccessor below plays the same role for the JNDI name.
     */
    private static final String[] beanNameAccessor;
    private static final String[] jndiNameAccessor;

    @Override
    protected TransactionContext3 createEntryPoint(TransactionContext txContext, Object invokedObject, String className, String methodName, Object[] paramValues, int interceptorId)
    {
        // Lets the CachedClassInfo stored in the context build the entry point; attachEntryPoint
        // later casts the entry point back to CachedClassInfo, so it expects objects of that type.
        return ((CachedClassInfo)txContext.findContext(CachedClassInfo.class)).create(invokedObject, className, methodName, paramValues);
    }

    public int getInterceptorId()
    {
        return interceptorId;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int interceptorId)
    {
        String correlationId;
        // Reloads the config on every call before any other work, so the super call at the end
        // matches against the settings the delegate holds at that moment.
        super.applyConfig(TransactionMonitorServices.getDelegate(getEntryPointType()).getMatchPointConfig());

        // Expects at least two call parameters; the second is the object asked for a correlation
        // id.
        Object argument = paramValues[1];
        try
        {
            // Invokes the method named by strings[4] with one int argument, 31. Only a non-null
            // result replaces the correlation id, so a null return leaves any id already on
            // CorrelationContext in place.
            Object result = ReflectionUtil.invokeMethod(argument, strings[4], ReflectConstants.INT_PARAM_TYPES, new Object[] { Integer.valueOf(31) });
            if (result != null) {
                CorrelationContext.getInstance().setCorrelationId(correlationId = result.toString());
                if (logger.isDebugEnabled())
                {
                    logger.debug(strings[6] + correlationId);
                }        }
        } catch (ReflectionException e) {
            // Ignorable failures are dropped silently; others are logged with the full call
            // description. In both cases execution goes on to the super call.
            if (!e.isIgnorable()) {
                logger.error(strings[5] + MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues), e);
            }
        }
        // Reached after a found id, a null result or a caught ReflectionException alike.
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, interceptorId);
    }

    @Override
    protected void attachEntryPoint(TransactionContext txContext, String methodSignature, TransactionContext3 entryPoint)
    {
        CachedClassInfo callInfo = (CachedClassInfo)entryPoint;
        MethodExecutionEnvironment env = callInfo.getExecutionEnvironment();
        Object[] params = env.getParamValues();
        // The first call parameter is the bean target; when it is null nothing is registered.
        Object target = params[0];
        if (target == null) return;
        try
        {
            String beanName = (String)ReflectionUtil.invokeMethodChain(target, beanNameAccessor);

            // A JNDI name is resolved reflectively only on a cache miss. Two threads can both miss
            // at once, and then both resolve it and the later put overwrites the earlier one.
            String jndiName = (String)nameCache.get(beanName);
            if (jndiName == null)
            {
                jndiName = (String)ReflectionUtil.invokeMethodChain(target, jndiNameAccessor);
                nameCache.put(beanName, jndiName);
            }

            SnapshotService snapshotService = AgentContext.getInstance().getSnapshotService();
            // Two registrations: the bean name maps to the prefixed JNDI name, and the method
            // signature maps to the prefixed signature itself.
            snapshotService.register(beanName, CallType.EJB, strings[1] + jndiName);
            snapshotService.register(methodSignature, CallType.EJB, strings[1] + methodSignature);
        } catch (Exception e) {
            // Catches any failure here, including a ClassCastException when a chain returns a
            // non-String, and logs it together with the execution environment.
            logger.error(strings[2] + env.toString(), e);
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
        // The array comes fresh from toCharArray, and decode overwrites it in place.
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
            // The key depends only on the position. Index 0 and index 5 both use 21, and index 7
            // gives 7 % 5 = 2, so it uses 75.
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
        // Interning makes equal decoded strings share one instance.
        return new String(paramArrayOfChar).intern();
    }

    /**
     * Runs once at class load, after strings and interceptorId above have been set because static
     * initializers run in textual order.
     */
    static
    {
        logger = Logger.getLogger(decode(toChars("")));
        nameCache = new ConcurrentHashMap<>(128);

        beanNameAccessor = new String[] { decode(toChars("")), decode(toChars("")) };
        jndiNameAccessor = new String[] { decode(toChars("")), decode(toChars("")) };
    }
}
