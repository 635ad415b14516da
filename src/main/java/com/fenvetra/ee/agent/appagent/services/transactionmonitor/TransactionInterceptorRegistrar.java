/*
 * Installs the ExitCallRegistry interceptor on one method of one class, both named by decoded
 * constants. The constructor opens an InstrumentationSession over the given context and binds
 * ExitCallRegistry by name in InterceptorClassRegistryBoot. register() then resets the session,
 * adds one binding whose matcher requires the method name to equal matchValue exactly, and applies
 * it. Any BciEngineException is logged, not thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * This class registers the 'ExitCallRegistry' interceptor on the target method.
 */
public class TransactionInterceptorRegistrar {
    private static Logger log = Logger.getLogger(decode(toChars("")));
    public static final String matchValue = decode(toChars(""));
    private InstrumentationSession instrumenter;
    private static final String errorSuffix = decode(toChars(""));
    public static final String targetClassName = decode(toChars(""));

    public TransactionInterceptorRegistrar(InstrumentationContext context) {
        this.instrumenter = new InstrumentationSession(log, context);
        // The class binding is made once per registrar, before any register() call applies
        // instrumentation that refers to it.
        InterceptorClassRegistryBoot.bindClass(ExitCallRegistry.class.getName(), ExitCallRegistry.class);
    }

    public void register() {
        instrumenter.reset();

        //Instrument the target method and add the 'ExitCallRegistry' interceptor.
        MethodMatcher2 methodMatcher = new MethodMatcher2(
                targetClassName,
                new StringMatch(StringMatchType.EQUALS, matchValue)
        );
        // Pairs the exact-name matcher with the interceptor class, so only methods of
        // targetClassName with that exact name are affected.
        InterceptorBinding interceptorBinding = new InterceptorBinding(methodMatcher, ExitCallRegistry.class);

        this.instrumenter.addBinding(interceptorBinding);

        // A failed apply is logged with this class's simple name plus errorSuffix and then
        // swallowed, so callers of register() never see the exception.
        try {
            instrumenter.apply();
        } catch (BciEngineException e) {
            e.log(log, this.getClass().getSimpleName() + errorSuffix);
        }
    }

    /**
     * toChars and decode produce the constants above. A lone character is XORed with a fixed key,
     * then every character is XORed with a key picked by its index modulo 5, and the string is
     * interned.
     */
    private static char[] toChars(String s) {
        char chars[] = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ '\u005e');
        }
        return chars;
    }

    private static String decode(char chars[]) {
        for (int i = 0,chars_length=chars.length;chars_length>i;){
            chars[i] = (char) (chars[i] ^ (i%5==0?0x55:(i%5==1?0x5e:(i%5==2?0x7d:(i%5==3?0x6c:0x5e)))));
            i=++i;
        }
        return new String(chars).intern();
    }
}
