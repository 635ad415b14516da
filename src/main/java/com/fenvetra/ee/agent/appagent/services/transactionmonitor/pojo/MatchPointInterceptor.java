/*
 * An InterceptorBinding whose configurable is a DefinitionMatchContext, attached after
 * construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchSpec;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

/** Binds a POJO entry point interceptor to the methods of a match point rule, with the rule's definition. */
public class MatchPointInterceptor extends InterceptorBinding
{
    /**
     * Passes the matcher and interceptor class straight to InterceptorBinding. The definition is
     * attached later through setMatchContext.
     */
    public MatchPointInterceptor(ClassMatchSpec matcher, Class<?> interceptorClass)
    {
        super(matcher, interceptorClass);
    }

    /** The definition the interceptor reads through the binding's configurable. */
    public void setMatchContext(DefinitionMatchContext matchContext)
    {
        attach(matchContext);
    }
}
