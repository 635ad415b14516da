/*
 * Sets up instrumentation for Scala entry points in two separate steps. bindInterceptors puts one
 * instance each of four interceptors into the fast interceptor registry. register opens an
 * InstrumentationSession, adds two exact-name method matchers bound to PlayEntryPointInterceptor
 * plus the bindings from ScalaBindings, and commits them together. The session is created in the
 * constructor, must be started before anything is registered on it, and is committed last.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.LocalPojoEntryPoint;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CallMapFactory
{
    private static final String firstName;
    private static final String firstValue;
    private static final String secondName;
    private static final String secondValue;
    private static final String errorMessage;
    /**
     * One session per factory; register uses it for start, the bindings and commit.
     */
    private final InstrumentationSession session;

    static
    {
        errorMessage = decode("");
        firstName = decode("");
        secondName = decode("");
        secondValue = decode("");
        firstValue = decode("");
    }

    public CallMapFactory(Logger logger, InstrumentationContext instrumentationContext)
    {
        this.session = new InstrumentationSession(logger, instrumentationContext);
    }

    public void bindInterceptors()
    {
        boolean savedFlag = AgentFlags.stateDf;
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new PlayEntryPointInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new LocalPojoEntryPoint());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new AkkaConsumerTransactionInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ScalaTraitTransactionHook());
        if (AgentFlags.stateA)
            AgentFlags.stateDf = !savedFlag;
    }

    public void register(Logger logger)
    {
        // Starts the session before any binding is added to it.
        this.session.start();
        registerMatchers();
        ScalaBindings.register(this.session);
        try
        {
            // Commit applies every binding collected since start. A BciEngineException is logged
            // with errorMessage and not rethrown, so the caller carries on.
            this.session.commit();
        }
        catch (BciEngineException e)
        {
            e.log(logger, errorMessage);
        }
    }

    private void registerMatchers()
    {
        // Each pair is a class name and an exact method name.
        addBinding(firstName, firstValue);
        addBinding(secondName, secondValue);
    }

    private void addBinding(String className, String methodName)
    {
        // StringMatchType.EQUALS matches only a method whose name equals methodName exactly, not a
        // prefix or pattern.
        MethodMatcher2 methodMatcher = new MethodMatcher2(className, new StringMatch(StringMatchType.EQUALS, methodName));
        // Both matchers added by registerMatchers bind to the PlayEntryPointInterceptor class.
        InterceptorBinding binding = new InterceptorBinding(methodMatcher, PlayEntryPointInterceptor.class);
        this.session.register(binding);
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(String paramString)
    {
        char[] arrayOfChar = paramString.toCharArray();
        int i = arrayOfChar.length;
        // Cycles five int keys, 119, 5, 34, 11 and 70, by position; index 6, for example, uses 5
        // because 6 % 5 is 1. It works on the copy from toCharArray and has no separate
        // single-character step.
        for (int j = 0; j < i; j++)
            arrayOfChar[j] = (char)(arrayOfChar[j] ^ (j % 5 == 0 ? 119 : j % 5 == 1 ? 5 : j % 5 == 2 ? 34 : j % 5 == 3 ? 11 : 70));
        return new String(arrayOfChar).intern();
    }
}
