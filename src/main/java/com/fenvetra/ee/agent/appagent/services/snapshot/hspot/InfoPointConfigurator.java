/*
 * Collects hotspot methods to instrument and applies them in batches. addMethod, addGenericMethods
 * and addMethodNames change two MethodRegistry instances and a count of changes. flush binds both
 * registries into an InstrumentationSession once shouldFlush reports that the count reached
 * DiagnosticsState.MAX_COUNT or that the time window passed. start schedules this object to run
 * every WINDOW_MILLIS, and each run flushes and then reloads the classes queued by queueClass and
 * queueClasses. Names given to addMethodNames block later registration of the same name by
 * addMethod and addGenericMethods. Transaction ids gathered by addPendingTxn go to the collector
 * on flush and are then handed to DelayedTxnExclusionUpdate.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.appagent.boot.hotspot.HotspotDirectory;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.snapshot.LeafSamplingInterceptor;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.javaspecific.AgentRunnable;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InfoPointConfigurator
    implements AgentRunnable
{
    private static final Logger logger;
    private final InstrumentationContext context;
    private final InstrumentationSession session;
    private final SnapshotCollector callCollector;
    private final HotspotSnapshotService snapshotService;
    /**
     * Transaction ids queued by addPendingTxn; flush copies and clears them only when the context
     * is active.
     */
    private final Set<Long> pendingTxnIds = CollectionUtils.newSet(new Long[0]);
    private final MethodRegistry entryRegistry;
    private final MethodRegistry exitRegistry;
    /**
     * Maps a class name to the method names given through addMethodNames. isRegistered reads it,
     * and applyCollector reports each non-empty set to the collector.
     */
    private final ConcurrentKeyedMap<String, Set<String>> methodsByClass = new ConcurrentKeyedMap<String, Set<String>>();
    private ScheduledTask flushTask = null;
    /**
     * Guards only flushTask in start and stop; the flush methods synchronize on this object
     * instead.
     */
    private final Object lock = new Object();
    /**
     * Start of the current batching window; reset by start and by each flush that goes ahead.
     */
    private long lastResetMillis = Clock.now();
    /**
     * Changes since the last flush. shouldFlush compares it with DiagnosticsState.MAX_COUNT, and
     * describeStatus reports MAX_COUNT minus it.
     */
    private int registeredCount = 0;
    private boolean deferred = false;
    private volatile boolean enabled = false;
    private volatile boolean stopping = false;
    private final Scheduler scheduler;
    /**
     * Classes waiting to be reloaded; every access synchronizes on the set itself.
     */
    private final Set<String> pendingClasses = new HashSet<String>();
    /**
     * Bindings already registered by registerInterceptor, so each equal binding reaches the
     * interceptor registry once.
     */
    private final Set<InterceptorBinding> interceptorBindings = new HashSet<InterceptorBinding>(); 

    public InfoPointConfigurator(InstrumentationContext context, HotspotSnapshotService snapshotService, Scheduler scheduler)
    {
        this.context = context;
        // The static logger is already assigned here, because class initialization finishes before
        // any instance is built.
        this.session = new InstrumentationSession(logger, context, false);
        this.callCollector = new SnapshotCollector(snapshotService);
        this.snapshotService = snapshotService;
        this.scheduler = scheduler;
        this.entryRegistry = new MethodRegistry(true, snapshotService);
        this.exitRegistry = new MethodRegistry(false, snapshotService);
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new HotspotInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new LeafSamplingInterceptor());
    }

    /**
     * Registers one method unless addMethodNames already listed it. It returns true only when the
     * name was new to exitRegistry, which also counts one change toward the next flush.
     * HotspotDirectory is told of the method before that check, so it is called for a duplicate
     * too.
     */
    public boolean addMethod(
        String className,
        String methodName,
        boolean isExit,
        String transactionData)
    {
        if (!isRegistered(className, methodName))
        {
            HotspotDirectory.registerHotspotMethod(className, methodName, isExit, transactionData);
            // a() checks presence and b() inserts, returning false for a name already there.
            if (!this.exitRegistry.a(className, methodName) && this.exitRegistry.b(className, methodName))
            {
                logger.info(strings[16] + className + strings[17] + methodName + strings[15] + (isExit ? strings[14] : strings[18]) + strings[19]);
                this.registeredCount = (this.registeredCount + 1);
                return true;
            }
        }
        return false;
    }

    /**
     * Registers each name in order, pairing it with the entry at the same position in the
     * transaction data and signature lists. A list that is null or whose size differs is ignored
     * as a whole; for example, three names with two data entries pass null three times.
     */
    public void addMethods(
        String className,
        List<String> methodNames,
        boolean isExit, 
        List<String> transactionDataList,
        List<String> signatures)
    {
        Iterator<String> it = null; 
        if (transactionDataList != null && transactionDataList.size() == methodNames.size())
        {
            it = transactionDataList.iterator();
        }
        Iterator<String> sigIt = null;
        if (signatures != null && signatures.size() == methodNames.size())
        {
            sigIt = signatures.iterator();
        }
        for (String methodName : methodNames)
        {
            String transactionData = it != null ? it.next() : null;
            String sig = (sigIt != null) ? sigIt.next() : null;
            boolean added = addMethod(className, methodName, isExit, transactionData);
            // Signatures are defined even when addMethod returned false for that name.
            if (sig != null) defineSignatures(className, methodName, sig);
            if (added && logger.isDebugEnabled()) {
                String method = className + "" + methodName;
                String suffix = isExit ? strings[21] : strings[22];
                logger.debug(strings[23] + method + suffix);
            }
        }
    }

    /**
     * Parses a delimited list of entries, each holding two numbers, into HotspotDirectory
     * signature definitions. An entry that does not split into exactly two parts is skipped.
     */
    private void defineSignatures(String className, String methodName, String sig)
    {
        try
        {
            if (sig.startsWith("") && sig.endsWith(""))
            {
                // Strips the first and last character when the text is wrapped in the delimiter.
                sig = sig.substring(1, sig.length() - 1);
            }
            String[] sigs = sig.split("");
            for (int i = 0; i < sigs.length; i++)
            {
                String[] parts = sigs[i].split("");
                if (parts.length == 2)
                {
                    HotspotDirectory.defineMethodSignature(className,
                        methodName,
                        Long.parseLong(parts[0]),
                        Long.parseLong(parts[1]));
                }
            }
        }
        catch (Throwable t)
        {
            // Any failure, such as a part that Long.parseLong rejects, is logged and ends parsing,
            // so entries after the bad one are not defined.
            logger.error(strings[8], t);
        }
    }

    /**
     * Works like addMethod but uses HotspotDirectory's generic-class registration and
     * entryRegistry. It skips names already in methodsByClass or entryRegistry, never reads
     * transactionDataList and returns nothing.
     */
    public void addGenericMethods(
        String className,
        List<String> methodNames,
        boolean isExit, List<String> transactionDataList)
    {
        for (String methodName : methodNames)
        {
            if (!isRegistered(className, methodName) 
                && !this.entryRegistry.a(className, methodName))
            {
                HotspotDirectory.registerGenericClassHotspotMethod(className, methodName, isExit);
                // A change is counted only when b() actually inserted the name.
                if (!this.entryRegistry.a(className, methodName) && this.entryRegistry.b(className, methodName))
                {
                    logger.info(strings[16] + className + strings[17] + methodName + strings[15] + (isExit ? strings[14] : strings[18]) + strings[20]);
                    this.registeredCount = (this.registeredCount + 1);
                }
            }
        }
    }

    /**
     * Records names in methodsByClass and removes each one from exitRegistry. Every successful
     * removal counts as a change and can trigger an immediate flush, so the next bind leaves that
     * method out.
     */
    public void addMethodNames(String className, String methodNames)
    {
        Set<String> methods = this.methodsByClass.get(className);
        if (methods == null)
        {
            Set<String> created = CollectionUtils.newSet(new String[0]);
            // putIfAbsent settles a race between callers creating the set: whichever set landed
            // first is used, and the local one is discarded when another caller won.
            methods = (Set<String>) this.methodsByClass.putIfAbsent(className, created);
            if (methods == null)
            {
                methods = created;
            }
        }
        for (String methodName : StringUtils.tokenize(methodNames))
        {
            methods.add(methodName);
            
            if (this.exitRegistry.c(className, methodName))
            {
                logger.warn(strings[4] + className + "" + methodName);
                this.registeredCount = (this.registeredCount + 1);
                // Checked after each removal. Because flush resets the count and the window, a
                // second flush in the same call needs another MAX_COUNT removals.
                if (shouldFlush()) {
                    flush(true);
                }
            }
        }
    }

    public void setExcludedTxns(Set<Long> txnIds)
    {
        this.snapshotService.setExcludedTxns(txnIds);
    }

    public void clear() 
    {
        this.methodsByClass.clear();
    }

    public boolean isActive() 
    {
        return this.context.isActive();
    }

    /**
     * Scheduler entry point, skipped once setStopping(true) has been called. flush(true) goes
     * ahead only if shouldFlush agrees, while flushQueue runs on every pass.
     */
    public void run()
    {
        if (this.stopping) return;
        flush(true);
        flushQueue();
    }

    /**
     * Schedules this object with WINDOW_MILLIS as both the initial delay and the period; a call
     * while flushTask is set does nothing.
     */
    public void start() 
    {
        synchronized (this.lock) 
        {
            if (this.flushTask == null) 
            {
                this.lastResetMillis = Clock.now();
                this.flushTask = this.scheduler.schedule(this, DiagnosticsState.WINDOW_MILLIS, DiagnosticsState.WINDOW_MILLIS, AgentTimeUnit.MILLISECONDS);
                if (logger.isDebugEnabled()) 
                {
                    logger.debug(strings[13]);
                }
            }
        }
    }

    void setStopping(boolean stopping)
    {
        this.stopping = stopping;
    }

    public void stop() 
    {
        synchronized (this.lock) 
        {
            if (flushTask != null) 
            {
                flushTask.cancel(false);
                if (logger.isDebugEnabled()) 
                {
                    logger.debug(strings[3]);
                }
            }
        }
    }

    /**
     * Applies pending changes only when shouldFlush agrees.
     */
    synchronized void flush(boolean enable) 
    {
        flush(enable, false);
    }
    
    /**
     * With force true the batch is applied whatever the count and window; the non-short-circuit |
     * still calls shouldFlush. The count and window are reset before binding, so after a
     * BciEngineException the registries keep their contents until new changes trigger another
     * flush.
     */
    synchronized void flush(boolean enable, boolean force) 
    {
        if (force | shouldFlush()) 
        {
            this.registeredCount = 0;
            this.lastResetMillis = Clock.now();
            if (logger.isDebugEnabled()) 
            {
                logger.info(strings[12] + registeredCount + "");
                this.exitRegistry.logEntries(strings[10]);
                this.entryRegistry.logEntries(strings[9]);
            }
            try 
            {
                // Registries are bound into the session only when the kernel is enabled or the
                // context is active; applyCollector runs either way.
                if (AgentKernel.getInstance().isEnabled() || isActive()) 
                {
                    this.session.begin();
                    this.exitRegistry.bind(this.session);
                    this.entryRegistry.bind(this.session);
                    this.session.commit();
                }
                // Runs before the pending ids are cleared below, so the collector receives them
                // through record(pendingTxnIds).
                applyCollector(enable);
                if ((pendingTxnIds.size() > 0) && (isActive())) 
                {
                    // Copied before clearing because the scheduled update holds the set for 120
                    // seconds; ids added in the meantime go to a later batch.
                    Set txnIds = new HashSet(pendingTxnIds);
                    pendingTxnIds.clear();
                    AgentConfiguration.getScheduler().schedule(new DelayedTxnExclusionUpdate(this, txnIds),
                            120L,
                        AgentTimeUnit.SECONDS);
                }
            } 
            catch (BciEngineException e) 
            {
                e.log(logger, getClass().getSimpleName() + strings[11]);
            }
        }
    }

    /**
     * When enable is true and the collector is enabled, binds the collector to both registries and
     * records every non-empty methodsByClass entry and the pending transaction ids. A disabled
     * collector only logs an error, and enable false does nothing.
     */
    void applyCollector(boolean enable) 
    {
        if (enable) 
        {
            if (this.callCollector.isEnabled()) 
            {
                this.exitRegistry.bindCollector(callCollector);
                this.entryRegistry.bindCollector(callCollector);
                for (String className : this.methodsByClass.keySet())
                {
                    Set<String> methods = this.methodsByClass.get(className);
                    if (methods.size() > 0) 
                    {
                        this.callCollector.record(className, methods.toArray(new String[methods.size()]));
                    }
                }
                callCollector.record(pendingTxnIds);
            } 
            else 
            {
                logger.error(strings[0]);
            }
        }
    }

    private boolean isRegistered(String className, String methodName) 
    {
        return containsEntry(this.methodsByClass, className, methodName);
    }

    private boolean containsEntry(
        Map<String, Set<String>> map,
        String className,
        String methodName)
    {
        Set<String> set = (Set<String>)map.get(className);
        // False for an unknown class as well as for an unknown method.
        return (set != null) && (set.contains(methodName));
    }

    /**
     * Reports the seconds until the window ends and the changes left before MAX_COUNT. Integer
     * division truncates, so 45900 ms left gives 45, and the seconds turn negative once the window
     * has passed without a flush.
     */
    String describeStatus()
    {
        long nextActMillis = this.lastResetMillis + DiagnosticsState.WINDOW_MILLIS - Clock.now();
        long nextActSeconds = nextActMillis / 1000L;
        long remaining = DiagnosticsState.MAX_COUNT - this.registeredCount;
        return nextActSeconds + strings[1] + remaining + strings[2];
    }

    /**
     * True only when at least one change is pending and either the window has elapsed or the count
     * has reached MAX_COUNT. With zero changes, an expired window never causes a flush.
     */
    boolean shouldFlush()
    {
        boolean ret = false;
        if (this.registeredCount > 0) 
        {
            if ((Clock.now() > this.lastResetMillis + DiagnosticsState.WINDOW_MILLIS) || 
                (this.registeredCount >= DiagnosticsState.MAX_COUNT)) 
            {
                ret = true;
            }
        }
        return ret;
    }

    public void addPendingTxn(Long txnId)
    {
        this.pendingTxnIds.add(txnId);
    }

    public void setDeferred(boolean deferred)
    {
        this.deferred = deferred;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }
    
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isDeferred()
    {
        return this.deferred;
    }
    
    /**
     * Registers a LeafSamplingInterceptor for one method. The contains check depends on
     * InterceptorBinding equality, and the local set is updated before the registry registration.
     */
    public void registerInterceptor(String className, String methodName)
    {
        MethodMatcher2 matchRule = new MethodMatcher2(className, new String[] {methodName});
        InterceptorBinding binding = new InterceptorBinding(matchRule, LeafSamplingInterceptor.class);
        if (!this.interceptorBindings.contains(binding))
        {
            this.interceptorBindings.add(binding);
            this.context.getInterceptorRegistry().register(binding);
            if (logger.isDebugEnabled()) logger.debug(strings[5] + className + strings[6] + methodName + "");
        }
    }
    
    /**
     * Add a classname to be reloaded for interception modification at a 
     * later time.
     */
    public void queueClass(String className)
    {
        // Names passed while the context is inactive are dropped, not kept for later.
        if (this.isActive())
        {
            synchronized (this.pendingClasses)
            {
                this.pendingClasses.add(className);
            }
        }
    }
    
    /**
     * Add classes to be reloaded for interception modification at a later time.
     */
    public void queueClasses(Collection<String> classNames)
    {
        if (this.isActive())
        {
            synchronized (this.pendingClasses)
            {
                this.pendingClasses.addAll(classNames);
            }
        }
    }

    /**
     * Flush pending class reloads.
     */
    private void flushQueue()
    {
        List<String> classes;
        // Copies and clears the queue under its lock, then reloads outside it, so threads that
        // queue classes are not blocked by the reload. On BciEngineException the failure is logged
        // and the classes are not queued again.
        synchronized (this.pendingClasses)
        {
            classes = new ArrayList<String>(this.pendingClasses.size());
            classes.addAll(this.pendingClasses);
            this.pendingClasses.clear();
        }
        if (classes.size() > 0)
        {
            String[] classNames = classes.toArray(new String[classes.size()]);
            try
            {
                this.context.reloadClasses(classNames);
            }
            catch (BciEngineException e)
            {
                e.log(logger, getClass().getSimpleName() + strings[7]);
            }
        }
    }
    
    /**
     * Static initializers run in text order, so logger is set before strings is built, and code
     * run during class initialization cannot read strings before then.
     */
    static 
    {
        logger = Logger.getLogger(xorDecode(toXorChars("")));
    }
    
    /**
     * Message fragments for the logging calls above, indexed by position; reordering the entries
     * changes which text each call prints.
     */
    private static final String[] strings = {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars(""))
    };
    
    /**
     * Gives the helper classes in this package the shared logger.
     */
    static Logger getLogger() {
        return logger;
    }
    
    /**
     * Lets DelayedTxnExclusionUpdate reach the private service field.
     */
    static HotspotSnapshotService snapshotServiceOf(InfoPointConfigurator config) {
        return config.snapshotService;
    }
    
    private static char [] toXorChars(String noob) {
        // toCharArray returns a new array; a single-character input also has its one char XORed
        // before xorDecode runs.
        char [] chars = noob.toCharArray();
        if (chars.length == 1) chars[0] = (char)(chars[0] ^ 0xc);
        return chars;
    }
    
    /**
     * Modifies chars in place and picks the key by position modulo 5, so index 7 uses the case 2
     * key; the result is interned.
     */
    private static String xorDecode(char [] chars) {
        for (int i = 0, length = chars.length ; i < length ; i ++) {
            switch (i % 5) {
                case 0 : chars[i] = (char)(chars[i] ^ 0x13); break;
                case 1 : chars[i] = (char)(chars[i] ^ 0x2e); break;
                case 2 : chars[i] = (char)(chars[i] ^ 0x1e); break;
                case 3 : chars[i] = (char)(chars[i] ^ 0x39); break;
                default : chars[i] = (char)(chars[i] ^ 0x0c); break;
            }
        }
        return new String(chars).intern();
    }
}
