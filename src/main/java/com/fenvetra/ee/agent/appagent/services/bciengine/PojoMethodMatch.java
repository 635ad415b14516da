/*
 * Binds the interceptor class to a MatcherFactory rule with no parameter types and noArgsOnly
 * false, so every overload of the named method matches in the selected classes.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/**
 * Binds an interceptor to the methods of this name of the classes the match type selects.
 */
public class PojoMethodMatch extends InterceptorBinding {

    public PojoMethodMatch(POJOMatchType matchType, String className, String methodName, Class<?> interceptorClass) {
        super(MatcherFactory.create(matchType, className, methodName, null, false, null, null), interceptorClass);
    }
}
