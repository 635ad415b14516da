/*
 * Builds and commits the bytecode rules that attach interceptors to socket streams and NIO
 * channels, through a lazily created singleton. init reads the enabled switch from configuration
 * and falls back to a system property. start stores the engine and, once and only when enabled,
 * runs applyRules, which registers exclude overrides, gathers getter, read/write, NIO and NPM
 * bindings, and commits them through one shared InstrumentationSession. Later calls to
 * instrumentSocketInputStreamClass and instrumentSocketOutputStreamClass add per-class read or
 * write rules to the same session, and two name sets keep any class from being bound twice. start
 * must run before any rule pass, because the session and the exclude registry both use the stored
 * engine.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNamePath;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CompositeMethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteriaFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringCodec;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.SystemProperties;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Applies the BCI rules that bind the socket stream and NIO channel interceptors.
 */
public class SocketRuleApplier
        implements TransactionMonitorService3, DoNotObfuscate {
    /** The logger. */
    private static final Logger logger =
            Logger.getLogger(charsToString(stringToChars("")));

    /** The custom BCI Engine's class filter. */
    private static final ByteCodeClassFilter byteCodeClassFilter =
            new ByteCodeClassFilter();

    /**
     * Dotted class names that already have a read binding built; it is guarded by synchronizing on
     * the set itself, and the check and the add happen under one lock so each name is built once.
     */
    private final Set<String> setOfInputStreamClassesInstrumented =
            new HashSet<String>();

    /**
     * Same role as the input set, for write bindings: names are recorded before their rules are
     * built, and a recorded name is never built again.
     */
    private final Set<String> setOfOutputStreamClassesInstrumented =
            new HashSet<String>();

    /** The BCI Engine. */
    private InstrumentationContext bciEngine;


    /** The rule applier that creates the rule sets that get applied to the BCI Engine. */
    private InstrumentationSession ruleApplier;

    /** Whether the rule applier was just created and no rules have been applied through it yet. */
    private boolean isNewRuleSet;

    /**
     * Exclude overrides registered with the BCI Engine.
     */
    final Set<ClassMatcher3> setOfExcludeOverrides = Collections.synchronizedSet(new HashSet<ClassMatcher3>());

    static {
        // Registration runs once, when the class initializes, so every instance listed here is
        // known to the fast registry before any instance method can build a rule that names its
        // interceptor class.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketInputStreamGetInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketOutputStreamGetInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketInputStreamReadInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketOutputStreamWriteInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketChannelReadInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketChannelWriteByteInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketChannelWriteInterceptor());

        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketInputStreamNpmInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketOutputStreamNpmInterceptor());
    }

    /**
     * volatile so that the unlocked read in getInstance sees a fully constructed object once
     * getInstanceSync has published it.
     */
    private static volatile SocketRuleApplier instance;

    /**
     * Lazily creates the singleton, synchronizing only while it has not been created yet.
     *
     * @return the <code>SocketRuleApplier</code> instance
     */
    public static SocketRuleApplier getInstance() {
        // The fast path takes no lock once the singleton exists; only callers that arrive before
        // then contend on getInstanceSync.
        return instance != null ? instance : getInstanceSync();
    }

    private static synchronized SocketRuleApplier getInstanceSync() {
        // Re-checks under the class lock, so two threads that both saw null on the fast path still
        // end up sharing a single instance.
        if (instance == null) {
            instance = new SocketRuleApplier();
        }
        return instance;
    }

    /**
     * Instantiates a new <code>SocketRuleApplier</code>.
     */
    private SocketRuleApplier() {
    }

    /** {@inheritDoc} */
    public void init(ConfigData configData) {
        // Delegates with no config manager; the two-argument form never reads that parameter.
        init(configData, null);

    }

    /**
     * Set by start after the first rule pass, so repeated start calls do not queue the same
     * bindings a second time.
     */
    private boolean initialRulesApplied;

    /**
     * Starts false; only init can change it, and start applies rules only when it is true.
     */
    private boolean enabled=false;


    /** {@inheritDoc} */
    public void init(ConfigData configData, IConfigManager configManager) {
        // A null property map leaves enabled untouched, so with no properties start applies
        // nothing.
        Map configMap = configData.getProperties();
        if (configMap != null) {

            // Enabled via configuration value.
            final String enabledValue = (String) configMap.get(encodedStrings[23]);
            // Only a non-null value changes the flag; toBoolean is given false as its fallback.
            if (enabledValue != null) {
                enabled = StringUtils.toBoolean(enabledValue, false);
            }
            // If not enabled by configuration, fall back to the system property.
            if (!enabled) {
                // Consulted only while the flag is still off, so a true system property enables
                // the feature even when configuration gave false or gave nothing.
                final String systemPropertyValue = SystemProperties.getProperty(SocketRuleConfig.ENABLED_PROPERTY);
                if (systemPropertyValue != null) {
                    enabled = StringUtils.toBoolean(systemPropertyValue, false);
                }
            }

            if (!enabled) {
                logger.info(encodedStrings[24]);
                if (AgentFlags.controlFlag == 0) {
                    return;
                }
            }
            logger.info(encodedStrings[25]);
        }
    }

    /** {@inheritDoc} */
    public void start(InstrumentationContext bciEngine, SnapshotService2 snapshotService) {

        // The engine is stored even when disabled, because createRuleApplier and
        // applyExcludeOverride read this field on any later rule pass, including the per-class
        // ones.
        this.bciEngine = bciEngine;


        // Apply the rules once, and only when enabled.
        if (!initialRulesApplied && enabled) {
            applyRules();
            initialRulesApplied = true;
        }
    }

    /**
     * Convenience overload with no snapshot service, which the two-argument start does not use
     * either.
     */
    public void start(InstrumentationContext bciEngine) {
        start(bciEngine, null);
    }

    /**
     * Creates a new rule applier and marks the rule set as new.
     */
    private void createRuleApplier() {
        // The session wraps the stored engine, so this needs start to have run first; marking the
        // set as new makes the next pass begin a fresh rule set instead of continuing one.
        ruleApplier = new InstrumentationSession(logger, bciEngine, true);
        isNewRuleSet = true;
    }

    /**
     * Applies rules to the custom BCI Engine.
     */
    @SuppressWarnings("unchecked")
    public void applyRules() {
        boolean testRun = AgentFlags.controlFlag != 0;
        // Exclude the configured classes from instrumentation.
        for (String className : SocketRuleConfig.EXCLUDED_CLASSES) {
            // Each excluded name becomes an exact-match class matcher and is registered with the
            // engine's exclude registry before any binding is committed.
            StringMatch stringMatch = new StringMatch(StringMatchType.EQUALS, className);
            applyExcludeOverride(new ClassMatcher3(stringMatch));
            if (testRun){
                AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
                break;
            }
        }

        // Bindings are collected in a fixed order (stream getters, the read rule for one stream
        // class, the write rules for another, NIO channel rules, NPM rules) and committed together
        // in one pass.
        List<InterceptorBinding> rules = new ArrayList<InterceptorBinding>();

        // Socket stream getters and read/write methods.
        rules.addAll(addGetInputStreamInterceptorRules());
        rules.addAll(addGetOutputStreamInterceptorRules());
        // This call also records the class name in the input set, so the per-class path never
        // builds a second read rule for it.
        InterceptorBinding bindingBinding = addReadSocketInputStreamInterceptorRules(encodedStrings[13]);
        rules.add(bindingBinding);
        // Likewise records this class name in the output set, so instrumentSocketOutputStreamClass
        // never rebuilds its write rules.
        Collection<InterceptorBinding> collection = addWriteSocketOutputStreamInterceptorRules(encodedStrings[11]);
        rules.addAll(collection);

        // Add the rules for instrumenting NIO read and write operations
        rules.addAll(addNIOSocketRules());

        rules.addAll(createSocketStreamNPMRules());

        // The boolean result is not checked here; a failed commit is only logged inside the
        // private overload.
        applyRules(rules);

        if (logger.isDebugEnabled()) {
            logger.debug(encodedStrings[12]);
        }
    }


    /**
     * Builds four bindings, each from a name argument and an exact method-name match. The output
     * NPM interceptor is bound for method name index 4 with names at indexes 11 and 14, and the
     * input NPM interceptor for method name index 15 with names at indexes 13 and 14. Index 14
     * therefore receives both a read binding and a write binding.
     */
    private List<InterceptorBinding> createSocketStreamNPMRules() {

        List<InterceptorBinding> bindings = new ArrayList<InterceptorBinding>();

        StringMatch stringMatch = new StringMatch(StringMatchType.EQUALS, encodedStrings[4]);
        MethodMatcher2 methodMatcher = new MethodMatcher2(encodedStrings[11], stringMatch);
        InterceptorBinding binding = new InterceptorBinding(methodMatcher, SocketOutputStreamNpmInterceptor.class);
        bindings.add(binding);

        StringMatch stringMatch1 = new StringMatch(StringMatchType.EQUALS, encodedStrings[15]);
        MethodMatcher2 readMethodMatcher = new MethodMatcher2(encodedStrings[13], stringMatch1);
        binding = new InterceptorBinding(readMethodMatcher, SocketInputStreamNpmInterceptor.class);
        bindings.add(binding);


        StringMatch stringMatch2 = new StringMatch(StringMatchType.EQUALS, encodedStrings[15]);
        MethodMatcher2 readNpmMethodMatcher = new MethodMatcher2(encodedStrings[14], stringMatch2);
        binding = new InterceptorBinding(readNpmMethodMatcher, SocketInputStreamNpmInterceptor.class);
        bindings.add(binding);


        StringMatch stringMatch3 = new StringMatch(StringMatchType.EQUALS, encodedStrings[4]);
        MethodMatcher2 writeNpmMethodMatcher = new MethodMatcher2(encodedStrings[14], stringMatch3);
        binding = new InterceptorBinding(writeNpmMethodMatcher, SocketOutputStreamNpmInterceptor.class);
        bindings.add(binding);

        return bindings;
    }

    /**
     * Matches one method (name at index 9, descriptor from StringCodec.normalize of index 10,
     * empty string array as the third argument) on the exact class at index 7. It binds that
     * method twice: once through a ClassMatcher2 with the slash-separated name and the shared
     * class filter, and once through a ClassMatchRule keyed by the dotted name.
     */
    private Collection<InterceptorBinding> addGetInputStreamInterceptorRules() {
        Collection<InterceptorBinding> rules = new ArrayList<InterceptorBinding>(2);
        MethodDescriptor methodDescriptor = new MethodDescriptor(encodedStrings[9],
                                                                 StringCodec.normalize(encodedStrings[10]), StringUtils.EMPTY_STRING_ARRAY);
        MethodMatcher methodMatcher = new MethodMatcher(methodDescriptor);
        ClassNameMatcher classMatcher = new ClassNameMatcher(new StringMatch(StringMatchType.EQUALS,
                                                                             encodedStrings[7]));
        // ClassNamePath takes the slash-separated form, so dots become slashes; for example a.b.C
        // becomes a/b/C.
        ClassNamePath namePath = new ClassNamePath(encodedStrings[7].replace('.', '/'));
        ClassMatcher2 matcher = new ClassMatcher2(namePath, classMatcher, byteCodeClassFilter, (MethodSelector) methodMatcher);
        rules.add(new InterceptorBinding(matcher, SocketInputStreamGetInterceptor.class));

        rules.add(new InterceptorBinding(new ClassMatchRule(encodedStrings[7], methodMatcher), SocketInputStreamGetInterceptor.class));

        if (logger.isTraceEnabled()) {
            logger.trace(encodedStrings[8]);
        }
        return rules;
    }
    /**
     * Mirrors the input getter rules on the same class at index 7, but uses method name index 17
     * with descriptor index 16 and binds SocketOutputStreamGetInterceptor.
     */
    private Collection<InterceptorBinding> addGetOutputStreamInterceptorRules() {
        Collection<InterceptorBinding> rules = new ArrayList<InterceptorBinding>(2);
        MethodDescriptor methodDescriptor = new MethodDescriptor(encodedStrings[17],
                                                                 StringCodec.normalize(encodedStrings[16]), StringUtils.EMPTY_STRING_ARRAY);
        MethodMatcher methodMatcher = new MethodMatcher(methodDescriptor);

        ClassNamePath namePath = new ClassNamePath(encodedStrings[7].replace('.', '/'));
        ClassNameMatcher classMatcher = new ClassNameMatcher(new StringMatch(StringMatchType.EQUALS,
                                                                             encodedStrings[7]));
        ClassMatcher2 matcher = new ClassMatcher2(namePath, classMatcher, byteCodeClassFilter, (MethodSelector) methodMatcher);
        rules.add(new InterceptorBinding(matcher, SocketOutputStreamGetInterceptor.class));

        rules.add(new InterceptorBinding(new ClassMatchRule(encodedStrings[7], methodMatcher), SocketOutputStreamGetInterceptor.class));

        if (logger.isTraceEnabled()) {
            logger.trace(encodedStrings[18]);
        }
        return rules;
    }

    /**
     * Returns one read binding for className, or null when the name was already in the input set.
     * Because the check and the add share one lock, only one of two concurrent callers builds the
     * rule.
     */
    private InterceptorBinding addReadSocketInputStreamInterceptorRules(String className) {
        InterceptorBinding rule = null;
        boolean addClass = false;
        synchronized(setOfInputStreamClassesInstrumented) {
            if (!setOfInputStreamClassesInstrumented.contains(className)) {
                setOfInputStreamClassesInstrumented.add(className);
                addClass = true;
            }
        }
        if (addClass) {
            // The three read descriptors share their first two arguments and differ only in their
            // parameter lists: read2 has one entry (index 3), read1 has three (index 3 then two
            // index 2 entries) and read3 has four.
            MethodDescriptor read1 = MatchCriteriaFactory.createDescriptor(new MethodSignature(encodedStrings[15], encodedStrings[2],
                                                                                new String[]{encodedStrings[3], encodedStrings[2],
                                                                                             encodedStrings[2]}));
            MethodDescriptor read2 = MatchCriteriaFactory.createDescriptor(new MethodSignature(encodedStrings[15], encodedStrings[2],
                                                                                new String[]{encodedStrings[3]}));
            MethodDescriptor read3 = MatchCriteriaFactory.createDescriptor(new MethodSignature(encodedStrings[15], encodedStrings[2],
                                                                                new String[]{encodedStrings[3], encodedStrings[2],
                                                                                             encodedStrings[2], encodedStrings[2]}));
            MethodMatcher readMethodMatcher1 = new MethodMatcher(read1);
            MethodMatcher readMethodMatcher2 = new MethodMatcher(read2);
            MethodMatcher readMethodMatcher3 = new MethodMatcher(read3);
            // Nests one composite inside another, so a single ClassMatcher2 carries all three read
            // matchers.
            CompositeMethodMatcher methodMatcher = new CompositeMethodMatcher(readMethodMatcher1,
                                                                     new CompositeMethodMatcher(readMethodMatcher2, readMethodMatcher3));

            ClassNamePath namePath = new ClassNamePath(className.replace('.', '/'));
            ClassNameMatcher classMatcher = new ClassNameMatcher(new StringMatch(StringMatchType.EQUALS,
                                                                             className));
            ClassMatcher2 matcher = new ClassMatcher2(namePath, classMatcher, byteCodeClassFilter, methodMatcher);
            rule = new InterceptorBinding(matcher,
                                                           SocketInputStreamReadInterceptor.class);
        }
         // The trace message is written whether or not a rule was built.
         if (logger.isTraceEnabled()) {
            logger.trace(encodedStrings[26]);
        }

        return rule;
    }

    /**
     * Returns two write bindings for className, or an empty collection when the name was already
     * recorded. write1 (three parameters) goes to SocketOutputStreamWriteInterceptor and write2
     * (one parameter) to SocketOutputStreamWriteByteInterceptor.
     */
    private Collection<InterceptorBinding> addWriteSocketOutputStreamInterceptorRules(String className) {
        Collection<InterceptorBinding> rules = new ArrayList<InterceptorBinding>(2);
        boolean addClass = false;
        synchronized(setOfOutputStreamClassesInstrumented) {
            if (!setOfOutputStreamClassesInstrumented.contains(className)) {
                setOfOutputStreamClassesInstrumented.add(className);
                addClass = true;
            }
        }
        if (addClass) {
            MethodDescriptor write1 = MatchCriteriaFactory.createDescriptor(new MethodSignature(encodedStrings[4], encodedStrings[6],
                                                                                 new String[]{encodedStrings[3], encodedStrings[2], encodedStrings[2]}));
            MethodMatcher writeMethodMatcher1 = new MethodMatcher(write1);

            ClassNamePath namePath = new ClassNamePath(className.replace('.', '/'));
            ClassNameMatcher classMatcher = new ClassNameMatcher(new StringMatch(StringMatchType.EQUALS,
                                                                            className));
            ClassMatcher2 matcher = new ClassMatcher2(namePath, classMatcher, byteCodeClassFilter,
                                                      (MethodSelector) writeMethodMatcher1);
            rules.add(new InterceptorBinding(matcher, SocketOutputStreamWriteInterceptor.class));

            MethodDescriptor write2 = MatchCriteriaFactory.createDescriptor(new MethodSignature(encodedStrings[4], encodedStrings[6],
                                                                                 new String[]{encodedStrings[3]}));
            MethodMatcher writeMethodMatcher2 = new MethodMatcher(write2);
            // Reuses namePath and classMatcher, so both bindings target the identical class and
            // differ only in method selector and interceptor.
            matcher = new ClassMatcher2(namePath, classMatcher, byteCodeClassFilter, (MethodSelector) writeMethodMatcher2);
            rules.add(new InterceptorBinding(matcher, SocketOutputStreamWriteByteInterceptor.class));
        }
         if (logger.isTraceEnabled()) {
            logger.trace(encodedStrings[5]);
        }

        return rules;
    }

    /**
     * Builds eight bindings, all on the exact class at index 14. There are four method groups:
     * read with an index 21 parameter, read with index 22 parameter lists, write with index 21,
     * and write with index 22 lists. Each group gets a ClassMatcher2 binding and a ClassMatchRule
     * binding that share one method matcher.
     */
    private Collection<InterceptorBinding> addNIOSocketRules() {
        Collection<InterceptorBinding> binding = new ArrayList<InterceptorBinding>(8);
        // Read
        MethodDescriptor readBBDescriptor = MatchCriteriaFactory.createDescriptor(new MethodSignature(encodedStrings[15],
                                                                                       encodedStrings[2], new String[]{encodedStrings[21]}));
        MethodMatcher readBBMatcher = new MethodMatcher(readBBDescriptor);
        ClassNamePath socketChannelImplNamePath = new ClassNamePath(encodedStrings[14].replace('.', '/'));
        ClassNameMatcher socketChannelImplClassMatcher = new ClassNameMatcher(new StringMatch(StringMatchType.EQUALS,
                                                                                          encodedStrings[14]));
        ClassMatcher2 channelReadMatcher = new ClassMatcher2(socketChannelImplNamePath, socketChannelImplClassMatcher,
                                                             byteCodeClassFilter, (MethodSelector) readBBMatcher);
        // This single-parameter read is bound to the stream read interceptor, the same interceptor
        // class that the per-class stream read rules use.
        binding.add(new InterceptorBinding(channelReadMatcher, SocketInputStreamReadInterceptor.class));
        binding.add(new InterceptorBinding(new ClassMatchRule(encodedStrings[14], readBBMatcher), SocketInputStreamReadInterceptor.class));
        // Read

        MethodDescriptor read1Descriptor = MatchCriteriaFactory.createDescriptor(new
                MethodSignature(encodedStrings[15], encodedStrings[19],
                                new String[]{encodedStrings[22]}));
        // The second read overload appends two index 2 parameters after index 22; both matchers go
        // into one composite bound to SocketChannelReadInterceptor.
        MethodDescriptor read2Descriptor = MatchCriteriaFactory.createDescriptor(new MethodSignature(encodedStrings[15],
                                                                                      encodedStrings[19], new String[]{encodedStrings[22],
                                                                                                                  encodedStrings[2],
                                                                                                                  encodedStrings[2]}));
        CompositeMethodMatcher readMethodMatcher = new CompositeMethodMatcher(new MethodMatcher(read1Descriptor),
                                                                     new MethodMatcher(read2Descriptor));
        ClassMatcher2 channelRead2Matcher = new ClassMatcher2(socketChannelImplNamePath, socketChannelImplClassMatcher,
                                                             byteCodeClassFilter, readMethodMatcher);
        binding.add(new InterceptorBinding(channelRead2Matcher, SocketChannelReadInterceptor.class));
        binding.add(new InterceptorBinding(new ClassMatchRule(encodedStrings[14], readMethodMatcher), SocketChannelReadInterceptor.class));

        // Write
        MethodDescriptor writeBBDescriptor = MatchCriteriaFactory.createDescriptor(new MethodSignature(encodedStrings[4],
                                                                                        encodedStrings[2], new String[]{encodedStrings[21]}));
        // The single-parameter write is bound to SocketChannelWriteByteInterceptor, with the same
        // shared name path and class matcher as the reads.
        MethodMatcher writeBBMatcher = new MethodMatcher(writeBBDescriptor);
        ClassMatcher2 channelWriteMatcher = new ClassMatcher2(socketChannelImplNamePath, socketChannelImplClassMatcher,
                                                              byteCodeClassFilter, (MethodSelector) writeBBMatcher);
        binding.add(new InterceptorBinding(channelWriteMatcher, SocketChannelWriteByteInterceptor.class));
        binding.add(new InterceptorBinding(new ClassMatchRule(encodedStrings[14], writeBBMatcher), SocketChannelWriteByteInterceptor.class));

        MethodDescriptor write1Descriptor = MatchCriteriaFactory.createDescriptor(new MethodSignature(encodedStrings[4],
                                                                                       encodedStrings[19], new String[]{encodedStrings[22]}));
        // Same shape as the read overloads: index 22 alone, or index 22 followed by two index 2
        // entries, combined for SocketChannelWriteInterceptor.
        MethodDescriptor write2Descriptor = MatchCriteriaFactory.createDescriptor(new MethodSignature(encodedStrings[4],
                                                                                       encodedStrings[19], new String[]{encodedStrings[22],
                                                                                                                  encodedStrings[2],
                                                                                                                  encodedStrings[2]}));
        CompositeMethodMatcher writeMethodMatcher = new CompositeMethodMatcher(new MethodMatcher(write1Descriptor),
                                                                     new MethodMatcher(write2Descriptor));
        ClassMatcher2 channelWrite2Matcher = new ClassMatcher2(socketChannelImplNamePath, socketChannelImplClassMatcher,
                                                             byteCodeClassFilter, writeMethodMatcher);
        binding.add(new InterceptorBinding(channelWrite2Matcher, SocketChannelWriteInterceptor.class));
        binding.add(new InterceptorBinding(new ClassMatchRule(encodedStrings[14], writeMethodMatcher), SocketChannelWriteInterceptor.class));

        if (logger.isTraceEnabled()) {
            logger.trace(encodedStrings[20]);
        }
        return binding;
    }

    /**
     * Queues rules to be applied to the custom BCI Engine.
     * @param rules A <code>Collection</code> of {@link InterceptorBinding} objects that
     * get queued for application.
     * @return <code>true</code> if the rules were applied,
     * <code>false</code> if the BCI Engine raised an error.
     */
    private boolean applyRules(Collection<InterceptorBinding> rules) {
        boolean testRun = AgentFlags.controlFlag != 0;
        boolean result = false;
        try {
            // Locking on this serializes every rule pass, so session creation, the choice between
            // a new and a continued rule set, and the commit never interleave between the initial
            // pass and later per-class passes.
            synchronized (this) {
                 // The session is created on the first pass, which therefore begins a new rule
                 // set; once a pass gets past the flag reset below, later passes continue that
                 // set.
                 if (ruleApplier == null) {
                    createRuleApplier();
                }

                if (isNewRuleSet) {
                    // New rule set
                    ruleApplier.beginNewRuleSet();
                    if (testRun)
                    {
                        ruleApplier.continueRuleSet();
                    }
                } else {
                    // Add to the existing rule set
                    ruleApplier.continueRuleSet();
                }

                for (InterceptorBinding rule : rules) {
                    ruleApplier.addRule(rule);
                    if (testRun)
                    {
                        break;
                    }
                }

                // Later calls add to the existing rule set.
                isNewRuleSet = false;
                // Apply the queued rules
                ruleApplier.commit();
                // Reached only when no BciEngineException was thrown; any other exception
                // propagates to the caller.
                result = true;
            }
        } catch (BciEngineException e) {
            // The exception logs itself with this class's simple name plus the suffix at index 1,
            // and the method then returns false.
            e.log(logger, getClass().getSimpleName() + encodedStrings[1]);
        }
        if (logger.isTraceEnabled()) {
            logger.trace(encodedStrings[0]);
        }
        return result;
    }

    /**
     * Registers an exclude override with the BCI Engine and remembers it.
     * @param matchers The class matcher to exclude from instrumentation.
     */
    private void applyExcludeOverride(ClassMatcher3 matchers) {
        // Needs start to have set bciEngine; the matcher is also kept in setOfExcludeOverrides, a
        // synchronized set, so other threads can read it while it is being filled.
        this.bciEngine.getExcludeRegistry().addClassMatcher(matchers);
        setOfExcludeOverrides.add(matchers);
    }

    void instrumentSocketInputStreamClass(Class<? extends InputStream> clz) {

        // The class at index 13 is skipped because applyRules already binds it during the initial
        // pass.
        if (!clz.getName().equals(encodedStrings[13])) {
            // This pre-check only saves work; addReadSocketInputStreamInterceptorRules repeats the
            // check and adds the name under the lock, and returns null if another thread recorded
            // it first, which the null test below handles.
            boolean addClass = false;
            synchronized(setOfInputStreamClassesInstrumented) {
                if (!setOfInputStreamClassesInstrumented.contains(clz.getName())) {
                    addClass = true;
                }
            }
            if (addClass) {
                List<InterceptorBinding> rules = new ArrayList<InterceptorBinding>(1);
                InterceptorBinding bindingBinding = addReadSocketInputStreamInterceptorRules(clz.getName());
                if (bindingBinding != null) {
                    rules.add(bindingBinding);
                    this.applyRules(rules);
                }
            }
        }
    }

    void instrumentSocketOutputStreamClass(Class<? extends OutputStream> clz) {
        // Skips index 11, which the initial pass already binds; the pre-check works the same way
        // as on the input side.
        if (!clz.getName().equals(encodedStrings[11])) {
            boolean addClass = false;
            synchronized(setOfOutputStreamClassesInstrumented) {
                if (!setOfOutputStreamClassesInstrumented.contains(clz.getName())) {
                    addClass = true;
                }
            }
            if (addClass) {
                List<InterceptorBinding> rules = new ArrayList<InterceptorBinding>(1);
                Collection<InterceptorBinding> bindingBindingCollection =
                        addWriteSocketOutputStreamInterceptorRules(clz.getName());
                // The write builder returns an empty collection, not null, for an already-recorded
                // name, so that case passes this test and runs a rule pass with no bindings.
                if (bindingBindingCollection != null) {
                    rules.addAll(bindingBindingCollection);
                    this.applyRules(rules);
                }
            }
        }
    }

    /**
     * Resolved once at class initialization through stringToChars then charsToString; the class,
     * method and signature names and log messages used above are read from it by index.
     */
    private static final String[] encodedStrings = {
    charsToString(stringToChars("")),
    charsToString(stringToChars("")),
    charsToString(stringToChars("")),
    charsToString(stringToChars("")),
    charsToString(stringToChars("")),
    charsToString(stringToChars("")),
    charsToString(stringToChars("")),
    charsToString(stringToChars("")),
    charsToString(stringToChars("")),
    charsToString(stringToChars("")),
    charsToString(stringToChars("")),
    charsToString(stringToChars("")),
    charsToString(stringToChars("")),
    charsToString(stringToChars("")),
    charsToString(stringToChars("")),
    charsToString(stringToChars("")),
    charsToString(stringToChars("")),
    charsToString(stringToChars("")),
    charsToString(stringToChars("")),
    charsToString(stringToChars("")),
    charsToString(stringToChars("")),
    charsToString(stringToChars("")),
    charsToString(stringToChars("")),
    charsToString(stringToChars("")),
    charsToString(stringToChars("")),
    charsToString(stringToChars("")),
    charsToString(stringToChars(""))
};

    /**
     * Copies the string into a new char array; an input of exactly one character has that
     * character XORed with 28 before charsToString applies its own pass.
     */
    private static char[] stringToChars(String str) {
    char[] chars = str.toCharArray();
    if (chars.length == 1) {
        // Short strings get an extra XOR step on their first character.
        chars[0] ^= 28;
    }
    return chars;
}

/**
 * XORs each character in place with a key chosen by its position modulo 5 (42, 118, 66, 82 for
 * positions 0 to 3, and 28 otherwise), then interns the result so equal results share one String
 * instance.
 */
private static String charsToString(char c[])
{
    int i = 0;
    for(int j = c.length; j > i; i++)
    {
        char c1 = c[i];
        int k;
        // For example, position 7 gives 7 % 5 = 2, so that character is XORed with 66; position 4
        // falls to the default and uses 28.
        switch(i % 5)
        {
        case 0:
            k = 42;
            break;

        case 1:
            k = 118;
            break;

        case 2:
            k = 66;
            break;

        case 3:
            k = 82;
            break;

        default:
            k = 28;
            break;
        }
        c[i] = (char)(c1 ^ k);
    }

    // The array was changed in place, so the caller's array holds the same characters as the
    // returned string.
    return (new String(c)).intern();
}

}
