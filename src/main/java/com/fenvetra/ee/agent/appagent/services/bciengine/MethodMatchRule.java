/*
 * Builds an InterceptorBinding whose rule comes from MatcherFactory.create, and keeps the match
 * type, class, method and parameter strings it was built from so they can be read back. The list
 * constructor converts to an array and the array constructor converts back to a list, so both
 * reach the factory the same way, always with noArgsOnly false and no filter. create resolves the
 * interceptor class by name before building the rule.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

import java.util.Arrays;
import java.util.List;

/**
 * Binds an interceptor to a configured method: the classes its match type selects, the method
 * by name and, when given, parameter types.
 */
public class MethodMatchRule extends InterceptorBinding {

    private final POJOMatchType matchType;
    private final String className;
    private final String methodName;
    private final String[] paramStrings;

    public MethodMatchRule(POJOMatchType matchType, String className, String methodName, List<String> parameterTypes,
                           Class<?> interceptorClass) {
        // A null list stays null, which makes the factory match by method name only.
        this(matchType, className, methodName, parameterTypes == null ? null : parameterTypes.toArray(new String[0]),
                interceptorClass);
    }

    public MethodMatchRule(POJOMatchType matchType, String className, String methodName, String[] parameterTypes,
                           Class<?> interceptorClass) {
        // An empty array becomes an empty list, which the factory turns into a signature with no
        // parameters, so only no-argument methods match.
        super(MatcherFactory.create(matchType, className, methodName,
                parameterTypes == null ? null : Arrays.asList(parameterTypes), false, null, null), interceptorClass);
        this.matchType = matchType;
        this.className = className;
        this.methodName = methodName;
        this.paramStrings = parameterTypes;
    }

    /**
     * The rule for a configured method definition, bound to the interceptor class of this name.
     * @throws BciEngineException if no class of that name is bound or loadable
     */
    public static MethodMatchRule create(POJOMethodDefinition definition, String interceptorClassName) throws BciEngineException {
        // The boot registry is asked first. Class.forName is tried only when the registry has no
        // class of that name, and it uses the loader of this class.
        Class<?> interceptorClass = InterceptorClassRegistryBoot.getBoundClass(interceptorClassName);
        if (interceptorClass == null) {
            try {
                interceptorClass = Class.forName(interceptorClassName);
            } catch (ClassNotFoundException e) {
                throw new BciEngineException("no interceptor class " + interceptorClassName, e);
            }
        }
        return new MethodMatchRule(definition.getMatchType(), definition.getClassName(), definition.getMethodName(),
                definition.isMatchNoArgsOnly() ? new String[0] : definition.getMethodParameterTypes(), interceptorClass);
    }

    public static MethodMatchRule fromDefinition(POJOMethodDefinition definition, String interceptorClassName) throws BciEngineException {
        return create(definition, interceptorClassName);
    }

    /** Keeps what the interceptor of this rule gathers with it, as the binding's options. */
    public void setDataGatherer(Object dataGatherer) {
        setOptions(dataGatherer);
    }

    public POJOMatchType getMatchType() {
        return matchType;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String[] getParamStrings() {
        return paramStrings;
    }
}
