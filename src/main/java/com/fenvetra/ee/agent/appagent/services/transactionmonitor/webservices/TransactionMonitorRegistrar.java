package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TransactionMonitorRegistrar {
    public static final String ruleValue;
    private static final Logger logger;
    public static final String ruleName;
    private final InstrumentationSession bciEngine;
    private static final String suffix;

    static {
        suffix = charsToString(stringToChars(""));
        ruleValue = charsToString(stringToChars(""));
        ruleName = charsToString(stringToChars(""));
        logger = Logger.getLogger(charsToString(stringToChars("")));
    }

    public TransactionMonitorRegistrar(final InstrumentationContext instrumentationContext, final SnapshotService2 snapshotService2) {
        final int state = RuntimeFlags.state ? 1 : 0;
        this.bciEngine = new InstrumentationSession(TransactionMonitorRegistrar.logger, instrumentationContext);
        InterceptorClassRegistryBoot.bindClass(WasJaxWsServiceInterceptor.class.getName(), WasJaxWsServiceInterceptor.class);
        if (state != 0) {
            RuntimeFlags.enabled = !RuntimeFlags.enabled;
        }
    }

    public void execute() {
        int state = RuntimeFlags.state ? 1 : 0;
        try {
            this.bciEngine.begin();
            this.registerInterceptorRule();
            this.bciEngine.commit();
        }
        catch (BciEngineException ex) {
            ex.log(TransactionMonitorRegistrar.logger, this.getClass().getSimpleName() + TransactionMonitorRegistrar.suffix);
        }
        if (RuntimeFlags.enabled) {
            state++;
            RuntimeFlags.state = state != 0;
        }
    }

    private void registerInterceptorRule() {
        final MethodMatcher2 methodMatcher2 = new MethodMatcher2(TransactionMonitorRegistrar.ruleName, new StringMatch(StringMatchType.EQUALS, TransactionMonitorRegistrar.ruleValue));
        final InterceptorBinding interceptorBinding = new InterceptorBinding(methodMatcher2, WasJaxWsServiceInterceptor.class);
        this.bciEngine.addRule(interceptorBinding);
    }

    private static char[] stringToChars(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            final int n = 0;
            charArray[n] ^= '\u0001';
        }
        return charArray;
    }

    // XOR-decodes an embedded string with a five-character repeating key
    private static String charsToString(final char[] array) {
        for (int length = array.length, i = 0; i < length; ++i) {
            final char c = array[i];
            char key = '\0';
            Label_0138: {
                switch (i % 5) {
                    case 0: {
                        key = 'g';
                        break Label_0138;
                    }
                    case 1: {
                        key = '!';
                        break Label_0138;
                    }
                    case 2: {
                        key = '/';
                        break Label_0138;
                    }
                    case 3: {
                        key = '\u000f';
                        break Label_0138;
                    }
                    default: {
                        key = '\u0001';
                        break Label_0138;
                    }
                }
            }
            array[i] = (char)(c ^ key);
        }
        return new String(array).intern();
    }
}
