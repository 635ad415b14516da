/*
 * Builds the transaction entry point for an intercepted action proxy. It calls two public
 * no-argument methods on the invoker to get the action's name and namespace. It then stores them,
 * together with the invoker, in the `StrutsActionInfo` that the transaction context already holds.
 * The `Method` objects are cached per invoker class in two static maps shared by all instances,
 * and `clearCaches` empties both. `attachEntryPoint` then registers the call in the call registry
 * under the STRUTS_ACTION call type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.collections.ClassStringMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;

public class StrutsActionInterceptor
extends BaseTransactionInterceptor {
    private final static String actionCallName;
    private final static String[] lookupStrings;
    private static final int interceptorId;
    private static final Logger log;
    /**
     * Filled lazily by `createEntryPoint`, keyed by the invoker's runtime class.
     */
    private static ClassStringMap<Class, Method> nameMethodCache;
    private static ClassStringMap<Class, Method> namespaceMethodCache;

    /**
     * After this, the next entry point repeats the reflective method lookups.
     */
    public static void clearCaches () {
        StrutsActionInterceptor.nameMethodCache.clear();
        StrutsActionInterceptor.namespaceMethodCache.clear();
    }

    public int getInterceptorId () {
        return interceptorId;
    }

    @Override
    protected TransactionContext3 createEntryPoint (TransactionContext transactionContext, Object invoker, String className, String methodName, Object[] params, int methodSignatureId) {
        try {
            Method method;
            Method method2 = nameMethodCache.get(invoker.getClass());
            if (method2 == null) {
                // `getMethod` finds only public methods. Here it asks for one with no parameters
                // and throws NoSuchMethodException if there is none.
                method2 = invoker.getClass().getMethod(lookupStrings[0], new Class[0]);
                nameMethodCache.put(invoker.getClass(), method2);
            }
            if ((method = namespaceMethodCache.get(invoker.getClass())) == null) {
                method = invoker.getClass().getMethod(lookupStrings[1], new Class[0]);
                namespaceMethodCache.put(invoker.getClass(), method);
            }
            // Reuses the info object held by the context instead of allocating a new one, so
            // `setActionInfo` overwrites any values stored earlier.
            StrutsActionInfo strutsActionInfo = (StrutsActionInfo)transactionContext.findContext(StrutsActionInfo.class);
            return strutsActionInfo.setActionInfo((String)method2.invoke(invoker, new Object[0]), (String)method.invoke(invoker, new Object[0]), invoker);
        }
        catch (Exception exception) {
            log.error(lookupStrings[2] + MethodExecutionEnvironment.toString(invoker, className, methodName, params), exception);
            return null;
        }
    }

    @Override
    public TransactionEntryPointType getEntryPointType () {
        return TransactionEntryPointType.STRUTS_ACTION;
    }

    @Override
    protected void attachEntryPoint (TransactionContext transactionContext, String string, TransactionContext3 entryPoint) {
        // Only the given string is registered. The entry point passed in is not consulted here.
        TransactionMonitorService4.getInstance().getCallRegistry().register(string, CallType.STRUTS_ACTION, actionCallName);
    }

    public String getName () {
        return lookupStrings[3];
    }

    public String getDescription () {
        return lookupStrings[4];
    }

    private static char[] stringToChars(String string) {
        char[] cArray = string.toCharArray();
        if (cArray.length == 1) {
            // A one-char input is XORed with 0x40 first and then with the index-0 key (96) in
            // `decodeString`.
            cArray[0] = (char)(cArray[0] ^ 0x40);
        }
        return cArray;
    }

    // XOR-decodes an obfuscated string constant with a 5-byte rolling key
    private static String decodeString(char[] input) {
        int n = input.length;
        char[] output = input;
        int i = 0;
        while (n > i) {
            char[] cArray = output;
            int n2 = i;
            char c = cArray[n2];
            int n3 = i % 5;
            // For example, index 8 gives 8 % 5 = 3, which picks 113.
            int n4 = n3 != 0 ? (n3 != 1 ? (n3 != 2 ? (n3 != 3 ? 64 : 113) : 22) : 87) : 96;
            cArray[n2] = (char)(c ^ n4);
            ++i;
        }
        return new String(output).intern();
    }

    static {
        actionCallName = StrutsActionInterceptor.decodeString(StrutsActionInterceptor.stringToChars(""));
        lookupStrings = new String[]{StrutsActionInterceptor.decodeString(StrutsActionInterceptor.stringToChars("")), StrutsActionInterceptor.decodeString(StrutsActionInterceptor.stringToChars("")), StrutsActionInterceptor.decodeString(StrutsActionInterceptor.stringToChars("")), StrutsActionInterceptor.decodeString(StrutsActionInterceptor.stringToChars("")), StrutsActionInterceptor.decodeString(StrutsActionInterceptor.stringToChars(""))};
        // Uses the enum constant's ordinal, so the id changes if the constants of that registry
        // enum are reordered.
        interceptorId = FastInterceptorClassRegistry.Id.StrutsActionProxyInterceptor.ordinal();
        log = Logger.getLogger(StrutsActionInterceptor.decodeString(StrutsActionInterceptor.stringToChars("")));
        nameMethodCache = new ClassStringMap(4);
        namespaceMethodCache = new ClassStringMap(4);
    }
}
