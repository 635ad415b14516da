/*
 * Drives the bytecode instrumentation that puts SpringBeanTransactionMonitor on methods of a
 * growing set of class names, next to a fixed boot binding for SpringBeanResolveInterceptor. Calls
 * must come in order: the constructor, then start to create the sessions and helpers, then
 * initialize to capture properties and register for changes, then refresh. Class names and rate
 * limits come from the properties map. Changes arrive through servicePropertyChanged, through
 * update from an observed match point handler, and through addMatchedClass. applyConfig, update
 * and addMatchedClass end in the synchronized updateInstrumentation, which rebuilds the session's
 * bindings from matchedClassNames and applies them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ThresholdSettings;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractMatchPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRules;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class TransactionMonitorService6 extends AbstractTransactionMonitor implements ServicePropertyListener, Observer, MatchedClassRegistry {
     /**
      * Key in properties whose value is split into class names and added to matchedClassNames by
      * applyConfig.
      */
     public static final String filterKey;

    public static final String matchValue;

    /**
     * matchName and matchValue form the single matcher that the boot session binds
     * SpringBeanResolveInterceptor to, with matchValue compared using EQUALS.
     */
    public static final String matchName;

    /**
     * A separate session holding only the binding made in bindInterceptors; it is never cleared by
     * updateInstrumentation, which rebuilds only instrumentationManager.
     */
    private InstrumentationSession bootInstrumentation;


    private TransactionMonitorService7 snapshotManager;

    private InstrumentationSession instrumentationManager;

    /**
     * Volatile, so a value stored by start or setMatchPointConfig is visible to later reads on
     * other threads; applyConfig dereferences it, so it must be set before refresh.
     */
    private volatile TransactionMatchPointConfig matchPointConfig;

    private volatile ServiceEndpointRules serviceEndpoints;

    /**
     * The defaults 200 and 50 are assigned before the constructor body runs, so the rate limiter
     * starts as ThresholdSettings(200, 50); later parses pass the current value to
     * StringUtils.parseInt as the fallback.
     */
    private volatile int maxBatchSize = 200;
    private volatile int flushInterval = 50;
    /**
     * instrumentationActive records whether instrumentationManager has been opened; enabled is the
     * last newState that updateInstrumentation accepted.
     */
    private boolean instrumentationActive;
    private boolean enabled;

    private EndpointConfigurer endpointConfigurer;

    private TransactionInterceptorRegistrar exitCallCollector;

    /**
     * The match point handler whose interception state drives the instrumentation.
     */
    private AbstractMatchPointHandler agentState;

    /**
     * Class names whose constructors are bound to the interceptor.
     */
    private Set<String> matchedClassNames;

    /**
     * Taken from initialize; applyConfig reads this map and servicePropertyChanged writes into the
     * same map.
     */
    private Map<String, String> properties;
    private static final String[] strings;

    /**
     * Must run before refresh, updateConfig, setMatchPointConfig and setServiceEndpoints, which
     * all use objects created here; update instead checks instrumentationManager for null and does
     * nothing until start has run.
     */
    public void start(InstrumentationContext instrumentationContext,
                      SnapshotService2 snapshotService,
                      TransactionMatchPointConfig matchPointConfig,
                      ServiceEndpointRules serviceEndpoints) {
        final boolean currentFlag = AgentFlags.checkFlag;
          this.matchPointConfig = matchPointConfig;
        this.serviceEndpoints = serviceEndpoints;

        instrumentationManager = new InstrumentationSession(logger, instrumentationContext);
        endpointConfigurer = new EndpointConfigurer(instrumentationContext);
        exitCallCollector = new TransactionInterceptorRegistrar(instrumentationContext);
           
        // The snapshot manager gets the same handler, config and endpoint rules, and the setters
        // below keep its copies in step with this object's fields.
        snapshotManager = new TransactionMonitorService7(instrumentationContext, agentState);
        snapshotManager.setMatchPointConfig(this.matchPointConfig);
        snapshotManager.setServiceEndpoints(serviceEndpoints);

        InterceptorClassRegistryBoot.bindClass(SpringBeanTransactionMonitor.class.getName(), SpringBeanTransactionMonitor.class);
        InterceptorClassRegistryBoot.bindClass(SpringBeanResolveInterceptor.class.getName(), SpringBeanResolveInterceptor.class);
        bootInstrumentation = new InstrumentationSession(logger, instrumentationContext);
        if (currentFlag) {
            AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
        }
    }

    @Override
    public void updateConfig(final TransactionMatchPointConfig matchPointConfig) {
        super.updateConfig(matchPointConfig);
        this.snapshotManager.updateConfig(matchPointConfig);
    }

      /**
       * Registers this object as listener for four property names under one service, each handled
       * in servicePropertyChanged; it must come before refresh because applyConfig reads
       * properties.
       */
      public void initialize(ConfigData configData, IConfigManager configManager) {
        properties = configData.getProperties();
        configManager.registerConfigPropertyChangeListener(strings[4],
          new String[]{strings[1], strings[3],
            strings[2],
            strings[0]
            }, this /*listen to runtime reconfig property change*/);
    }

    /**
     * Order matters: the boot binding is applied first, then the class-name bindings through
     * applyConfig, then endpoint instrumentation, snapshot refresh and exit-call interceptor
     * registration.
     */
    public void refresh() {
        bindInterceptors();

        applyConfig();

           endpointConfigurer.instrument();

        snapshotManager.refresh();

        exitCallCollector.register();
    }

    private void bindInterceptors() {
        try {
            bootInstrumentation.open();

            MethodMatcher2 javaRegistryMatcher =
                    new MethodMatcher2(TransactionMonitorService6.matchName,
                            new StringMatch(StringMatchType.EQUALS, TransactionMonitorService6.matchValue));
            InterceptorBinding interceptorBinding = new InterceptorBinding(javaRegistryMatcher, SpringBeanResolveInterceptor.class);
            bootInstrumentation.addBinding(interceptorBinding);

            bootInstrumentation.apply();

        } catch (BciEngineException e) {
            // The failure is logged and swallowed, so refresh carries on with its remaining steps.
            logger.error(e.getMessage(), e);
        }
    }

    public void applyConfig() {
        // Nothing is read or applied unless the match point config is enabled, an endpoint rule is
        // enabled, or isAlwaysEnabled holds; names are only added here and never removed, so
        // repeated calls accumulate them.
        if (this.matchPointConfig.isEnabled() || (this.serviceEndpoints != null && this.serviceEndpoints.hasEnabledRules()) || isAlwaysEnabled()) {
            matchedClassNames.addAll(StringUtils.splitToList(this.properties.get(TransactionMonitorService6.filterKey)));
            matchedClassNames.addAll(StringUtils.splitToList(this.properties.get(strings[1])));
            maxBatchSize = StringUtils.parseInt(this.properties.get(strings[2]), maxBatchSize);
            flushInterval = StringUtils.parseInt(this.properties.get(strings[0]), flushInterval);
            rateLimiter.setMaxBatchSize(this.maxBatchSize);
            rateLimiter.setFlushInterval(this.flushInterval);
            // newState is the inverse of the handler's interception flag, and force reapplies an
            // enabled state even when it is unchanged, so newly added names get bound.
            updateInstrumentation(!agentState.isInterceptionEnabled(), true);
        }
    }

    public void servicePropertyChanged(String serviceName, String propertyName, String propertyNewValue) {
        final boolean currentFlag = AgentFlags.checkFlag;
        logger.info(strings[7] + propertyName + strings[8] + propertyNewValue);

        // A branch may leave this labeled block early with break handled, which skips the property
        // checks that follow it.
        handled:
        {
            if (strings[1].equals(propertyName)) {
                this.properties.put(propertyName, propertyNewValue);
                // While the kernel is disabled, the new value is stored in properties but not
                // applied until a later applyConfig.
                if (AgentKernel.getInstance().isDisabled()) {
                    break handled;
                }

                applyConfig();
                if (!currentFlag) {
                    break handled;
                }
            }

            if (strings[3].equals(propertyName)) {
                if (endpointConfigurer != null) {
                    endpointConfigurer.setConfigSpec(propertyNewValue);
                    if (!currentFlag) {
                        break handled;
                    }
                }
                // The spec also goes into the static EndpointConfigurer.configSpec, which is the
                // only place it is stored when no configurer exists yet.
                EndpointConfigurer.configSpec = propertyNewValue;
                if (!currentFlag) {
                    break handled;
                }
            }

            // Each rate property is ignored while rateLimiter is null; otherwise the parsed value
            // goes to both the field and the limiter.
            if (strings[2].equals(propertyName) && this.rateLimiter != null) {
                this.maxBatchSize = StringUtils.parseInt(propertyNewValue, this.maxBatchSize);
                this.rateLimiter.setMaxBatchSize(this.maxBatchSize);
                if (!currentFlag) {
                    break handled;
                }
            }
            if (strings[0].equals(propertyName) && this.rateLimiter != null) {
                this.flushInterval = StringUtils.parseInt(propertyNewValue, this.flushInterval);
                this.rateLimiter.setFlushInterval(this.flushInterval);
            }
        }
        if (AgentFlags.toggleFlag) {
            AgentFlags.checkFlag = !currentFlag;
        }
    }

    /**
     * Configure instrumentation when notified by an observed AbstractMatchPointHandler.
     *
     * @param o   The observable that changed.
     * @param arg The match point handler -- must be an AbstractMatchPointHandler.
     */
    public void update(Observable o, Object arg) {
        // arg must be an AbstractMatchPointHandler: any other value fails the cast, and the
        // Throwable is logged, not thrown.
        if (instrumentationManager != null) {
            try {
                final boolean active = ((AbstractMatchPointHandler) arg).isInterceptionEnabled();
                // The new state is on when the handler's interception is off or an endpoint rule
                // is enabled; with force false, an unchanged state is skipped unless endpoints are
                // active or isAlwaysEnabled holds.
                updateInstrumentation(
                        !active || isServiceEndpointActive(), false);
            } catch (Throwable e) {
                logger.error(e.toString(), e);
            }
        }
    }

    /**
     * Add the given class name to the list of those to include in the instrumentation and refresh it.
     *
     * @param name The class name to instrument.
     */
    public synchronized void addMatchedClass(String name) {
        // Example: with enabled false, no active endpoint rules and isAlwaysEnabled false,
        // updateInstrumentation returns at once, so the name is only recorded and is bound at the
        // next enabling call.
        matchedClassNames.add(name);
        updateInstrumentation(enabled, true);
    }

    public void setMatchPointConfig(TransactionMatchPointConfig matchPointConfig) {
        // Requires start to have run, since snapshotManager is dereferenced on the next line.
        this.matchPointConfig = matchPointConfig;
         snapshotManager.setMatchPointConfig(matchPointConfig);
     }

    public void setServiceEndpoints(ServiceEndpointRules serviceEndpoints) {
        this.serviceEndpoints = serviceEndpoints;
        snapshotManager.setServiceEndpoints(serviceEndpoints);
    }

    private boolean isServiceEndpointActive() {
        return (null != serviceEndpoints && serviceEndpoints.hasEnabledRules());
    }

    /**
     * Internal method to configure instrumentation.
     *
     * @param newState The desired on/off state.
     * @param force    If true then instrumentation is refreshed while enabled even if the enable state is unchanged.
     */
    private synchronized void updateInstrumentation(boolean newState, boolean force) {
        final boolean currentFlag = AgentFlags.checkFlag;

        // If there is no change to apply, then nothing to do here.
        if (!(newState != enabled || force && newState || isServiceEndpointActive() || isAlwaysEnabled())) {
            return;
        }

        // Either enabling, or not yet disabled -> attempt to instrument.
        enabled = newState;
        // Disabling still proceeds when the session holds bindings, so they are cleared and the
        // empty set applied; disabling with no bindings does nothing more.
        if (newState || instrumentationManager.getBindings().size() > 0 || isServiceEndpointActive() || isAlwaysEnabled()) {
            try {
                // Open the session the first time, reset it afterwards.
                if (!instrumentationActive) {
                    // The session is opened on first use, and later calls reset it instead.
                    instrumentationManager.open();
                    if (currentFlag) instrumentationManager.reset();
                } else {
                    instrumentationManager.reset();
                }

                // If enabling, matchedClassNames may now have something.
                if (newState || isServiceEndpointActive() || isAlwaysEnabled()) {
                    // One binding per matched class name, each sending matched methods to
                    // SpringBeanTransactionMonitor with the shared rateLimiter thresholds.
                    for (String matchedName : matchedClassNames) {
                        if (logger.isDebugEnabled()) logger.debug(strings[6] + matchedName + "");
                        MethodMatcher2 methodMatcher = new MethodMatcher2(matchedName, SpringBeanResolveInterceptor.METHOD_MATCH);
                        InterceptorBinding interceptorBinding = new InterceptorBinding(methodMatcher, SpringBeanTransactionMonitor.class);
                        interceptorBinding.setThresholds(rateLimiter);
                        instrumentationManager.addBinding(interceptorBinding);
                        if (currentFlag) break;
                    }
                    if (currentFlag) instrumentationManager.getBindings().clear();
                } else {
                    // Disabling -> Clear these bindings to start over next time.
                    instrumentationManager.getBindings().clear();
                }

                // This is set before apply, so if apply throws, the next call resets the session
                // rather than opening it again.
                instrumentationActive = true;

                // Apply changes.
                instrumentationManager.apply();
            } catch (BciEngineException e) {
                // Apply failures are logged with this class's simple name and are not rethrown.
                e.log(logger, this.getClass().getSimpleName() + strings[5]);
            }
        }
    }

    static {
        // Fills the three public keys, the nine-entry table used for property names and log text,
        // and the logger, all through decodeChars.
        String[] ss = new String[9];
        filterKey = decodeChars(prepareChars(""));
        matchValue = decodeChars(prepareChars(""));
        matchName = decodeChars(prepareChars(""));
        ss[0] = decodeChars(prepareChars(""));
        ss[1] = decodeChars(prepareChars(""));
        ss[2] = decodeChars(prepareChars(""));
        ss[3] = decodeChars(prepareChars(""));
        ss[4] = decodeChars(prepareChars(""));
        ss[5] = decodeChars(prepareChars(""));
        ss[6] = decodeChars(prepareChars(""));
        ss[7] = decodeChars(prepareChars(""));
        ss[8] = decodeChars(prepareChars(""));
        strings = ss;
        logger = Logger.getLogger(decodeChars(prepareChars("")));
    }

    private static final Logger logger;

     /**
     * Rate limiter applied to the interceptor bindings.
     */
    private ThresholdSettings rateLimiter;

    /**
     * Package-private; creates the empty name set and the rate limiter from the field defaults.
     * start must follow before the instance is used.
     */
    TransactionMonitorService6(AbstractMatchPointHandler agentState) {
        this.agentState = agentState;
        this.matchedClassNames = new HashSet<String>();
        this.rateLimiter = new ThresholdSettings(this.maxBatchSize, this.flushInterval);
    }

    /**
     * Only a one-character input is changed, by XOR with 5; empty or longer inputs pass through to
     * decodeChars unchanged.
     */
    private static char[] prepareChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 5;
        }
        return chars;
    }

    /**
     * Each character is XORed in place with one of five keys picked by its index modulo 5, and the
     * result is interned.
     */
    private static String decodeChars(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 53;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 5;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
