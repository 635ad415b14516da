/*
 * Sets up HTTP transaction monitoring for the agent by registering interceptor bindings and
 * building three interceptor engines. configure resolves each backend discovery rule against the
 * HTTP identity defaults and properties, then passes the list to HttpBackendRegistry. start has a
 * fixed order: it stores the context, initializes the core engine, registers the HTTP bindings on
 * the context registry, starts TransactionMonitorSetup, and then builds the exit and data engines.
 * Every class, method and type name used for matching comes from the static fields and
 * stringTable. The static initializer fills these by undoing a five-key XOR on each embedded
 * string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilterChain;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationDefinition;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorEngine;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorSetup;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractTransactionService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ExitCallConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ActivityProducerInProcessCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ActivityProducerConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDefinition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.SynapseHttpCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.HttpUrlInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.BackendDiscoveryDefaults;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MetricAggregator extends AbstractTransactionService {
    private static final Logger LOG;
    /**
     * Set in start and read by registerBindings through getRegistry(). It is null until start
     * runs, so registerBindings must not be called before that.
     */
    private InstrumentationContext context;
    private TransactionMonitorSetup setup;
    /**
     * Each of the three engines wraps its own InstrumentationDefinition. The core and data engines
     * use static DEFINITION constants; the exit engine uses the one from
     * buildInstrumentationDefinition.
     */
    private InterceptorEngine coreEngine;
    private InterceptorEngine exitEngine;
    private InterceptorEngine dataEngine;
    /**
     * Decoded once in the static block. baseValue is reused as the match value for the service,
     * request, response and URL bindings and in the event signature.
     */
    private static final String baseValue;
    private static final String containsValue;
    private static final String unusedKey;
    public static final String targetClassName;
    private static final String unusedValue;
    private static final String typeKey;
    public static final String displayName;
    public static final String correlationKey;
    private static final String responseKey;
    public static final String correlationValue;
    private static final String argumentNameKey;
    private static final String requestKey;
    private static final String methodKey;
    public static final String primaryKey;
    public static final String descriptorValue;
    public static final String descriptorKey;
    private static final String typeValue;
    public static final String displayKey;
    public static final String classNameValue;
    private static final String urlKey;
    public static final String argumentKey;
    public static final String listenerValue;
    public static final String listenerKey;
    public static final String servletMethodName;
    /**
     * Holds three decoded entries. registerBindings creates one HttpDisplayInterceptor binding for
     * each entry.
     */
    public static final String[] displayValues;
    /**
     * Holds decoded strings in slots 0 to 25. Slot 0 is returned by getName, slots 2 and 25 are
     * passed as gatherer types, and slot 3 is the first ObjectDataTransformer argument in every
     * gatherer config.
     */
    private static final String[] stringTable;

    @Override
    public void configure(ExitCallConfiguration config, boolean agentActivated) {
        boolean guard = AgentFlags.loopGuard;

        List backendRules = new ArrayList(config.getRules().size());
        for (BackendDiscoveryRule backendRule : config.getRules()) {
            backendRule.resolveIdentities(BackendDiscoveryDefaults.HTTP_IDENTITY, ExitCallRules.httpProperties);
            backendRules.add(backendRule);

            if (guard) {
                break;
            }
        }

        HttpBackendRegistry.getInstance().applyRules(backendRules, agentActivated);
    }

    @Override
    public void start(InstrumentationContext context, SnapshotService2 snapshotService) {
        boolean guard = AgentFlags.loopGuard;

        // The context is stored before super.start and before registerBindings, because
        // registerBindings reads it.
        this.context = context;
        super.start(context, snapshotService);
        this.setup = new TransactionMonitorSetup(context);
        // The core engine is built and initialized before any HTTP binding is registered and
        // before setup.start.
        this.coreEngine = new InterceptorEngine(LOG, context, CoreInstrumentationDefinitions.DEFINITION);
        this.coreEngine.initialize();
        this.registerBindings();
        this.setup.start();
        // buildInstrumentationDefinition runs only here, after setup has started. It reads only
        // stringTable, which class initialization has already filled.
        this.exitEngine = new InterceptorEngine(LOG, context, this.buildInstrumentationDefinition());
        this.exitEngine.initialize();
        this.dataEngine = new InterceptorEngine(LOG, context, DataInstrumentationDefinitions.DEFINITION);
        this.dataEngine.initialize();
        if (guard) {
            AgentFlags.guardToggle = !AgentFlags.guardToggle;
        }
    }

    /**
     * Gathers with type stringTable[2] at position 0 and applies a transformer with two entries,
     * stringTable[1] then stringTable[14].
     */
    private static MethodInvocationDataGathererConfig createFirstArgConfig() {
        MethodInvocationDataGathererConfig gathererConfig = new MethodInvocationDataGathererConfig();
        String gathererType = stringTable[2];
        gathererConfig.setGathererType(stringTable[2]);
        gathererConfig.setPosition(0);
        gathererConfig.setObjectDataTransformer(new ObjectDataTransformer(stringTable[3],
                new String[]{stringTable[1], stringTable[14]}));
        return gathererConfig;
    }

    /**
     * Uses the same gatherer type as createFirstArgConfig, but at position 1 and with a single
     * transformer entry, stringTable[13]. buildInstrumentationDefinition calls it twice and gets
     * two separate instances.
     */
    private static MethodInvocationDataGathererConfig createSecondArgConfig() {
        MethodInvocationDataGathererConfig gathererConfig = new MethodInvocationDataGathererConfig();
        String gathererType = stringTable[2];
        gathererConfig.setGathererType(stringTable[2]);
        gathererConfig.setPosition(1);
        gathererConfig.setObjectDataTransformer(new ObjectDataTransformer(stringTable[3],
                new String[]{stringTable[13]}));
        return gathererConfig;
    }

    /**
     * Uses the other gatherer type, stringTable[25], and never calls setPosition, so the position
     * stays at whatever MethodInvocationDataGathererConfig starts with.
     */
    private static MethodInvocationDataGathererConfig createUnpositionedConfig() {
        MethodInvocationDataGathererConfig gathererConfig = new MethodInvocationDataGathererConfig();
        String gathererType = stringTable[25];
        gathererConfig.setGathererType(stringTable[25]);
        gathererConfig.setObjectDataTransformer(new ObjectDataTransformer(stringTable[3],
                new String[]{stringTable[1]}));
        return gathererConfig;
    }

    /**
     * Gathers at position 0 like createFirstArgConfig, but the transformer list holds only
     * stringTable[1].
     */
    private static MethodInvocationDataGathererConfig createFirstArgOnlyConfig() {
        MethodInvocationDataGathererConfig gathererConfig = new MethodInvocationDataGathererConfig();
        String gathererType = stringTable[2];
        gathererConfig.setGathererType(stringTable[2]);
        gathererConfig.setPosition(0);
        gathererConfig.setObjectDataTransformer(new ObjectDataTransformer(stringTable[3],
                new String[]{stringTable[1]}));
        return gathererConfig;
    }

    /**
     * Collects four bindings in a HashSet and names the definition stringTable[24]. Three bindings
     * are built through createBinding with name matching; the fourth is matched by full method
     * signature and its definition also carries a naming rule.
     */
    private InstrumentationDefinition buildInstrumentationDefinition() {
        Set bindings = new HashSet();
        // This binding calls the five-argument createBinding directly with collectReturn false.
        // The next two go through the overload, which sets it to true.
        InterceptorBinding requestBinding = createBinding(stringTable[23], stringTable[18],
                ActivityProducerInProcessCorrelationInterceptor.class, createFirstArgConfig(), false);
        bindings.add(requestBinding);
        InterceptorBinding step = createBinding(stringTable[21], stringTable[20], createFirstArgOnlyConfig(),
                ActivityProducerConsumerInterceptor.class);
        bindings.add(step);
        InterceptorBinding interceptorBinding = createBinding(stringTable[16], stringTable[20], createUnpositionedConfig(),
                ActivityProducerInProcessCorrelationInterceptor.class);
        bindings.add(interceptorBinding);
        String className = stringTable[22];
        String methodName = stringTable[17];
        // This match narrows to a method named stringTable[17] with parameter types
        // stringTable[19] and stringTable[15], unlike the equality-only matchers above.
        MethodSignature signature = new MethodSignature(methodName, new String[]{stringTable[19], stringTable[15]});
        MethodMatcher2 matcher = new MethodMatcher2(className, signature);
        InterceptorBinding interceptorBinding2 = new InterceptorBinding(matcher, ActivityProducerConsumerInterceptor.class);
        TransactionDefinition interceptorConfig = new TransactionDefinition();
        interceptorConfig.setTargetName(null);
        interceptorConfig.setPropagate(false);
        interceptorConfig.setCollectReturn(false);
        // The data gatherer and the naming rule's payload pointer each get their own
        // createSecondArgConfig instance, and both read position 1.
        interceptorConfig.setDataGathererConfig(createSecondArgConfig());
        CustomActivityNamingRule namingRule = new CustomActivityNamingRule();
        namingRule.setPayloadPointerConfig(createSecondArgConfig());
        interceptorConfig.setNamingRules(new CustomActivityNamingRule[]{namingRule});
        interceptorBinding2.setDefinition(interceptorConfig);
        bindings.add(interceptorBinding2);
        return new InstrumentationDefinition(stringTable[24], bindings);
    }

    /**
     * A convenience overload that swaps the order of the gatherer and interceptor arguments and
     * always passes true for collectReturn.
     */
    private static InterceptorBinding createBinding(String fieldName, String fieldValue,
                                                   MethodInvocationDataGathererConfig dataGathererConfig,
                                                   Class<? extends AMethodInterceptor> interceptorClass) {
        return createBinding(fieldName, fieldValue, interceptorClass, dataGathererConfig, true);
    }

    /**
     * Builds a MethodMatcher2 from fieldName and an EQUALS match on fieldValue. It attaches a new
     * TransactionDefinition with no target name and no propagation, and uses state as the
     * collectReturn flag.
     */
    private static InterceptorBinding createBinding(String fieldName, String fieldValue,
                                                   Class<? extends AMethodInterceptor> interceptorClass,
                                                   MethodInvocationDataGathererConfig dataGathererConfig, boolean state) {
        MethodMatcher2 matcher = new MethodMatcher2(fieldName, new StringMatch(StringMatchType.EQUALS, fieldValue));
        // The ClassMatcher2 cast selects that InterceptorBinding constructor, and the raw Class
        // cast drops the generic bound on the interceptor type.
        InterceptorBinding binding = new InterceptorBinding((ClassMatcher2) matcher, (Class) interceptorClass);
        TransactionDefinition txConfig = new TransactionDefinition();
        txConfig.setTargetName(null);
        txConfig.setPropagate(false);
        txConfig.setCollectReturn(state);
        txConfig.setDataGathererConfig(dataGathererConfig);
        binding.setDefinition(txConfig);
        return binding;
    }

    /**
     * Registers every HTTP interceptor binding on the registry of the context stored by start.
     * Each binding pairs one matcher with one interceptor class.
     */
    private void registerBindings() {
        boolean guard = AgentFlags.loopGuard;

        MethodMatcher2 classNamePattern = new MethodMatcher2(targetClassName,
                new StringMatch(StringMatchType.EQUALS, classNameValue));
        InterceptorBinding controllerBinding = new InterceptorBinding(classNamePattern, PrimaryHttpInterceptor.class);
        // The same EQUALS class match on targetClassName is added before each of the two bindings
        // that use that class name.
        this.context.getRegistry().addClassMatcher(new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, targetClassName)));
        this.context.getRegistry().addBinding(controllerBinding);
        MethodMatcher2 classNamePattern2 = new MethodMatcher2(targetClassName,
                new StringMatch(StringMatchType.EQUALS, servletMethodName));
        InterceptorBinding servletBinding = new InterceptorBinding(classNamePattern2, SecondaryHttpInterceptor.class);
        this.context.getRegistry().addClassMatcher(new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, targetClassName)));
        this.context.getRegistry().addBinding(servletBinding);
        MethodMatcher2 methodPattern = new MethodMatcher2(typeKey,
                new StringMatch(StringMatchType.EQUALS, typeValue));
        InterceptorBinding contextBinding = new InterceptorBinding(methodPattern, HttpContextInterceptor.class);
        this.context.getRegistry().addBinding(contextBinding);
        // The methodPattern variable is reused for a second, independent matcher that matches on
        // baseValue.
        methodPattern = new MethodMatcher2(methodKey, new StringMatch(StringMatchType.EQUALS, baseValue));
        InterceptorBinding serviceBinding = new InterceptorBinding(methodPattern, HttpServiceInterceptor.class);
        this.context.getRegistry().addBinding(serviceBinding);
        // HttpEventInterceptor is bound by name in InterceptorClassRegistryBoot before its binding
        // is added. HttpUrlInterceptor gets the same treatment further down.
        InterceptorClassRegistryBoot.bindClass(HttpEventInterceptor.class.getName(), HttpEventInterceptor.class);
        // The signature combines baseValue, the method name stringTable[7] and three parameter
        // types. It is wrapped in a ClassFilterChain keyed by stringTable[12].
        MethodSignature classNameSignature = new MethodSignature(baseValue, stringTable[7],
                new String[]{stringTable[8], stringTable[5], stringTable[6]});
        ClassFilterChain methodMatcher = new ClassFilterChain(stringTable[12], classNameSignature);
        InterceptorBinding eventInterceptorBinding = new InterceptorBinding(methodMatcher, HttpEventInterceptor.class);
        this.context.getRegistry().addBinding(eventInterceptorBinding);
        // Matches on primaryKey with the argumentKey method and exactly two parameter types,
        // stringTable[10] then stringTable[4].
        MethodSignature signature = new MethodSignature(argumentKey, new String[]{stringTable[10], stringTable[4]});
        MethodMatcher2 exceptionMatcher = new MethodMatcher2(primaryKey, signature);
        InterceptorBinding exceptionBinding = new InterceptorBinding(exceptionMatcher, HttpSignatureInterceptor.class);
        this.context.getRegistry().addBinding(exceptionBinding);

        MethodMatcher2 descriptorMatcher = new MethodMatcher2(descriptorKey,
                new StringMatch(StringMatchType.EQUALS, descriptorValue));
        InterceptorBinding descriptorBinding = new InterceptorBinding(descriptorMatcher, HttpDescriptorInterceptor.class);
        this.context.getRegistry().addBinding(descriptorBinding);
        MethodMatcher2 listenerMatcher = new MethodMatcher2(listenerKey,
                new StringMatch(StringMatchType.EQUALS, listenerValue));
        InterceptorBinding listenerBinding = new InterceptorBinding(listenerMatcher, HttpListenerInterceptor.class);
        this.context.getRegistry().addBinding(listenerBinding);
        MethodMatcher2 correlationMatcher = new MethodMatcher2(correlationKey,
                new StringMatch(StringMatchType.EQUALS, correlationValue));
        InterceptorBinding correlationBinding = new InterceptorBinding(correlationMatcher,
                SynapseHttpCorrelationInterceptor.class);
        this.context.getRegistry().addBinding(correlationBinding);
        String[] displayValueArray = displayValues;
        int displayValueCount = displayValueArray.length;
        int displayIndex = 0;

        // One binding per display value, all sharing the same interceptor
        while (displayIndex < displayValueCount) {
            String displayValue = displayValueArray[displayIndex];
            MethodMatcher2 displayMatcher = new MethodMatcher2(displayKey,
                    new StringMatch(StringMatchType.EQUALS, displayValue));
            InterceptorBinding displayBinding = new InterceptorBinding(displayMatcher, HttpDisplayInterceptor.class);
            this.context.getRegistry().addBinding(displayBinding);
            ++displayIndex;
            if (guard) {
                break;
            }
        }

        MethodMatcher2 displayNameMatcher = new MethodMatcher2(displayKey,
                new StringMatch(StringMatchType.EQUALS, displayName));
        InterceptorBinding displayNameBinding = new InterceptorBinding(displayNameMatcher, HttpDisplayNameInterceptor.class);
        this.context.getRegistry().addBinding(displayNameBinding);
        // The request and response bindings use different class keys but share the same
        // interceptor class and the same baseValue match.
        String requestClassName = requestKey;
        StringMatch requestMatch = new StringMatch(StringMatchType.EQUALS, baseValue);
        MethodMatcher2 requestMatcher = new MethodMatcher2(requestClassName, requestMatch);
        InterceptorBinding requestBinding = new InterceptorBinding(requestMatcher, HttpRequestResponseInterceptor.class);
        this.context.getRegistry().addBinding(requestBinding);
        String responseClassName = responseKey;
        StringMatch responseMatch = new StringMatch(StringMatchType.EQUALS, baseValue);
        MethodMatcher2 responseMatcher = new MethodMatcher2(responseClassName, responseMatch);
        InterceptorBinding responseBinding = new InterceptorBinding(responseMatcher, HttpRequestResponseInterceptor.class);
        this.context.getRegistry().addBinding(responseBinding);
        InterceptorClassRegistryBoot.bindClass(HttpUrlInterceptor.class.getName(), HttpUrlInterceptor.class);
        String urlClassName = urlKey;
        String urlMethodName = baseValue;
        StringMatch urlMatch = new StringMatch(StringMatchType.EQUALS, baseValue);
        // Unlike the event binding, this ClassFilterChain takes a plain StringMatch instead of a
        // MethodSignature.
        ClassFilterChain urlMatcher = new ClassFilterChain(urlKey, urlMatch);
        InterceptorBinding urlBinding = new InterceptorBinding(urlMatcher, HttpUrlInterceptor.class);
        this.context.getRegistry().addBinding(urlBinding);
        String containedClassName = containsValue;
        String argumentMethodName = stringTable[9];
        String[] argumentTypes = {stringTable[11]};
        MethodSignature argumentSignature = new MethodSignature(argumentNameKey, argumentMethodName, argumentTypes);
        // This is the class's only CONTAINS match, so any class whose name contains containsValue
        // qualifies. The signature then narrows it to method stringTable[9] with the single
        // parameter type stringTable[11].
        MethodMatcher2 argumentMatcher = new MethodMatcher2(
                new StringMatch(StringMatchType.CONTAINS, containedClassName), argumentSignature);
        InterceptorBinding argumentBinding = new InterceptorBinding(argumentMatcher, HttpArgumentInterceptor.class);
        this.context.getRegistry().addBinding(argumentBinding);
    }

    @Override
    protected String getName() {
        // The service name is the decoded entry in slot 0 of the string table.
        return stringTable[0];
    }

    /**
     * A single-character input gets an extra XOR with 0xb on top of decode's keys. For example,
     * that char ends up XOR-ed with 0xb ^ 51 = 56 after decode handles index 0. Longer inputs pass
     * through unchanged, and toCharArray returns a fresh array that decode may change in place.
     */
    private static char[] prepare(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0xb;
        }
        return chars;
    }

    // Reverses the repeating five-key XOR applied to the embedded strings
    private static String decode(char[] chars) {
        int length = chars.length;
        char[] buffer = chars;
        // The key cycles 51, 2, 32, 61, 11. For example, index 8 gives 8 % 5 = 3 and key 61. The
        // buffer is the caller's array, changed in place.
        for (int index = 0; (length = length) > index; index++) {
            char[] target = buffer;
            int position = index;
            char current = target[position];
            int key;
            switch (index % 5) {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 11;
                    break;
            }
            target[position] = (char) (current ^ key);
        }
        // Interning makes every decoded constant the canonical pool instance for its text.
        return new String(buffer).intern();
    }

    static {
        // The table is sized 26 to hold indices 0 through 25, the highest being the gatherer type
        // read in createUnpositionedConfig. stringTable is assigned only after every slot is
        // filled.
        String[] table = new String[26];
        baseValue = decode(prepare(""));
        containsValue = decode(prepare(""));
        unusedKey = decode(prepare(""));
        targetClassName = decode(prepare(""));
        unusedValue = decode(prepare(""));
        typeKey = decode(prepare(""));
        displayName = decode(prepare(""));
        correlationKey = decode(prepare(""));
        responseKey = decode(prepare(""));
        correlationValue = decode(prepare(""));
        argumentNameKey = decode(prepare(""));
        requestKey = decode(prepare(""));
        methodKey = decode(prepare(""));
        primaryKey = decode(prepare(""));
        descriptorValue = decode(prepare(""));
        descriptorKey = decode(prepare(""));
        typeValue = decode(prepare(""));
        displayKey = decode(prepare(""));
        classNameValue = decode(prepare(""));
        urlKey = decode(prepare(""));
        argumentKey = decode(prepare(""));
        listenerValue = decode(prepare(""));
        listenerKey = decode(prepare(""));
        servletMethodName = decode(prepare(""));
        table[0] = decode(prepare(""));
        table[1] = decode(prepare(""));
        table[2] = decode(prepare(""));
        table[3] = decode(prepare(""));
        table[4] = decode(prepare(""));
        table[5] = decode(prepare(""));
        table[6] = decode(prepare(""));
        table[7] = decode(prepare(""));
        table[8] = decode(prepare(""));
        table[9] = decode(prepare(""));
        table[10] = decode(prepare(""));
        table[11] = decode(prepare(""));
        table[12] = decode(prepare(""));
        table[13] = decode(prepare(""));
        table[14] = decode(prepare(""));
        table[15] = decode(prepare(""));
        table[16] = decode(prepare(""));
        table[17] = decode(prepare(""));
        table[18] = decode(prepare(""));
        table[19] = decode(prepare(""));
        table[20] = decode(prepare(""));
        table[21] = decode(prepare(""));
        table[22] = decode(prepare(""));
        table[23] = decode(prepare(""));
        table[24] = decode(prepare(""));
        table[25] = decode(prepare(""));
        stringTable = table;

        // LOG is set after the table is filled, and start passes it to all three engines.
        LOG = Logger.getLogger(decode(prepare("")));
        // Exactly three display values, and registerBindings turns each into its own binding.
        displayValues = new String[]{decode(prepare("")), decode(prepare("")), decode(prepare(""))};
    }
}
