/*
 * Binds the interceptor class to the rule MatcherFactory.create builds. A null parameter list
 * matches by method name alone, an empty one matches only methods without parameters, and
 * noArgsOnly is never set.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

import java.util.List;

/**
 * Binds an interceptor to a configured method, with these parameter types, of the classes the match type selects.
 */
public class PojoMatchRule extends InterceptorBinding {

    public PojoMatchRule(POJOMatchType matchType, String className, String methodName, List<String> parameterTypes,
                         Class<?> interceptorClass) {
        super(MatcherFactory.create(matchType, className, methodName, parameterTypes, false, null, null), interceptorClass);
    }
}
