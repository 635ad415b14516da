/*
 * Keeps the async-transaction configurations passed to refreshConfigs in a map keyed by id. It
 * turns the class-and-method demarcation entries among them into instrumentation rules that send
 * matching methods to AsyncDemarcatorInterceptor. The constructor binds that interceptor. Each
 * refresh rebuilds the rule set in one InstrumentationSession and publishes a new map only after
 * the session commits. getConfig reads whichever map was published last, so lookups can run on
 * other threads while a refresh is in progress.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfigType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class AsyncTransactionConfigRegistry {
    private static final Logger LOG;
    /**
     * The whole map is replaced on each refresh and is not changed after it is published. Because
     * the field is volatile, a reader sees either the old map or the complete new one. It is null
     * before the first successful refresh and after a refresh with null configs.
     */
    private volatile Map<Long, AsyncTransactionConfig> configsById;
    /**
     * Created on the first refresh with that call's context. Later calls reuse it, and the context
     * they pass is not used again.
     */
    private volatile InstrumentationSession demarcationRegistry;

    static {
        // logger name is XOR-decoded with a five-char repeating key
        final char[] array = "".toCharArray();
        for (int i = 0; i < array.length; ++i) {
            final int key;
            switch (i % 5) {
                case 0: {
                    key = 70;
                    break;
                }
                case 1: {
                    key = 68;
                    break;
                }
                case 2: {
                    key = 40;
                    break;
                }
                case 3: {
                    key = 50;
                    break;
                }
                default: {
                    key = 47;
                    break;
                }
            }
            array[i] = (char)(array[i] ^ key);
        }
        LOG = Logger.getLogger(new String(array).intern());
    }

    AsyncTransactionConfigRegistry() {
        // Each registry instance binds its own new AsyncDemarcatorInterceptor with the boot-side
        // registry.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new AsyncDemarcatorInterceptor());
    }

    void refreshConfigs(final Collection<AsyncTransactionConfig> configs, final InstrumentationContext context) {
        final int unsat = AgentFlags.flagCc;
        Map<Long, AsyncTransactionConfig> lastConfigs = null;
        if (this.demarcationRegistry == null) {
            this.demarcationRegistry = new InstrumentationSession(AsyncTransactionConfigRegistry.LOG, context);
        }
        // Discards the rules from the previous refresh, so the commit below installs only the
        // current set.
        this.demarcationRegistry.reset();
        try {
            if (configs != null) {
                // A new map is built instead of clearing the old one, so getConfig never sees a
                // half-filled map. If two configs share an id, the later one wins.
                lastConfigs = new HashMap<Long, AsyncTransactionConfig>(configs.size());
                for (final AsyncTransactionConfig config : configs) {
                    lastConfigs.put(config.getId(), config);
                    if (config.getConfigType() == AsyncTransactionConfigType.CLASS_METHOD_DEMARCATION) {
                        // The rule names AsyncDemarcatorInterceptor by class name, so methods
                        // matching the config's definition go to that interceptor. Configs of any
                        // other type are stored in the map but produce no rule.
                        final MethodMatchRule rule = MethodMatchRule.fromDefinition(config.getMethodDefinition(), AsyncDemarcatorInterceptor.class.getName());
                        this.demarcationRegistry.addRule(rule);
                    }
                    if (unsat == 0) {
                        continue;
                    }
                    break;
                }
            }
            this.demarcationRegistry.commit();
            // Reached only after commit returns. If a BciEngineException is thrown anywhere above,
            // the previously published map stays in place and the exception is reported instead.
            this.configsById = lastConfigs;
        }
        catch (BciEngineException ex) {
            ex.report(AsyncTransactionConfigRegistry.LOG, this.getClass().getName());
        }
    }

    AsyncTransactionConfig getConfig(final long configId) {
        AsyncTransactionConfig config = null;
        // The volatile field is read once, so a concurrent refresh cannot swap the map between the
        // null check and the lookup. The long id is boxed for the lookup. An unknown id, or no
        // published map, gives null.
        final Map<Long, AsyncTransactionConfig> configs = this.configsById;
        if (configs != null) {
            config = configs.get(configId);
        }
        return config;
    }
}
