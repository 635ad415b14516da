/*
 * Sets up bytecode interception for JMS and keeps it in step with configuration changes. The
 * constructor stores the monitor, and initialize stores the config map and subscribes to changes.
 * start creates the instrumentation session; when monitoring is enabled, it adds the fixed
 * interceptor bindings, instruments the classes the configuration names and registers an MBean.
 * start then subscribes to class-name notifications for two groups. Later, onPropertyValuesChanged
 * and servicePropertyChanged add bindings and re-instrument at runtime. Both depend on context,
 * session and config having been set by initialize and start.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilterChain;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassTypeFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptionRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ServiceLifecycle;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRules;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registers the JMS interceptors and re-instruments classes when the
 * configuration changes.
 */
public class JmsInterceptorRegistrar extends AbstractTransactionMonitor implements JmsTransactionConfigurable, ServicePropertyListener, ServiceLifecycle {

    private static final Logger logger;


    /**
     * Properties from initialize; servicePropertyChanged writes updated values back into this map.
     */
    private Map<String, String> config;
    /**
     * Class names the InterceptionRule objects target: the transaction class for listener rules,
     * the message and consumer classes for completion rules.
     */
    public static final String TRANSACTION_CLASS;
    public static final String MESSAGE_CLASS;
    public static final String CONSUMER_CLASS;
    /**
     * Index 7 is the configuration property listing extra methods to intercept; indices 3 and 2
     * are the group names used both as binding names and for class-name notifications.
     */
    private final static String[] strings;

    static {
        final String[] values = new String[22];
        MESSAGE_CLASS = decode(unmask(""));
        TRANSACTION_CLASS = decode(unmask(""));
        CONSUMER_CLASS = decode(unmask(""));
        values[0] = decode(unmask(""));
        values[1] = decode(unmask(""));
        values[2] = decode(unmask(""));
        values[3] = decode(unmask(""));
        values[4] = decode(unmask(""));
        values[5] = decode(unmask(""));
        values[6] = decode(unmask(""));
        values[7] = decode(unmask(""));
        values[8] = decode(unmask(""));
        values[9] = decode(unmask(""));
        values[10] = decode(unmask(""));
        values[11] = decode(unmask(""));
        values[12] = decode(unmask(""));
        values[13] = decode(unmask(""));
        values[14] = decode(unmask(""));
        values[15] = decode(unmask(""));
        values[16] = decode(unmask(""));
        values[17] = decode(unmask(""));
        values[18] = decode(unmask(""));
        values[19] = decode(unmask(""));
        values[20] = decode(unmask(""));
        values[21] = decode(unmask(""));
        strings = values;
        logger = Logger.getLogger(decode(unmask("")));
    }

