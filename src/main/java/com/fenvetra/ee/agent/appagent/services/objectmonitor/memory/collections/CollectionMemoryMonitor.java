/*
 * Manages bytecode instrumentation of collection classes through two InstrumentationSession
 * objects that share one InstrumentationContext. initialize must run first: it stores the context,
 * builds both sessions, registers the interceptor instances and adds exact-name class matchers for
 * the default collection classes. startTracking and stopTracking drive the primary session, which
 * binds PrimaryCaptureInterceptor and SecondaryCaptureInterceptor to one method name. startCapture
 * and resumeCapture drive the secondary session, which binds CollectionFactory; suspendCapture
 * only sets a registry flag. Name lists set through the setters are read at start and stop time;
 * configured lists replace built-in defaults, except under AgentFlags.debugMode, where every loop
 * stops after its first name and the defaults are bound as well.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilterChain;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryInterceptor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceCountInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicReference;

/**
 * This class manages the start and stop of instrumentation of collection classes.
 * 
 */
public class CollectionMemoryMonitor {


    /**
     * Strings shared by index: entry 0 is the class-name prefix for the STARTSWITH matchers, entry
     * 1 the exact method name for every binding made in the tracking methods, and entries 2 and 5
     * the names and name hints of the two ClassFilterChain bindings. The other entries are log
     * text. Each entry is built by decodeChars then decodeString at class initialization, so
     * reordering entries changes what each call site logs or matches.
     */
    private static final String[] messageTable = { decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")) };

    /**
     * Built the same way as the table, and handed to both sessions in initialize.
     */
    private static final Logger LOG = Logger.getLogger(decodeString(decodeChars("")));

    /**
     * Created by initialize and opened and committed by startTracking and stopTracking;
     * registerMapClasses and registerSetClasses both add their bindings here. It is null until
     * initialize runs, so startTracking called earlier throws NullPointerException unless disabled
     * is set.
     */
    private static InstrumentationSession primaryCapture;

    /**
     * Created by initialize and used only by startCapture and resumeCapture, holding the
     * CollectionFactory bindings.
     */
    private static InstrumentationSession secondaryCapture;

    /**
     * Every register and unregister method adds to or removes from this context's class matchers;
     * a removal passes a new ClassMatcher3 built from the same match type and name as the one that
     * was added.
     */
    private static InstrumentationContext ruleEngine;
    


    /**
     * Default collection classes; initialize replaces this array when given a non-empty one and
     * adds an exact-name matcher for each entry. registerMapClasses binds
     * SecondaryCaptureInterceptor to each entry on its default path, and unregisterMapClasses
     * removes their matchers.
     */
    public static String[] collectionClassNames = new String[] { decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };
    
    /**
     * Bound to PrimaryCaptureInterceptor on registerSetClasses' default path; initialize replaces
     * the array when given a non-empty one.
     */
    public static String[] listWrapperNames = { decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };
    
    /**
     * Bound by registerInstrumentedClasses in the primary session and by applyInstrumentedNames in
     * the secondary one; neither adds class matchers for these names.
     */
    public static String[] instrumentedNames = { decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };
    
    public static String[] arrayListClassNames = { decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };
    
    public static String[] hashMapClassNames = { decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")) };
    
    
    /**
     * The configured name lists are set through the setters at any time and read once per register
     * or unregister call through get(), so each call sees one whole array. The unregister methods
     * read the current array, not the one in force when the matchers were added.
     */
    private static AtomicReference<String[]> queueNames = new AtomicReference<String[]>();
    
    /**
     * Extra set classes added by registerSetClasses on its default path and removed by
     * unregisterSetClasses; null skips the loop.
     */
    private static AtomicReference<String[]> setNames = new AtomicReference<String[]>();
    
    /**
     * Extra map classes added by applyIteratorNames on its default path and removed by
     * unregisterListNames.
     */
    private static AtomicReference<String[]> mapNames = new AtomicReference<String[]>();
    
    /**
     * Extra list classes added by applyEntryNames on its default path and removed by
     * unregisterCollectionNames.
     */
    private static AtomicReference<String[]> listNames = new AtomicReference<String[]>();

    /**
     * When non-empty, these names replace the defaults in registerMapClasses; unregisterMapClasses
     * removes their matchers.
     */
    private static AtomicReference<String[]> collectionNames = new AtomicReference<String[]>();
    
    /**
     * When non-empty, these names replace the defaults in registerSetClasses; unregisterSetClasses
     * removes their matchers.
     */
    private static AtomicReference<String[]> sizeNames = new AtomicReference<String[]>();

    /**
     * When non-empty, these names replace the filter chain and map names in applyIteratorNames.
     */
    private static AtomicReference<String[]> iteratorNames = new AtomicReference<String[]>();

    /**
     * When non-empty, these names replace the filter chain and list names in applyEntryNames.
     */
    private static AtomicReference<String[]> entryNames = new AtomicReference<String[]>();
    
    /**
     * Class bound to SecondaryCaptureInterceptor on registerMapClasses' default path.
     */
    public static final String mapClassName = decodeString(decodeChars(""));

    /**
     * Class bound to PrimaryCaptureInterceptor on registerSetClasses' default path.
     */
    public static final String listClassName = decodeString(decodeChars(""));

    /**
     * Volatile, so a setDisabled call from another thread is seen by the next startTracking. Only
     * startTracking reads it; stopping and the capture methods ignore it.
     */
    private static volatile boolean disabled = false;

    /**
     * Initialize the CollectionMemoryMonitor
     */
    public static void initialize(final InstrumentationContext ruleEngine, final String[] collectionClassNames,
            final String[] listWrapperNames) {
        // Read once per call; when set, the matcher loop below stops after the first name.
        boolean debug = AgentFlags.debugMode;
        // Stored before the sessions are built, because both sessions take this context.
        CollectionMemoryMonitor.ruleEngine = ruleEngine;
        // Two separate sessions let tracking bindings and capture bindings be committed
        // independently.
        CollectionMemoryMonitor.primaryCapture = new InstrumentationSession(LOG, CollectionMemoryMonitor.ruleEngine, true);
        CollectionMemoryMonitor.secondaryCapture = new InstrumentationSession(LOG, CollectionMemoryMonitor.ruleEngine, true);

        // One instance of each interceptor class goes to the registry on every call; the bindings
        // made later refer to CollectionFactory, SecondaryCaptureInterceptor and
        // PrimaryCaptureInterceptor only by class.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CollectionFactory());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SecondaryCaptureInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new PrimaryCaptureInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ReferenceInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new EntryInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MemoryInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new InstanceCountInterceptor());
        
        // A null or empty argument keeps the defaults; for example, new String[0] leaves the seven
        // built-in collection names in place.
        if (null != collectionClassNames && collectionClassNames.length > 0) {
            CollectionMemoryMonitor.collectionClassNames = collectionClassNames;
        }

        if (null != listWrapperNames && listWrapperNames.length > 0) {
            CollectionMemoryMonitor.listWrapperNames = listWrapperNames;
        }

        // These matchers are added at initialization rather than at startTracking, so they exist
        // before tracking starts; registerMapClasses only binds these names.
        for (String collectionClassName : CollectionMemoryMonitor.collectionClassNames) {            
            ruleEngine.getClassMatchers().add(new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, collectionClassName)));
            if (debug)
            {
                break;
            }
        }
    }

