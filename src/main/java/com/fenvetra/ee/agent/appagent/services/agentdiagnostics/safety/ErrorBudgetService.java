/*
 * Counts agent errors by key and decides which flag bits a recorded error earns, against the warn
 * and break limits from SuppressionSettings. Each key's entry holds per-id counters, and
 * keysByBatch indexes the keys recorded under each id so release, releaseAll and countErrors can
 * reach them. A budget, once used up, clears all of this at once. The static enterInterceptor and
 * leaveInterceptor bracket one interceptor call on a thread. Leaving counts the call and hands any
 * failure to the error handler, whose reportError comes back into checkLimits. It then reports a
 * break for an id not yet flagged.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorBatchResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DiagnosticDataFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorSubsystem;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.AbstractErrorTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorEventProcessor;
import com.fenvetra.ee.agent.util.BatchEntry;
import com.fenvetra.ee.agent.util.ComponentKey;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.AgentLogger;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.util.javaspecific.BagIterator;
import com.fenvetra.ee.util.javaspecific.ConcurrentBag;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ErrorBudgetService extends AbstractErrorTracker implements ErrorSubsystem {
    private static Logger logger;
    /**
     * Both constructors initialize it, but only the public one configures it from the config
     * manager.
     */
    private SuppressionSettings settings = SuppressionSettings.getInstance();
    private ErrorBatchResolver batchResolver;
    /**
     * Key string from ErrorKey.getKey to its entry; applyThresholds creates entries and release
     * drops one once no id has a counter in it.
     */
    private ConcurrentKeyedMap<String, ErrorEntry> entries = new ConcurrentKeyedMap();
    /**
     * Inverse index from an id, wrapped in BatchEntry, to the keys recorded under it; indexKey
     * fills it, and release and countErrors read it.
     */
    private ConcurrentKeyedMap<BatchEntry, ConcurrentBag<String>> keysByBatch = new ConcurrentKeyedMap();
    private ConcurrentKeyedMap<String, ComponentKey> componentKeys = new ConcurrentKeyedMap();
    /**
     * Counts entries this instance created; release does not lower it, only reset and clearAll
     * zero it.
     */
    private AtomicInteger entryCount = new AtomicInteger(0);
    /**
     * Set to true by the public constructor only; the protected one leaves it as it is.
     */
    protected static boolean initialized;
    /**
     * Error names that never earn the break flag, whatever their count.
     */
    private static final Set<String> exemptNames;
    /**
     * Starts at zero, so consumeBudget reports exhaustion only after the value is raised through
     * getBudget.
     */
    private AtomicInteger budget = new AtomicInteger(0);
    // the break path: an interceptor whose errors pass the break limit, or whose calls fail too often, is reported
    // and broken off the method
    private final AgentErrorHandler errorHandler = new AgentErrorHandler(new AgentLogger(ErrorBudgetService.class.getName())) {
        protected short reportError(ErrorKey errorKey, int times, Level level) {
            // The handler's int argument is passed on as the id, and the resulting flags are
            // returned to the handler.
            return checkLimits(errorKey, times, level);
        }
    };
    private final CallCounters callCounters = new CallCounters();
    private final BreakDiagnostics breakDiagnostics = new BreakDiagnostics();
    private BreakNotifier breakNotifier;
    public static short defaultFlags;
    public static short warnFlag;
    public static short breakFlag;
    private static final String[] STRINGS = {
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask(""))
    };

    static {
        logger = Logger.getLogger(decode(unmask("")));
        initialized = false;
        exemptNames = new HashSet<>();
        exemptNames.add(decode(unmask("")));
        exemptNames.add(decode(unmask("")));
        exemptNames.add(decode(unmask("")));
        exemptNames.add(decode(unmask("")));
        defaultFlags = 3;
        warnFlag = 0;
        breakFlag = 1;
    }

    protected ErrorBudgetService() {
        super();
        boolean flag = AgentFlags.flagS;
        // Settings are initialized before this is registered with ErrorFlags; this constructor
        // leaves batchResolver null and does not set initialized.
        this.settings.initialize();
        ErrorFlags.register(this);
        if (AgentFlags.stateA) {
            AgentFlags.flagS = !flag;
        }
    }

    public ErrorBudgetService(IConfigManager manager, ErrorEventProcessor processor, Scheduler scheduler) {
        super(manager.getIConfigChannel(), processor, scheduler);
        boolean flag = AgentFlags.flagS;
        this.settings.initialize();
        // Settings are configured before the resolver is built and before ErrorFlags.register is
        // handed this instance.
        this.settings.configure(manager);
        this.batchResolver = new ErrorBatchResolver(manager.getIConfigChannel());
        ErrorFlags.register(this);
        initialized = true;
        if (flag) {
            AgentFlags.stateA = !AgentFlags.stateA;
        }
    }

    public static boolean getInitialized() {
        return initialized;
    }

    protected static void setInitialized(boolean initialized) {
        ErrorBudgetService.initialized = initialized;
    }

    /**
     * Takes one unit of budget; true means that unit used it up and all error state is already
     * cleared, while false drops only this id's records through release.
     */
    public boolean tryAcquire(int id) {
        boolean exhausted = this.consumeBudget(1);
        if (!exhausted) {
            this.release(id);
        }

        return exhausted;
    }

    /**
     * Like tryAcquire for count units, releasing the ids in the bag while the budget holds.
     */
    public boolean tryAcquireAll(int count, ConcurrentBag<Integer> ids) {
        boolean flag = AgentFlags.flagS;
        boolean exhausted = this.consumeBudget(count);
        if (!exhausted) {
            BagIterator iterator = ids.iterator();

            while(true) {
                if (!iterator.hasNext()) {
                    break;
                }

                this.release(((Integer)iterator.next()).intValue());
                if (flag) {
                    break;
                }
            }
        }

        return exhausted;
    }

    private boolean consumeBudget(int count) {
        // A zero or negative count never touches the budget.
        if (count <= 0) {
            return false;
        }
        // With budget 3 and count 2, remaining is 1 and nothing happens; a second call gives -1
        // with -1 + 2 = 1 above zero, so it resets and returns true; a third gives -3 and -1, so
        // false.
        int remaining = this.budget.addAndGet(count * -1);
        // exhausted by the call that takes the budget from above zero to zero or below
        if (remaining <= 0 && remaining + count > 0) {
            this.reset();
            return true;
        } else {
            return false;
        }
    }

    public AtomicInteger getBudget() {
        // The counter itself, not a copy, so callers can set the budget.
        return this.budget;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected ErrorBatchResolver getBatchResolver() {
        return this.batchResolver;
    }

    @Override
    protected ConcurrentKeyedMap<String, ComponentKey> getComponentKeys() {
        return this.componentKeys;
    }

    @Override
    protected ConcurrentKeyedMap<String, ErrorEntry> getEntries() {
        return this.entries;
    }

    @Override
    protected AtomicInteger getEntryCount() {
        return this.entryCount;
    }

    @Override
    protected String getDiagnosticName() {
        return STRINGS[0];
    }

    @Override
    protected List<ApplicationDiagnosticData> getDiagnosticData() {
        boolean flag = AgentFlags.flagS;
        ArrayList diagnostics = new ArrayList();
        Iterator iterator = this.entries.keySet().iterator();

        while(iterator.hasNext()) {
            String key = (String)iterator.next();
            ErrorEntry entry = (ErrorEntry)this.entries.get(key);
            // Only entries not yet reported that hold errors become diagnostics, with the key used
            // for all three leading arguments.
            if (!entry.isReported() && entry.hasErrors()) {
                diagnostics.add(DiagnosticDataFactory.create(key, key, key, ApplicationDiagnosticDataType.ERROR));
            }

            if (flag) {
                break;
            }
        }

        return diagnostics;
    }

    short checkLimits(ErrorKey errorKey, int id, Level level) {
        // Limits are read from settings at each call rather than held here.
        return this.applyThresholds(errorKey, id, this.settings.getWarnLimit(), this.settings.getBreakLimit(), level);
    }

    public void release(int id) {
        boolean flag = AgentFlags.flagS;
        BatchEntry batchEntry = new BatchEntry(id);
        // The bag leaves the index before its keys are walked; an id with no bag has nothing to
        // release.
        ConcurrentBag keys = (ConcurrentBag)this.keysByBatch.remove(batchEntry);
        if (keys == null) {
            return;
        }

        BagIterator iterator = keys.iterator();

        while(iterator.hasNext()) {
            String key = (String)iterator.next();
            ErrorEntry entry = (ErrorEntry)this.entries.get(key);
            if (entry == null) {
                continue;
            }

            // Only this id's counter goes; the entry is dropped once no counters remain, so a key
            // recorded under ids 1 and 2 survives releasing 1.
            entry.getCounters().remove(batchEntry);
            if (entry.getCounters().isEmpty()) {
                this.entries.remove(key);
            }

            if (flag) {
                break;
            }
        }

    }

    public void releaseAll(List<BatchEntry> batchEntries) {
        boolean flag = AgentFlags.flagS;
        Iterator iterator = batchEntries.iterator();

        while(iterator.hasNext()) {
            BatchEntry batchEntry = (BatchEntry)iterator.next();
            this.release(batchEntry.getId());
            if (flag) {
                break;
            }
        }

    }

    protected short applyThresholds(ErrorKey errorKey, int id, int warnLimit, int breakLimit, Level level) {
        // Get-or-create: when two threads race, putIfAbsent keeps the first entry, the loser
        // adopts it, and entryCount rises only for the winner.
        ErrorEntry entry = (ErrorEntry)this.entries.get(errorKey.getKey());
        if (entry == null) {
            ErrorEntry created = new ErrorEntry();
            entry = (ErrorEntry)this.entries.putIfAbsent(errorKey.getKey(), created);
            if (entry == null) {
                entry = created;
                this.entryCount.incrementAndGet();
            }
        }

        this.indexKey(errorKey, id);
        // Both limits are compared against the count record returns; a limit of -1 turns its check
        // off.
        int count = entry.record(id, warnLimit, breakLimit, this);
        boolean withinLimits = true;
        short flags = defaultFlags;
        if (warnLimit != -1 && count > warnLimit) {
            flags = addWarnFlag(flags);
            withinLimits = false;
        }

        // The break flag also needs an id that isLimitSet accepts, so ids 0 and Integer.MAX_VALUE
        // can earn at most the warn flag.
        if (breakLimit != -1 && isLimitSet(id) && count > breakLimit && !exemptNames.contains(errorKey.getName())) {
            flags = addBreakFlag(flags);
            withinLimits = false;
        }

        // Stays true whenever no flag was added, even when a check was skipped; then key, id and
        // headroom are logged. With warnLimit 5 and count 3, warnRemaining is 2 and logged; a
        // limit of -1 gives negative headroom for any count of zero or more, so nothing is logged.
        if (withinLimits) {
            int warnRemaining = warnLimit - count;
            int breakRemaining = breakLimit - count;
            StringBuilder builder = new StringBuilder();
            builder.append(STRINGS[4]);
            builder.append(errorKey.getKey()).append("").append(id).append("");
            logger.warn(builder.toString());
            if (warnRemaining >= 0) {
                logger.warn(warnRemaining + STRINGS[2]);
            }

            if (breakRemaining >= 0 && isLimitSet(id)) {
                logger.warn(breakRemaining + STRINGS[3]);
            }
        }

        return flags;
    }

    /** The engine calls the interceptor bound under the id on the current thread: its errors count under the id. */
    public static void enterInterceptor(int id) {
        ErrorContext.enter(id);
    }

    /**
     * The interceptor bound under the id ended its call in the method, with the failure it threw or null. The failure
     * is handed to the error handler; an interceptor whose errors passed the break limit, or whose share of failed
     * calls passed its threshold, is reported and broken off the method. Never throws.
     */
    public static void leaveInterceptor(String className, String methodName, int id, Throwable failure) {
        try {
            ErrorBudgetService service = ErrorFlags.getService();
            if (service != null) {
                service.endCall(className, methodName, id, failure);
            }
        } catch (Throwable t) {
            logger.warn(className + '.' + methodName, t);
        } finally {
            // Runs even if endCall throws, keeping exit paired with the thread's enterInterceptor
            // call.
            ErrorContext.exit();
        }
    }

    void endCall(String className, String methodName, int id, Throwable failure) {
        // The total is counted first, for failed and successful calls alike.
        this.callCounters.incrementTotal(id);
        if (failure != null) {
            this.callCounters.incrementErrors(id);
            this.errorHandler.safeHandleError(className + '.' + methodName, failure, Level.ERROR);
        }
        // The handler's flag is read before it is reset, and the reset on each call gives the next
        // endCall a fresh flag.
        boolean broken = AgentErrorHandler.safeIsErrorFlagRaised();
        AgentErrorHandler.safeResetRuleSuppressionThresholdFlag();
        // A failure can also break the id on its own when rule suppression is enabled and the call
        // counters find the id eligible.
        broken |= failure != null && this.settings.isRuleSuppressionEnabled() && this.callCounters.isBreakEligible(id);
        // The id is flagged before the report, so later calls for a flagged id skip reporting.
        if (broken && !this.callCounters.isFlagged(id)) {
            this.callCounters.flag(id);
            reportBreak(className, methodName, id);
        }
    }

    protected void reportBreak(String className, String methodName, int id) {
        this.breakDiagnostics.reportBreak(className, methodName, id);
        // Diagnostics are recorded before the notifier is told.
        getBreakNotifier().notifyBreak(className, methodName, id);
    }

    /**
     * Created lazily under the instance lock so concurrent callers share one notifier.
     */
    private synchronized BreakNotifier getBreakNotifier() {
        if (this.breakNotifier == null) {
            this.breakNotifier = new BreakNotifier();
        }
        return this.breakNotifier;
    }

    @Override
    public void onTransactionMonitorHotDisable() {
        this.callCounters.onTransactionMonitorHotDisable();
        this.breakDiagnostics.onTransactionMonitorHotDisable();
        getBreakNotifier().onTransactionMonitorHotDisable();
    }

    // Once the transaction monitor is back, the classes its interceptors were broken off in are instrumented again.
    @Override
    public void onTransactionMonitorHotEnable() {
        getBreakNotifier().dispatchRegistrations();
    }

    /**
     * 0 and Integer.MAX_VALUE mark an id without a break limit; isLimitSet(7) is true,
     * isLimitSet(0) false.
     */
    public static boolean isLimitSet(int id) {
        return id != 0 && id != Integer.MAX_VALUE;
    }

    private void indexKey(ErrorKey errorKey, int id) {
        BatchEntry batchEntry = new BatchEntry(id);
        ConcurrentBag keys = (ConcurrentBag)this.keysByBatch.get(batchEntry);
        if (keys == null) {
            ConcurrentBag created = new ConcurrentBag();
            keys = (ConcurrentBag)this.keysByBatch.putIfAbsent(batchEntry, created);
            if (keys == null) {
                keys = created;
            }
        }

        // The key is added on every recorded error, not only the first for this id.
        keys.add(errorKey.getKey());
    }

    public static boolean hasWarnFlag(short flags) {
        return FlagBits.isSet(flags, warnFlag);
    }

    public static short addWarnFlag(short flags) {
        return FlagBits.set(flags, warnFlag);
    }

    public static boolean hasBreakFlag(short flags) {
        return FlagBits.isSet(flags, breakFlag);
    }

    public static short addBreakFlag(short flags) {
        return FlagBits.set(flags, breakFlag);
    }

    public boolean isWarnEnabled() {
        return this.settings.isWarnEnabled();
    }

    public boolean isBreakEnabled() {
        return this.settings.isBreakEnabled();
    }

    protected void reset() {
        // Called from consumeBudget when the budget runs out; unlike clearAll it logs, keeps
        // batchResolver and calls ErrorFlags.reset rather than clear.
        logger.info(STRINGS[1]);
        // These fields are null only before this class's field initializers have run.
        if (this.componentKeys != null) {
            this.componentKeys.clear();
        }
        if (this.entries != null) {
            this.entries.clear();
        }
        if (this.keysByBatch != null) {
            this.keysByBatch.clear();
        }
        if (this.entryCount != null) {
            this.entryCount.set(0);
        }
        ErrorFlags.reset();
    }

    public void clearAll() {
        ErrorFlags.clear();
        if (this.componentKeys != null) {
            this.componentKeys.clear();
        }
        if (this.entries != null) {
            this.entries.clear();
        }
        if (this.keysByBatch != null) {
            this.keysByBatch.clear();
        }
        if (this.entryCount != null) {
            this.entryCount.set(0);
        }
        // Null after the protected constructor.
        if (this.batchResolver != null) {
            this.batchResolver.clear();
        }
    }

    public void refresh() {
        ErrorFlags.refresh();
    }

    /**
     * Sums the id's counters across its keys: an id under key A with count 2 and key B with count
     * 3 gives 5; an id with no bag gives 0.
     */
    public int countErrors(int id) {
        boolean flag = AgentFlags.flagS;
        BatchEntry batchEntry = new BatchEntry(id);
        ConcurrentBag keys = (ConcurrentBag)this.keysByBatch.get(batchEntry);
        if (keys == null) {
            return 0;
        }

        int total = 0;
        BagIterator iterator = keys.iterator();
        while (iterator.hasNext()) {
            String key = (String)iterator.next();
            ErrorEntry entry = (ErrorEntry)this.entries.get(key);
            if (entry == null && !flag) {
                continue;
            }
            ErrorCounter counter = (ErrorCounter)entry.getCounters().get(batchEntry);
            if (counter == null && !flag) {
                continue;
            }
            total += counter.getStats().getCount();
            if (flag) {
                break;
            }
        }
        return total;
    }

    // Masks a single-character value before decoding.
    private static char[] unmask(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x1f;
        }
        return chars;
    }

    // Decodes a masked string constant with a repeating five-value key.
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 8;
                    break;
                case 3:
                    key = 90;
                    break;
                default:
                    key = 31;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interned, so equal decoded constants share one String instance.
        return new String(chars).intern();
    }
}
