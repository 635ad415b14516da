/*
 * Registers method-match rules for POJO data gatherers with the instrumentation engine and looks
 * up interceptors by id. The constructor creates an InstrumentationSession, stores the context's
 * BciEngineConfig in a static field and binds a PojoDataGathererInterceptor as the fast
 * interceptor. registerDataGatherers then resets the session, adds one rule per config and
 * commits. lookupInterceptor reads the static config, so it returns null until a manager has been
 * constructed, and after that it uses the config of the most recently constructed manager.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorEntry;
import com.fenvetra.ee.agent.appagent.services.bciengine.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJODataGathererConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;

public class PojoDataGathererManager {
    private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));
    private static final String errorSuffix = decodeString(decodeChars(""));
    private final InstrumentationSession transactionMatcher;
    /**
     * Static, so each constructor call replaces it and lookupInterceptor sees the latest value.
     */
    private static BciEngineConfig instrumentationContext;

    public PojoDataGathererManager(InstrumentationContext context) {
        boolean stateId = AgentFlags.stateId;

        transactionMatcher = new InstrumentationSession(logger, context);
        instrumentationContext = context.getBciEngineConfig();
        // The rules built in registerDataGatherers name PojoDataGathererInterceptor, so this bound
        // instance is the one their matched methods reach.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new PojoDataGathererInterceptor());

        // When AgentFlags.stateA is set, stateId is flipped relative to the value read on entry.
        if (AgentFlags.stateA) {
            AgentFlags.stateId = !stateId;
        }
    }



    // update the configuration of the POJO data gatherers.

    public void registerDataGatherers(Collection<POJODataGathererConfig> pojoDataGathererConfigs) {

        boolean stateId = AgentFlags.stateId;

        try {
            // The session is reset before any rule is added and committed only after the loop, so
            // each call builds its rules from the given collection alone; an empty collection
            // commits with no rules added.
            transactionMatcher.reset();

            for (POJODataGathererConfig config : pojoDataGathererConfigs) {
                TransactionEntry transactionEntry = new TransactionEntry(config);
                // The rule comes from the config's definition and names
                // PojoDataGathererInterceptor as its handler class; the attached TransactionEntry
                // carries the config itself.
                MethodMatchRule matchRule = MethodMatchRule.create(config.getDefinition(),
                        PojoDataGathererInterceptor.class.getName());
                matchRule.attach(transactionEntry);
                transactionMatcher.addRule(matchRule);

                // If AgentFlags.stateId was true on entry, only the first config is registered.
                if (stateId) {
                    break;
                }
            }
            transactionMatcher.commit();
        } catch (BciEngineException ex) {
            ex.log(logger, this.getClass().getSimpleName() + errorSuffix);
        }
    }


    public static InterceptorEntry lookupInterceptor(int interceptorId) {


        // Null until a constructor has run, so callers must handle a null result.
        if (instrumentationContext == null) {
            return null;
        } else {
            return instrumentationContext.getInterceptor(interceptorId);
        }
    }



    // Reverses the XOR masking of the encoded string constants.
    private static char[] decodeChars(String input) {
        char result[] = input.toCharArray();
        // Only a single-character input gets this extra XOR with 0x12.
        if (result.length == 1)
            result[0] ^= 0x12;
        return result;
    }

    private static String decodeString(char input[]) {
        int len = input.length;
        // Each char is XORed with a key picked by i % 5 (70, 63, 86, 20, 18); for example, index 3
        // uses 20.
        for (int i = 0; len > i; i++) {
            input[i] ^= (i % 5 == 0 ? 70 : i % 5 == 1 ? 63 :
                    i % 5 == 2 ? 86 : i % 5 == 3 ? 20 : 18);
        }
        return new String(input).intern();
    }
}