    /**
     * Sets the disabled status of CollectionMemoryMonitor
     * 
     * @param disabled
     */
    public static void setDisabled(boolean disabled) {
        CollectionMemoryMonitor.disabled = disabled;
    }

    /**
     * Sets the queueNames.
     * 
     * @param queueNames
     */
    public static void setQueueNames(String[] queueNames) {
        // Takes effect at the next registerMapClasses or unregisterMapClasses call; the array
        // reference is stored as given, so later writes into it are seen too.
        CollectionMemoryMonitor.queueNames.set(queueNames);

    }

    /**
     * Sets the Map names.
     * 
     * @param mapNames
     */
    public static void setMapNames(String[] mapNames) {
        CollectionMemoryMonitor.mapNames.set(mapNames);
    }
    
    /**
     * Sets the setNames.
     * 
     * @param setNames
     */
    public static void setSetNames(String[] setNames) {
        CollectionMemoryMonitor.setNames.set(setNames);
    }

    /**
     * Sets the listNames.
     * 
     * @param listNames
     */
    public static void setListNames(String[] listNames) {
        CollectionMemoryMonitor.listNames.set(listNames);
    }
    
    /**
     * Sets the collectionNames.
     * 
     * @param collectionNames
     */
    public static void setCollectionNames(String[] collectionNames) {
        CollectionMemoryMonitor.collectionNames.set(collectionNames);
    }
    
