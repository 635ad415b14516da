/*
 * Registers one binding of ResponseRecordInterceptor into an instrumentation session, on the class
 * named by StringConstants.CLASS_NAME and on methods whose name equals
 * StringConstants.METHOD_NAME.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

/**
 * The Play binding that the Scala session adds beside its entry points: the interceptor that records the status
 * code of the response, on the class and method {@link StringConstants} names.
 */
final class ScalaBindings {

    private ScalaBindings() {
    }

    static void register(InstrumentationSession session) {
        // The method name must match exactly; the class is given to the matcher as a plain name.
        MethodMatcher2 matcher = new MethodMatcher2(StringConstants.CLASS_NAME, new StringMatch(StringMatchType.EQUALS, StringConstants.METHOD_NAME));
        session.register(new InterceptorBinding(matcher, ResponseRecordInterceptor.class));
    }
}
