/*
 * Keeps the set of bytecode interception bindings in step with configuration. It rebuilds them
 * whenever the match-point handler notifies it through update(), when refresh() is called, or when
 * new class names arrive from the class-name notifier under the strings[0] key. Every path ends in
 * the synchronized applyState. That method begins the instrumentation session the first time and
 * resets it on later calls. It then either adds the fixed bindings, the servlet bindings and one
 * binding per pending class name, or clears all bindings, and commits. The enabled and initialized
 * flags and pendingClassNames are shared between these calls and are only changed inside
 * synchronized methods.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilterChain;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.NameMatcher;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractMatchPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRules;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class TransactionMonitorService7 extends AbstractTransactionMonitor implements ServiceLifecycle, Observer {
    private static final Logger LOG;
    public static final String configKey;
    public static final String requestTrackerName;
    public static final String entryPointName;
    public static final String receiveEntryName;
    public static final String responseTrackerName;
    public static final String asyncName;
    public static final String exitPointName;
    public static final String httpServletKey;
    public static final String configValue;
    /**
     * Both servlet signatures take their class name from strings[6] and their parameters from
     * ServletMonitorService.SERVLET_PARAMS. registerInterceptors uses them as a pair.
     */
    public static final MethodSignature requestTracker;
    public static final MethodSignature responseTracker;
    public static final String handlerName;
    public static final String extraName;
    public static final String defaultName;
    /**
     * One method signature that also matches two alternative names. It is shared by the
     * entry-point, exit-point and pending-class bindings.
     */
    public static final MethodSignature defaultRule;
    private InstrumentationContext engineContext;
    private final AbstractMatchPointHandler configNotifier;
    private boolean enabled;
    private boolean initialized;
    private final InstrumentationSession bciEngine;
    /**
     * Filled only by onPropertyValuesChanged and never emptied in this class. Because it is a set,
     * a repeated name is stored once, and every rebuild re-adds a binding for every name it holds.
     */
    private final Set<String> pendingClassNames;
    /**
     * Both fields are volatile because the setters and the readers, including hasActiveEndpoints
     * inside applyState, can run on different threads without holding a lock.
     */
    private volatile ServiceEndpointRules serviceEndpoints;
    private volatile TransactionMatchPointConfig matchPointConfig;
    private static final String[] strings;

    static {
        // The names and the strings array must be assigned before the MethodSignature
        // constructions at the end, which read requestTrackerName, responseTrackerName,
        // defaultName and strings[5] and strings[6].
        final String[] decoded = new String[7];
        extraName = xorDecode(toXorChars(""));
        requestTrackerName = xorDecode(toXorChars(""));
        entryPointName = xorDecode(toXorChars(""));
        receiveEntryName = xorDecode(toXorChars(""));
        responseTrackerName = xorDecode(toXorChars(""));
        configKey = xorDecode(toXorChars(""));
        exitPointName = xorDecode(toXorChars(""));
        httpServletKey = xorDecode(toXorChars(""));
        configValue = xorDecode(toXorChars(""));
        handlerName = xorDecode(toXorChars(""));
        asyncName = xorDecode(toXorChars(""));
        defaultName = xorDecode(toXorChars(""));
        decoded[0] = xorDecode(toXorChars(""));
        decoded[1] = xorDecode(toXorChars(""));
        decoded[2] = xorDecode(toXorChars(""));
        decoded[3] = xorDecode(toXorChars(""));
        decoded[4] = xorDecode(toXorChars(""));
        decoded[5] = xorDecode(toXorChars(""));
        decoded[6] = xorDecode(toXorChars(""));
        strings = decoded;
        LOG = Logger.getLogger(xorDecode(toXorChars("")));
        requestTracker = new MethodSignature(requestTrackerName, strings[6], ServletMonitorService.SERVLET_PARAMS);
        responseTracker = new MethodSignature(responseTrackerName, strings[6], ServletMonitorService.SERVLET_PARAMS);
        defaultRule = new MethodSignature(defaultName, strings[5]);
        defaultRule.addAlternative(extraName);
        defaultRule.addAlternative(configValue);
    }

    /**
     * The two interceptor classes are bound by name so that bindings referring to them can be
     * resolved. The service then subscribes to class-name notifications under the strings[0] key
     * and registers itself as an observer of configNotifier, which drives update().
     */
    public TransactionMonitorService7(final InstrumentationContext engineContext, final AbstractMatchPointHandler configNotifier) {
        super();
        final boolean stateOf = AgentFlags.stateOf;
        this.engineContext = engineContext;
        InterceptorClassRegistryBoot.bindClass(SnapshotPropagator.class.getName(), SnapshotPropagator.class);
        InterceptorClassRegistryBoot.bindClass(SpringBeanTransactionMonitor.class.getName(), SpringBeanTransactionMonitor.class);
        this.engineContext.getClassNameNotifier().register(strings[0], this);
        this.configNotifier = configNotifier;
        this.bciEngine = new InstrumentationSession(TransactionMonitorService7.LOG, this.engineContext);
        this.pendingClassNames = new HashSet<>();
        configNotifier.addObserver(this);
        if (stateOf) {
            AgentFlags.stateA = !AgentFlags.stateA;
        }
    }

    public void onConfigUpdated(final ConfigData configData, final IConfigManager configManager) {
    }

    public void initialize(final InstrumentationContext engineContext, final SnapshotService2 snapshotService,
            final TransactionMatchPointConfig config, final ServiceEndpointRules endpointRules) {
    }

    /**
     * Recomputes the state from the notifier's current setting without forcing. Nothing is rebuilt
     * unless the state changed, endpoints are active or the monitor is always enabled.
     */
    public void refresh() {
        this.applyState(!this.configNotifier.isInterceptionEnabled(), false);
    }

    /**
     * Proceeds when the requested state differs from the current one, when an enable is forced, or
     * whenever endpoint rules are active or the monitor is always enabled. For example, with
     * enable=false, enabled=false, no active endpoints and not always enabled, the call does
     * nothing. The inner test also rebuilds when bindings already exist, so that a disable still
     * clears them.
     */
    private synchronized void applyState(final boolean enable, final boolean force) {
        final boolean stateOf = AgentFlags.stateOf;
        if (enable != this.enabled || enable && force || this.hasActiveEndpoints() || this.isAlwaysEnabled()) {
            this.enabled = enable;
            if (enable || this.bciEngine.getBindings().size() > 0 || this.hasActiveEndpoints() || this.isAlwaysEnabled()) {
                try {
                    // The first pass begins the session. Later passes reset it so the rebuild
                    // starts from scratch rather than piling new bindings on top of the old ones.
                    if (!this.initialized) {
                        this.bciEngine.begin();
                        if (stateOf) {
                            this.bciEngine.reset();
                        }
                    }
                    else {
                        this.bciEngine.reset();
                    }
                    // Bindings are installed if any of the three conditions holds. Otherwise the
                    // else branch clears them, so the commit leaves nothing bound.
                    if (enable || this.hasActiveEndpoints() || this.isAlwaysEnabled()) {
                        TransactionMonitorService7.LOG.info(strings[4]);
                        // Entry-point classes matched by defaultRule are routed to
                        // SnapshotPropagator.
                        final ClassMatchRule classMatchRule = new ClassMatchRule(TransactionMonitorService7.entryPointName, defaultRule);
                        final InterceptorBinding interceptorBinding = new InterceptorBinding(classMatchRule, SnapshotPropagator.class);
                        // The registration key is the same one used for the class-name notifier
                        // subscription in the constructor.
                        interceptorBinding.setRegistrationKey(strings[0]);
                        this.bciEngine.addBinding(interceptorBinding);
                        // Exit-point classes get the same interceptor through a filter chain over
                        // the same signature.
                        final ClassFilterChain classFilterChain = new ClassFilterChain(TransactionMonitorService7.exitPointName, defaultRule);
                        final InterceptorBinding interceptorBinding2 = new InterceptorBinding(classFilterChain, SnapshotPropagator.class);
                        interceptorBinding2.setRegistrationKey(strings[0]);
                        this.bciEngine.addBinding(interceptorBinding2);
                        // Receive-entry classes whose methods match handlerName go to
                        // SpringBeanTransactionMonitor. No registration key is set for this
                        // binding.
                        final NameMatcher nameMatcher = new NameMatcher(TransactionMonitorService7.handlerName);
                        final ClassRule classRule = new ClassRule(TransactionMonitorService7.receiveEntryName, nameMatcher);
                        final InterceptorBinding interceptorBinding3 = new InterceptorBinding(classRule, SpringBeanTransactionMonitor.class);
                        this.bciEngine.addBinding(interceptorBinding3);
                        this.registerInterceptors(this.bciEngine);
                        // Adds one binding per class name collected from notifications, each using
                        // defaultRule.
                        final Iterator<String> iterator = this.pendingClassNames.iterator();
                        while (iterator.hasNext()) {
                            final String className = iterator.next();
                            TransactionMonitorService7.LOG.info(strings[1] + className);
                            final MethodMatcher2 methodMatcher2 = new MethodMatcher2(className, TransactionMonitorService7.defaultRule);
                            final InterceptorBinding interceptorBinding4 = new InterceptorBinding(methodMatcher2, SnapshotPropagator.class);
                            this.bciEngine.addBinding(interceptorBinding4);
                            if (stateOf) {
                                break;
                            }
                        }
                        if (stateOf) {
                            this.bciEngine.getBindings().clear();
                            TransactionMonitorService7.LOG.info(strings[3]);
                        }
                    }
                    else {
                        this.bciEngine.getBindings().clear();
                        TransactionMonitorService7.LOG.info(strings[3]);
                    }
                    // This is set before the commit, so every later call resets the session
                    // instead of beginning it again, even if the commit throws.
                    this.initialized = true;
                    this.bciEngine.commit();
                }
                catch (BciEngineException ex) {
                    ex.log(TransactionMonitorService7.LOG, this.getClass().getSimpleName() + strings[2]);
                }
            }
        }
    }

    /**
     * Adds two bindings for the servlet class key, a class match and a method matcher. Both send
     * the request and response signatures to ServletInterceptor.
     */
    private void registerInterceptors(final InstrumentationSession instrumentationSession) {
        final ArrayList<MethodSignature> signatures = new ArrayList<MethodSignature>(2);
        signatures.add(TransactionMonitorService7.requestTracker);
        signatures.add(TransactionMonitorService7.responseTracker);
        final ClassMatchRule classMatchRule = new ClassMatchRule(TransactionMonitorService7.httpServletKey, signatures);
        instrumentationSession.addBinding(new InterceptorBinding(classMatchRule, ServletInterceptor.class));
        final MethodMatcher2 methodMatcher2 = new MethodMatcher2(TransactionMonitorService7.httpServletKey, signatures);
        instrumentationSession.addBinding(new InterceptorBinding(methodMatcher2, ServletInterceptor.class));
    }

    /**
     * Ignores other keys and null or empty collections. New names are merged into the set, and the
     * rebuild is forced with the current enabled value, so the first condition in applyState
     * passes even though the state has not changed.
     */
    public synchronized void onPropertyValuesChanged(final String s, final Set<String> collection) {
        if (s.equals(strings[0]) && collection != null && collection.size() > 0) {
            this.pendingClassNames.addAll(collection);
            this.applyState(this.enabled, true);
        }
    }

    @Override
    public void update(final Observable observable, final Object o) {
        try {
            this.applyState(!((AbstractMatchPointHandler)o).isInterceptionEnabled(), false);
        }
        catch (Throwable t) {
            TransactionMonitorService7.LOG.error(t.toString(), t);
        }
    }

    public TransactionMatchPointConfig getMatchPointConfig() {
        return this.matchPointConfig;
    }

    public void setMatchPointConfig(final TransactionMatchPointConfig matchPointConfig) {
        this.matchPointConfig = matchPointConfig;
    }

    public ServiceEndpointRules getServiceEndpoints() {
        return this.serviceEndpoints;
    }

    public void setServiceEndpoints(final ServiceEndpointRules serviceEndpoints) {
        this.serviceEndpoints = serviceEndpoints;
    }

    /**
     * False when no endpoint rules have been set.
     */
    private boolean hasActiveEndpoints() {
        return null != this.serviceEndpoints && this.serviceEndpoints.hasEnabledRules();
    }

    // First step of decoding an obfuscated string literal.
    private static char[] toXorChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= '[';
        }
        return chars;
    }

    // Second step: XORs each character with a key chosen by its position.
    private static String xorDecode(final char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 91;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