    /**
     * Sets the sizeNames.
     * 
     * @param sizeNames
     */
    public static void setSizeNames(String[] sizeNames) {
        CollectionMemoryMonitor.sizeNames.set(sizeNames);
    }
    
    /**
     * Sets the iteratorNames.
     * 
     * @param iteratorNames
     */
    public static void setIteratorNames(String[] iteratorNames) {
        CollectionMemoryMonitor.iteratorNames.set(iteratorNames);
    }
    
    /**
     * Sets the entryNames.
     * 
     * @param entryNames
     */
    public static void setEntryNames(String[] entryNames) {
        CollectionMemoryMonitor.entryNames.set(entryNames);
    }

    /**
     * Enables Collection tracking
     */
    public static void startTracking() {        
        // When disabled, only a message containing MemoryMonitor.interval is logged, and no
        // session is opened.
        if (disabled) {            
            LOG.info(messageTable[12] + MemoryMonitor.interval + messageTable[13]);
            return;
        }
        
        LOG.info(messageTable[14]);
        try {
            // All bindings from the three register calls go into one begin/commit pair; a
            // BciEngineException from any of them skips the commit.
            primaryCapture.begin();
            registerMapClasses();
            registerSetClasses();
            registerInstrumentedClasses();
            primaryCapture.commit();
        } catch (BciEngineException e) {
            // The failure is logged with the class name prefix and not rethrown, so callers cannot
            // tell that the start failed.
            e.log(LOG, CollectionMemoryMonitor.class.getSimpleName() + messageTable[11]);
        }
    }

    /**
     * Binds the primary capture interceptor to each of the instrumented classes.
     */
    private static void registerInstrumentedClasses() {
        boolean debug = AgentFlags.debugMode;
        // Each instrumented class gets an enabled binding on the method named by entry 1; unlike
        // the other register methods, no class matcher is added here.
        for (String instrumentedName : instrumentedNames) {
            InterceptorBinding iWrapper = new InterceptorBinding(new MethodMatcher2(instrumentedName, new StringMatch(
                StringMatchType.EQUALS, messageTable[1])), PrimaryCaptureInterceptor.class);
            iWrapper.enable();
            primaryCapture.addBinding(iWrapper);
            
            if (debug) {
                break;
            }
        }
    }