    /**
     * Other fields stay null until initialize and start run.
     */
    public JmsInterceptorRegistrar(final JmsTransactionMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * Must run before start, because instrumentConfiguredClasses reads config; it subscribes this
     * object to changes of property index 7 in group index 14.
     */
    public void initialize(final ConfigData data, final IConfigManager manager) {
        this.config = data.getProperties();
        manager.registerConfigPropertyChangeListener(strings[14], strings[7], this);
    }

    /**
     * Set in start; onPropertyValuesChanged adds bindings and instruments through it, so it must
     * not be called before start.
     */
    private InstrumentationContext context;

    /**
     * Created in start and used for every begin and commit in instrumentConfiguredClasses.
     */
    private InstrumentationSession session;

    private final JmsTransactionMonitor monitor;

    public void applyMatchPointConfig(final InstrumentationContext context, final SnapshotService2 snapshot, final TransactionMatchPointConfig config, final ServiceEndpointRules rules) {
        // no-op
    }

    public void start(final InstrumentationContext context, final SnapshotService2 snapshot) {

	    // Local snapshot of the shared counter; it decides the extra log line below and is written
	    // back at the end.
	    int stateKe=RuntimeFlags.stateKe;
            this.context = context;

            this.session = new InstrumentationSession(logger, context);
            // Bindings are skipped only when the match-point config is disabled and
            // isAlwaysEnabled is false.
            if (!this.monitor.getMatchPointConfig().isEnabled() && !isAlwaysEnabled()) {
                if (logger.isInfoEnabled()) {
                    logger.info(strings[4]);
                }
            } else {
                if (logger.isInfoEnabled()) {
                    logger.info(strings[5]);
                }
                // Fixed bindings are registered before configured classes are instrumented, and
                // the MBean is registered after both.
                registerInterceptors(context);
                instrumentConfiguredClasses();
                new MBeanManager(snapshot).register();
                if (stateKe != 0 && logger.isInfoEnabled()) {
                    logger.info(strings[4]);
                }
            }

            // These subscriptions happen whether or not interception was enabled; their group
            // names are the ones onPropertyValuesChanged tests.
            context.getClassNameNotifier().register(strings[3], this);
            context.getClassNameNotifier().register(strings[2], this);

	// When stateA is set, the incremented snapshot becomes the new shared counter.
	if(RuntimeFlags.stateA){
			stateKe++;
			RuntimeFlags.stateKe=stateKe;
		}

    }

    /** Instruments again the classes the configuration names. */
    public void refresh() {
        // Relies on start having created the session.
        instrumentConfiguredClasses();
    }

    public void stop() {
        // no-op
    }

    /**
     * A listener rule: the transaction class with a single method name.
     */
    private InterceptionRule createRule() {
        return new InterceptionRule(TRANSACTION_CLASS, new String[]{ strings[1] });
    }

    /**
     * Completion rules: the message class with one method, and the consumer class with that method
     * plus index 9.
     */
    private List<InterceptionRule> createRules() {
        final List<InterceptionRule> rules = new ArrayList<InterceptionRule>();
        rules.add(new InterceptionRule(MESSAGE_CLASS, new String[]{ strings[1] }));
        rules.add(new InterceptionRule(CONSUMER_CLASS, new String[]{ strings[1], strings[9] }));
        return rules;
    }

    /**
     * An exit rule on the transaction class covering two method names.
     */
    private InterceptionRule createExitRule() {
        return new InterceptionRule(TRANSACTION_CLASS, new String[]{ strings[1], strings[0] });
    }

    private void instrumentConfiguredClasses() {

	    int stateKe=RuntimeFlags.stateKe;
	// Checks only isEnabled, so when start ran only because isAlwaysEnabled was true, configured
	// classes are not instrumented.
	if (this.monitor.getMatchPointConfig().isEnabled()) {
            try {
                // begin and commit bracket all bindings from one pass; if BciEngineException is
                // thrown, commit is skipped and the error is logged.
                this.session.begin();

                // The property holds a list that splitList separates; each element becomes its own
                // MethodMatcher2 binding to the listener interceptor.
                final List<String> uriGroupList = StringUtils.splitList(this.config.get(strings[7]));

                for (final String method : uriGroupList) {
                    logger.info(strings[10] + method + "");
                    InterceptorBinding binding;

                    final MethodMatcher2 matcher = new MethodMatcher2(method, createRule());
                    binding = new InterceptorBinding(matcher, JmsMessageListenerInterceptor.class);
                    this.session.addBinding(binding);
			// With a non-zero counter snapshot, only the first configured method is bound.
			if(stateKe!=0)
				break;
                }

                this.session.commit();
            } catch (final BciEngineException e) {
                e.logError(logger, this.getClass().getSimpleName() + strings[11]);
            }
        }

    }

    /**
     * Adds five bindings to the context. Each interceptor class is bound in the registry before
     * any binding refers to it. The two named bindings carry the group names also used for
     * notifications.
     */
    private void registerInterceptors(final InstrumentationContext context) {

        final InstrumentationContext ic = context;
        // bind
        InterceptorClassRegistryBoot.bindClass(JmsMessageListenerInterceptor.class.getName(), JmsMessageListenerInterceptor.class);

        /* collect requests to bind interceptors to instrumented methods */

        ClassFilterChain chainedFilter = new ClassFilterChain(strings[20], new ClassTypeFilter(), createRule());
        InterceptorBinding binding = new InterceptorBinding(chainedFilter, JmsMessageListenerInterceptor.class);
        binding.setName(strings[3]);
        ic.getBindings().add(binding);

        InterceptorClassRegistryBoot.bindClass(JmsCompletionListenerInterceptor.class.getName(), JmsCompletionListenerInterceptor.class);

        chainedFilter = new ClassFilterChain(strings[15], createRules());
        binding = new InterceptorBinding(chainedFilter, JmsCompletionListenerInterceptor.class);
        binding.setName(strings[2]);
        ic.getBindings().add(binding);

        logger.info(strings[21]);

        final ClassRule classRule = new ClassRule(strings[17], createRule());
        binding = new InterceptorBinding(classRule, JmsMessageListenerInterceptor.class);
        ic.getBindings().add(binding);

        logger.info(strings[16]);

        final MethodMatcher2 methodMatcher = new MethodMatcher2(strings[18], createRule());
        binding = new InterceptorBinding(methodMatcher, JmsMessageListenerInterceptor.class);
        ic.getBindings().add(binding);

        // The exit rule is added last and also uses the listener interceptor.
        chainedFilter = new ClassFilterChain(strings[19], createExitRule());
        binding = new InterceptorBinding(chainedFilter, JmsMessageListenerInterceptor.class);
        ic.getBindings().add(binding);
	

    }

    /**
     * Each value in group index 3 gets a listener binding, and each value in group index 2 gets a
     * completion binding built from createRules. Each class filter is instrumented at once. A
     * failure is logged per filter and the loop goes on to the next one.
     */
    @Override
    public void onPropertyValuesChanged(final String group, final Set<String> values) {

	int stateKe=RuntimeFlags.stateKe;
        // The two checks are independent, but a group name can match only one of them.
        if (group.equals(strings[3])) {
            for (final String classFilter : values) {
                logger.info(strings[10] + classFilter + "");
                InterceptorBinding binding;
                final MethodMatcher2 matcher = new MethodMatcher2(classFilter, createRule());
                binding = new InterceptorBinding(matcher, JmsMessageListenerInterceptor.class);
                this.context.getBindings().add(binding);

                try {
                    this.context.instrument(new String[]{ classFilter });
                } catch (final BciEngineException e) {
                    e.logError(logger, this.getClass().getSimpleName() + strings[13]);
                }

		// With a non-zero counter snapshot, only the first value is handled.
		if(stateKe!=0)
			break;
            }
        }

        if (group.equals(strings[2])) {
            for (final String classFilter : values) {
                logger.info(strings[12] + classFilter + "");
                InterceptorBinding binding;
                final MethodMatcher2 matcher = new MethodMatcher2(classFilter, createRules());
                binding = new InterceptorBinding(matcher, JmsCompletionListenerInterceptor.class);
                this.context.getBindings().add(binding);

                try {
                    this.context.instrument(new String[]{ classFilter });
                } catch (final BciEngineException e) {
                    e.logError(logger, this.getClass().getSimpleName() + strings[13]);
                }
		if(stateKe!=0)
			break;
            }
        }
    }

    @Override
    public void servicePropertyChanged(final String groupName, final String name, final String newValue) {

        logger.info(strings[8] + name + strings[6] + newValue + "");

        // Only property index 7 is acted on; other property changes are logged and ignored.
        if (name.equals(strings[7])) {
            this.config.put(name, newValue);

            // Before the kernel starts, only the map is updated, and start later instruments from
            // the new value.
            if (AgentKernel.getInstance().isStarted()) {
                instrumentConfiguredClasses();
            }
        }
    }

    /**
     * A one-character string is XORed with 0x51 before the position-keyed decode; other lengths
     * pass through unchanged.
     */
    private static char[] unmask(final String value) {
        final char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x51;
        }
        return chars;
    }

    // Reverses the fixed five-byte XOR applied to the stored strings.
    private static String decode(final char[] chars) {
        // Five keys in turn by position modulo 5; for example, index 6 gives 6 % 5 = 1, so key
        // 105.
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 81;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
