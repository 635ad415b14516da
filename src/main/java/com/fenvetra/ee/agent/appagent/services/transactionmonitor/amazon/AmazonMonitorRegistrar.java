/*
 * Declares which methods the agent instruments and which interceptor class handles each. Class
 * initialisation decodes the class, method and parameter-type names, then builds one static
 * InstrumentationDefinition holding four method bindings. Each instance wraps that shared
 * definition, the supplied context and the logger in its own InterceptorEngine. bindInterceptors
 * registers the interceptor instances and one interceptor class with the boot registries, and
 * start hands control to the engine.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationDefinition;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AmazonMonitorRegistrar {

    private static final Logger logger;
    private static final InstrumentationDefinition registry;
    private static final String interceptorClassName;
    private static final String startClassName;
    private static final String stopClassName;
    private static final String startMethodName;
    private static final String stopMethodName;
    private static final String dataMethodName;
    private static final String descriptorName;
    private static final String listenerClassName;
    private static final String listenerMethodName;
    private static final String argName;
    /**
     * Static initialisers run in textual order, so key is set here before the static block below
     * calls buildRegistry, which reads it as the definition's name.
     */
    private final static String key = xorToString(toCharsXor(""));

    private final InterceptorEngine bciEngine;

    static {
        // One scratch array is reused for each decode. The name fields must all be assigned before
        // buildRegistry runs, because moving that call above these lines would make it read null
        // names.
        char[] XORChars;
        XORChars = toCharsXor("");
        descriptorName = xorToString(XORChars);
        XORChars = toCharsXor("");
        stopMethodName = xorToString(XORChars);
        XORChars = toCharsXor("");
        dataMethodName = xorToString(XORChars);
        XORChars = toCharsXor("");
        interceptorClassName = xorToString(XORChars);
        XORChars = toCharsXor("");
        listenerMethodName = xorToString(XORChars);
        XORChars = toCharsXor("");
        startMethodName = xorToString(XORChars);
        XORChars = toCharsXor("");
        stopClassName = xorToString(XORChars);
        XORChars = toCharsXor("");
        argName = xorToString(XORChars);
        XORChars = toCharsXor("");
        listenerClassName = xorToString(XORChars);
        XORChars = toCharsXor("");
        startClassName = xorToString(XORChars);
        XORChars = toCharsXor("");
        // The last decoded constant names the logger, and the logger must exist before the
        // constructor passes it to the engine.
        logger = Logger.getLogger(xorToString(XORChars));

        // The registry is built once per class load and shared by every AmazonMonitorRegistrar
        // instance.
        registry = buildRegistry();

    }


    /**
     * Each instance gets a separate engine, but every engine receives the same static registry.
     */
    public AmazonMonitorRegistrar(InstrumentationContext bciContext) {
        bciEngine = new InterceptorEngine(
                logger
                , bciContext
                , registry);
    }

    /**
     * Two interceptors are bound as ready-made instances through the fast registry.
     * SqsEntryPointInterceptor is bound by its class name and Class object instead.
     */
    public void bindInterceptors() {
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SQSMessageAttributeInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SqsExitPointInterceptor());

        Class clazz = SqsEntryPointInterceptor.class;
        InterceptorClassRegistryBoot.bindClass(clazz.getName(), clazz);
    }

    public void start() {
        // Delegates entirely to the engine built in the constructor.
        bciEngine.start();
    }

    /**
     * Each binding pairs a MethodSignature (owning class, method name, parameter type names) with
     * a MethodMatcher2 keyed by interceptorClassName, then attaches the interceptor class to run
     * on a match.
     */
    private static InstrumentationDefinition buildRegistry() {
        Set<InterceptorBinding> interceptorBindings = new HashSet<InterceptorBinding>();
        MethodSignature methodSignature;
        MethodMatcher2 methodMatcher;




            String startClass = startClassName;
            // The field names don't match their roles here: the method name comes from
            // stopMethodName and the sole parameter type comes from startMethodName.
            String startMethod = stopMethodName;
            String[] startParams = {
                    startMethodName
            };
            methodSignature = new MethodSignature(startClass, startMethod, startParams);
            methodMatcher = new MethodMatcher2(interceptorClassName, methodSignature);
            interceptorBindings.add(new InterceptorBinding(methodMatcher, SqsExitPointInterceptor.class));

            // The second and third bindings target the same class and method name, but they match
            // two different overloads, and both go to SqsSendMessageBatchExitInterceptor.
            String startClass2 = stopClassName;
            String startMethod2 = descriptorName;
            String[] startParams2 = {
                    dataMethodName
            };
            methodSignature = new MethodSignature(startClass2, startMethod2, startParams2);
            methodMatcher = new MethodMatcher2(interceptorClassName, methodSignature);
            interceptorBindings.add(new InterceptorBinding(methodMatcher, SqsSendMessageBatchExitInterceptor.class));

            String startClass3 = stopClassName;
            String startMethod3 = descriptorName;
            // This overload is matched by the parameter list (java.lang.String, java.util.List),
            // using the names that getName returns.
            String[] startParams3 = {
                    String.class.getName(),
                    List.class.getName()
            };
            methodSignature = new MethodSignature(startClass3, startMethod3, startParams3);
            methodMatcher = new MethodMatcher2(interceptorClassName, methodSignature);
            interceptorBindings.add(new InterceptorBinding(methodMatcher, SqsSendMessageBatchExitInterceptor.class));

            // The fourth binding matches a one-parameter method on the listener class and routes
            // it to SQSMessageAttributeInterceptor.
            String startClass4 = listenerClassName;
            String startMethod4 = listenerMethodName;
            String[] startParams4 = {
                    argName
            };
            methodSignature = new MethodSignature(startClass4, startMethod4, startParams4);
            methodMatcher = new MethodMatcher2(interceptorClassName, methodSignature);
            interceptorBindings.add(new InterceptorBinding(methodMatcher, SQSMessageAttributeInterceptor.class));

        // The definition is labelled with key and carries the complete set of bindings.
        return new InstrumentationDefinition(key, interceptorBindings);
    }


    // Decodes an obfuscated string constant
    private static char[] toCharsXor(String stringToXor) {
        // Only a one-character input is XORed with 69 here before xorToString applies its
        // position-0 key. Other lengths pass through unchanged.
        char[] valueChars = stringToXor.toCharArray();
        if(valueChars.length == 1)
            valueChars[0] ^= 69;

        return valueChars;
    }

    /**
     * Keys rotate by index mod 5 through 24, 85, 99, 45 and 69. For example, index 3 uses 45 and
     * index 5 wraps back to 24.
     */
    private static String xorToString(char[] stringToXor) {
        char c;
        for (int i1 = 0, len1 = stringToXor.length; i1 < len1; i1++) {
            c = stringToXor[i1];
            switch (i1 % 5) {
                case 0:
                    c ^= 24;
                    break;
                case 1:
                    c ^= 85;
                    break;
                case 2:
                    c ^= 99;
                    break;
                case 3:
                    c ^= 45;
                    break;
                default:
                    c ^= 69;
            }
            stringToXor[i1] = c;
        }
        String clazzName = new String(stringToXor);
        return clazzName.intern();
    }




}