    /**
     * Binds the primary capture interceptor to the configured size classes, or
     * to the default classes when none are configured.
     */
    private static void registerSetClasses() {
        boolean debug = AgentFlags.debugMode;
        String[] sizeNames = CollectionMemoryMonitor.sizeNames.get();
        // Configured size names replace the defaults: with three names, three matchers and three
        // bindings are added and the method returns. Under debug mode only the first name is used,
        // and the default path still runs.
        if (null != sizeNames && sizeNames.length > 0) {
            for (String loadedName : sizeNames) {
                
                ruleEngine.getClassMatchers().add(new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, loadedName)));
                InterceptorBinding iWrapper = new InterceptorBinding(new MethodMatcher2(loadedName, new StringMatch(
                    StringMatchType.EQUALS, messageTable[1])), PrimaryCaptureInterceptor.class);
                iWrapper.enable();
                primaryCapture.addBinding(iWrapper);                                    
                if (debug) {
                    break;
                }
            }            
            if (!debug) {
                return;
            }
        }

        // The default path first adds a prefix matcher from entry 0; registerMapClasses adds an
        // identical one on its own default path.
        ruleEngine.getClassMatchers().add(
            new ClassMatcher3(new StringMatch(StringMatchType.STARTSWITH, messageTable[0])));

        // The list class is bound without an exact-name matcher, since the prefix matcher above is
        // the only matcher this path adds for it.
        InterceptorBinding iWrapper = new InterceptorBinding(new MethodMatcher2(listClassName, new StringMatch(
            StringMatchType.EQUALS, messageTable[1])), PrimaryCaptureInterceptor.class);
        iWrapper.enable();
        primaryCapture.addBinding(iWrapper);

        // One enabled binding per list wrapper, all on the same method name.
        for (String list : listWrapperNames) {
            InterceptorBinding iWrapper1 = new InterceptorBinding(new MethodMatcher2(list, new StringMatch(
                StringMatchType.EQUALS, messageTable[1])), PrimaryCaptureInterceptor.class);
            iWrapper1.enable();
            primaryCapture.addBinding(iWrapper1);
            
            if (debug) {
                break;
            }
        }

        // Set names are added on top of the defaults; null skips them, and an empty array adds
        // nothing.
        String[] setNames = CollectionMemoryMonitor.setNames.get();
        if (null != setNames) {
            for (String setName : setNames) {
                ruleEngine.getClassMatchers().add(
                    new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, setName)));
                InterceptorBinding iWrapper2 = new InterceptorBinding(new MethodMatcher2(setName, new StringMatch(
                    StringMatchType.EQUALS, messageTable[1])), PrimaryCaptureInterceptor.class);
                iWrapper2.enable();
                primaryCapture.addBinding(iWrapper2);
                
                if (debug) {
                    break;
                }
            }
        }
    }

    /**
     * Binds the secondary capture interceptor to the configured collection
     * classes, or to the default classes when none are configured.
     */
    private static void registerMapClasses() {
        boolean debug = AgentFlags.debugMode;
        String[] collectionNames = CollectionMemoryMonitor.collectionNames.get();
        // Configured collection names replace the defaults: each gets an exact-name matcher and a
        // binding, then the method returns unless debug mode is on.
        if (null != collectionNames && collectionNames.length > 0) {
            for (String collectionName : collectionNames) {
                ruleEngine.getClassMatchers().add(
                    new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, collectionName)));
                InterceptorBinding iWrapper = new InterceptorBinding(new MethodMatcher2(collectionName, new StringMatch(
                    StringMatchType.EQUALS, messageTable[1])), SecondaryCaptureInterceptor.class);
                iWrapper.enable();
                // Although the interceptor is SecondaryCaptureInterceptor, the binding goes into
                // primaryCapture, so it is committed by startTracking, not startCapture.
                primaryCapture.addBinding(iWrapper);
                
                if (debug) {
                    break;
                }
            }
            if (!debug) {
                return;
            }
        }

        // Default path: the same prefix matcher registerSetClasses adds on its default path.
        ruleEngine.getClassMatchers().add(
            new ClassMatcher3(new StringMatch(StringMatchType.STARTSWITH, messageTable[0])));

        InterceptorBinding iWrapper = new InterceptorBinding(new MethodMatcher2(mapClassName, new StringMatch(StringMatchType.EQUALS,
                messageTable[1])), SecondaryCaptureInterceptor.class);
        iWrapper.enable();
        primaryCapture.addBinding(iWrapper);

        // No matchers are added for the default collection classes here because initialize already
        // added them.
        for (String collectionName : collectionClassNames) {
            InterceptorBinding iWrapper1 = new InterceptorBinding(new MethodMatcher2(collectionName, new StringMatch(
                StringMatchType.EQUALS, messageTable[1])), SecondaryCaptureInterceptor.class);
            iWrapper1.enable();
            primaryCapture.addBinding(iWrapper1);
            if (debug) {
                break;
            }
        }

        // Queue names are added after the defaults; null skips them.
        String[] queueNames = CollectionMemoryMonitor.queueNames.get();
        if (null != queueNames) {
            for (String queueName : queueNames) {
                ruleEngine.getClassMatchers().add(
                    new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, queueName)));
                InterceptorBinding iWrapper2 = new InterceptorBinding(new MethodMatcher2(queueName, new StringMatch(
                    StringMatchType.EQUALS, messageTable[1])), SecondaryCaptureInterceptor.class);
                iWrapper2.enable();
                primaryCapture.addBinding(iWrapper2);
                if (debug) {
                    break;
                }
            }
        }
    }

    /**
     * Disable collection memory monitoring.
     */
    public static void stopTracking() {        
        // Logged before any work, so it appears even when the session calls below fail.
        LOG.info(messageTable[3]);
        try {
            // The primary session is opened and committed with nothing added in between, and only
            // then are the class matchers removed; a failure in begin or commit skips both
            // removals.
            primaryCapture.begin();
            primaryCapture.commit();
            unregisterMapClasses();
            unregisterSetClasses();
            finishStop();
        } catch (BciEngineException e) {
            // As in startTracking, the error is logged and swallowed.
            e.log(LOG, CollectionMemoryMonitor.class.getSimpleName() + messageTable[4]);
        }
    }

    /**
     * Removes the class matchers added for the collection classes, queue names
     * and collection names.
     * 
     */
    public static void unregisterMapClasses() {
        boolean debug = AgentFlags.debugMode;
        // Removes the prefix matcher added on the default paths; unregisterSetClasses issues the
        // same removal.
        ruleEngine.getClassMatchers().remove(
            new ClassMatcher3(new StringMatch(StringMatchType.STARTSWITH, messageTable[0])));

        // These matchers were added by initialize, not by registerMapClasses, so a later
        // startTracking does not add them again.
        for (String collectionClassName : collectionClassNames) {
            ruleEngine.getClassMatchers().remove(new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, collectionClassName)));
            if (debug)
            {
                break;
            }
        }

        // Reads the current queue list, which may differ from the one registered at start.
        String[] queueNames = CollectionMemoryMonitor.queueNames.get();
        if (null != queueNames) {
            for (String queueName : queueNames) {
                ruleEngine.getClassMatchers().remove(
                    new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, queueName)));
                if (debug)
                {
                    break;
                }
            }            
        }

        // Null skips the loop; an empty array removes nothing.
        String[] collectionNames = CollectionMemoryMonitor.collectionNames.get();
        if (null != collectionNames) {
            for (String collectionName : collectionNames) {
                ruleEngine.getClassMatchers().remove(
                    new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, collectionName)));
                if (debug)
                {
                    break;
                }
            }
        }
    }

    /**
     * Removes the class matchers added for the list wrappers, set names and
     * size names.
     */
    public static void unregisterSetClasses() {
        boolean debug = AgentFlags.debugMode;
        // Same prefix removal as in unregisterMapClasses.
        ruleEngine.getClassMatchers().remove(
            new ClassMatcher3(new StringMatch(StringMatchType.STARTSWITH, messageTable[0])));

        // Matchers are removed for every list wrapper name, though registerSetClasses binds these
        // names without adding exact-name matchers.
        for (String unmodifiableList : listWrapperNames) {
            ruleEngine.getClassMatchers().remove(
                new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, unmodifiableList)));
            if (debug)
            {
                break;
            }
        }

        // Mirrors the set-name loop in registerSetClasses.
        String[] setNames = CollectionMemoryMonitor.setNames.get();
        if (null != setNames) {
            for (String setName : setNames) {
                ruleEngine.getClassMatchers().remove(
                    new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, setName)));
                if (debug)
                {
                    break;
                }
            }
        }

        // Mirrors the size-name loop in registerSetClasses; null skips it.
        String[] sizeNames = CollectionMemoryMonitor.sizeNames.get();
        if (null != sizeNames) {
            for (String sizeName : sizeNames) {
                ruleEngine.getClassMatchers().remove(
                    new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, sizeName)));
                if (debug)
                {
                    break;
                }
            }
        }
    }

    /**
     * Finish stopping the Collection Memory Monitor
     */
    public static void finishStop() {
    }

    /**
     * Starts collection capture and binds the capture interceptors.
     */
    public static void startCapture(boolean breakLoop) {
        // Logged before the flag is cleared and the session is opened.
        LOG.info(messageTable[8]);
       
        // Re-enable collection capture instrumentation.
        FastInterceptorClassRegistryBoot.setDisableCollectionCaptureInstrumentation(false);

        // Added before the session begins, so this matcher stays in place even if begin throws.
        ruleEngine.getClassMatchers().add(
            new ClassMatcher3(new StringMatch(StringMatchType.STARTSWITH, messageTable[0])));

        try {
            // The three apply calls add all of their bindings into one secondary-session commit;
            // an exception from any of them skips the commit.
            secondaryCapture.begin();
            
            // One CaptureSettings instance is shared by every MethodMatcher2 and ClassFilterChain
            // built below.
            final CaptureSettings mbeanRegistration = new CaptureSettings(true, true);

            // breakLoop is passed through to each apply method: when it is false, bindings are
            // added to the session but not enabled.
            applyIteratorNames(mbeanRegistration, breakLoop);
            applyEntryNames(mbeanRegistration, breakLoop);
            applyInstrumentedNames(mbeanRegistration, breakLoop);

            secondaryCapture.commit();
        } catch (BciEngineException e) {
            // Logged and swallowed, leaving the registry flag already cleared above.
            e.log(LOG, CollectionMemoryMonitor.class.getSimpleName() + messageTable[9]);
        }
    }

    /**
     * Binds the capture interceptor to each of the instrumented classes.
     */
    private static void applyInstrumentedNames(final CaptureSettings mbeanRegistration, boolean breakLoop) {
        boolean debug = AgentFlags.debugMode;
        // Unlike registerInstrumentedClasses, the matcher here is built from the shared
        // CaptureSettings instead of a method-name match, and the binding targets
        // CollectionFactory.
        for (String name : instrumentedNames) {
            InterceptorBinding iWrapper = new InterceptorBinding(new MethodMatcher2(name, mbeanRegistration),
                    CollectionFactory.class);
            if (breakLoop) {
                iWrapper.enable();
            }

            secondaryCapture.addBinding(iWrapper);
            if (debug)
            {
                break;
            }
        }
    }
    
    /**
     * Finish resuming the Collection Memory Monitor
     */
    private static void finishResume() {
     }

    /**
     * Add iterator class interceptors.
     * 
     */
    private static void applyIteratorNames(final CaptureSettings mbeanRegistration, boolean breakLoop) {
        boolean debug = AgentFlags.debugMode;
        String[] iteratorNames = CollectionMemoryMonitor.iteratorNames.get();
        // Configured iterator names replace both the filter chain and the map names; without debug
        // mode the method returns after binding them.
        if (null != iteratorNames && iteratorNames.length > 0) {
            for (String loadedName : iteratorNames) {
                ruleEngine.getClassMatchers().add(
                    new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, loadedName)));
                InterceptorBinding iWrapper = new InterceptorBinding(new MethodMatcher2(loadedName, mbeanRegistration),
                        CollectionFactory.class);
                if (breakLoop) {
                    iWrapper.enable();
                }

                secondaryCapture.addBinding(iWrapper);
                if (debug) {
                    break;
                }
            }            
            if (!debug) {
                return;
            }
        }

        // Default path: the prefix matcher is added again, on top of the one startCapture added
        // before the session began.
        ruleEngine.getClassMatchers().add(
            new ClassMatcher3(new StringMatch(StringMatchType.STARTSWITH, messageTable[0])));

        // A single binding covers every class the chain accepts, instead of one binding per name;
        // the chain is named by entry 2, and its name hint uses the same entry.
        ClassMatcher2 filter = new ClassFilterChain(messageTable[2], mbeanRegistration);

        // Setup the class name hints.
        filter.addFilter(new NameMatchFilter(new StringMatch(StringMatchType.EQUALS, messageTable[2])));

        // Exclude unwanted classes.
        filter.addFilter(new ExcludeFilter());

        // Make sure we are dealing with a legit class.
        filter.addFilter(new ByteCodeClassFilter());

        // Enabled only when breakLoop is true, like every other binding in the capture path.
        InterceptorBinding iWrapper = new InterceptorBinding(filter, CollectionFactory.class);
        if (breakLoop) {
            iWrapper.enable();
        }

        secondaryCapture.addBinding(iWrapper);            

        // Map names are bound after the chain; reassigning iWrapper does not affect the chain's
        // binding, which has already been added.
        String[] mapNames = CollectionMemoryMonitor.mapNames.get();
        if (null != mapNames) {
            for (String mapName : mapNames) {
                ruleEngine.getClassMatchers().add(
                    new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, mapName)));
                iWrapper = new InterceptorBinding(new MethodMatcher2(mapName, mbeanRegistration), CollectionFactory.class);
                if (breakLoop) {
                    iWrapper.enable();
                }
                secondaryCapture.addBinding(iWrapper);
                if (debug) {
                    break;
                }
            }
        }
    }

    /**
     * Add entry class interceptors.
     * 
     */
    private static void applyEntryNames(final CaptureSettings mbeanRegistration, boolean breakLoop) {
        boolean debug = AgentFlags.debugMode;
        String[] entryNames = CollectionMemoryMonitor.entryNames.get();
        // Configured entry names replace both the filter chain and the list names; without debug
        // mode the method returns after binding them.
        if (null != entryNames && entryNames.length > 0) {
            for (String loadedName : entryNames) {
                ruleEngine.getClassMatchers().add(
                    new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, loadedName)));
                InterceptorBinding iWrapper = new InterceptorBinding(new MethodMatcher2(loadedName, mbeanRegistration),
                        CollectionFactory.class);

                if (breakLoop) {
                    iWrapper.enable();
                }

                secondaryCapture.addBinding(iWrapper);
                if (debug) {
                    break;
                }
            }            
            if (!debug) {
                return;
            }
        }

        ruleEngine.getClassMatchers().add(new ClassMatcher3(new StringMatch(StringMatchType.STARTSWITH, messageTable[0])));

        // Built like the chain in applyIteratorNames, but named and hinted by entry 5.
        ClassMatcher2 filter1 = new ClassFilterChain(messageTable[5], mbeanRegistration);

        // Setup the class name hints.
        filter1.addFilter(new NameMatchFilter(new StringMatch(StringMatchType.EQUALS, messageTable[5])));

        // Exclude unwanted classes.
        filter1.addFilter(new ExcludeFilter());

        // Make sure we are dealing with a legit class.
        filter1.addFilter(new ByteCodeClassFilter());

        // One binding for every class accepted by this chain, enabled only when breakLoop is true.
        InterceptorBinding iWrapper = new InterceptorBinding(filter1, CollectionFactory.class);
        if (breakLoop) {
            iWrapper.enable();
        }
        secondaryCapture.addBinding(iWrapper);           

        // List names are added after the chain; null skips them.
        String[] listNames = CollectionMemoryMonitor.listNames.get();
        if (null != listNames) {
            for (String listName : listNames) {
                ruleEngine.getClassMatchers().add(
                    new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, listName)));
                InterceptorBinding iWrapper2 = new InterceptorBinding(new MethodMatcher2(listName, mbeanRegistration),
                    CollectionFactory.class);

                if (breakLoop) {
                    iWrapper2.enable();
                }

                secondaryCapture.addBinding(iWrapper2);
                if (debug) {
                    break;
                }
            }
        }
    }

    /**
     * Removes the class matchers added for capturing.
     * 
     */
    public static void resumeCapture() {
        // Logged before the session calls, so it appears even if they fail.
        LOG.info(messageTable[6]);

        try {
            // Opens and commits the secondary session with nothing added, then removes the capture
            // matchers; the registry flag is left as it is, so only startCapture clears it.
            secondaryCapture.begin();
            secondaryCapture.commit();
            // Together the two calls remove the prefix matcher and the matchers for map, iterator,
            // list and entry names.
            unregisterListNames();
            unregisterCollectionNames();
            finishResume();
        } catch (BciEngineException e) {
            e.log(LOG, CollectionMemoryMonitor.class.getSimpleName() + messageTable[7]);
        }
    }

    /**
     * Temporarily suspend capturing. Instead of removing interceptors, the
     * collection capture instrumentation is flagged as disabled.
     * 
     */
    public static void suspendCapture() {
        // Bindings and matchers stay in place; only the registry flag changes, and startCapture
        // sets it back to false.
        LOG.info(messageTable[10]);

        // Disable collection capture instrumentation.
        FastInterceptorClassRegistryBoot.setDisableCollectionCaptureInstrumentation(true);
    }

    /**
     * Remove class matchers for map and iterator classes
     * 
     */
    private static void unregisterListNames() {
        boolean debug = AgentFlags.debugMode;
        // Removes the prefix matcher that applyIteratorNames and startCapture add.
        ruleEngine.getClassMatchers().remove(
            new ClassMatcher3(new StringMatch(StringMatchType.STARTSWITH, messageTable[0])));

        // Mirrors the map-name loop in applyIteratorNames.
        String[] mapNames = CollectionMemoryMonitor.mapNames.get();
        if (null != mapNames) {
            for (String loadedName : mapNames) {
                ruleEngine.getClassMatchers().remove(
                    new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, loadedName)));
                if (debug) {
                    break;
                }
            }
        }
        // Mirrors the iterator-name loop; an empty array simply removes nothing.
        String[] iteratorNames = CollectionMemoryMonitor.iteratorNames.get();
        if (null != iteratorNames && iteratorNames.length > 0) {
            for (String loadedName : iteratorNames) {
                ruleEngine.getClassMatchers().remove(
                    new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, loadedName)));
                if (debug) {
                    break;
                }
            }            
        }
    }

    /**
     * Remove class matchers for list and entry classes
     * 
     */
    private static void unregisterCollectionNames() {
        boolean debug = AgentFlags.debugMode;
        // Same prefix removal as in unregisterListNames.
        ruleEngine.getClassMatchers().remove(
            new ClassMatcher3(new StringMatch(StringMatchType.STARTSWITH, messageTable[0])));
        
        // Mirrors the list-name loop in applyEntryNames.
        String[] listNames = CollectionMemoryMonitor.listNames.get();
        if (null != listNames) {
            for (String listName : listNames) {
                ruleEngine.getClassMatchers().remove(
                    new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, listName)));
                if (debug) {
                    break;
                }
            }
        }
        // Mirrors the entry-name loop in applyEntryNames.
        String[] entryNames = CollectionMemoryMonitor.entryNames.get();
        if (null != entryNames && entryNames.length > 0) {
            for (String loadedName : entryNames) {
                ruleEngine.getClassMatchers().remove(
                    new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, loadedName)));
                if (debug) {
                    break;
                }
            }
        }
    }

    /**
     * Returns a new array from toCharArray; only a one-character input is changed, by XOR with 98
     * (for example, char 100 becomes 100 ^ 98 = 6), and longer input passes through to
     * decodeString unchanged.
     */
    private static char[] decodeChars(final String raw) {
        char[] result = raw.toCharArray();
        if (result.length == 1) {
            result[0] = (char) (result[0] ^ 98);
        }
        return result;
    }

    /**
     * XORs each character in place with a key chosen by its position modulo 5 (115, 'C', 44, 119,
     * then 98), so position 7 gives 7 % 5 = 2 and key 44. The array is overwritten, and
     * decodeChars always supplies a fresh one.
     */
    private static String decodeString(final char[] chars) {
        // i is fixed at the array length and only j advances, so each position is visited once.
        for (int i = chars.length, j = 0; i > j; ++j) {
            char c = chars[j];
            switch (j % 5) {
            case 1:
                c ^= 'C';
                break;
            case 3:
                c ^= (char) 119;
                break;
            case 0:
                c ^= (char) 115;
                break;
            case 2:
                c ^= (char) 44;
                break;
            default:
                c ^= 98;
            }
            chars[j] = c;
        }

        // Interned, so equal results share one String instance.
        return new String(chars).intern();
    }

}
