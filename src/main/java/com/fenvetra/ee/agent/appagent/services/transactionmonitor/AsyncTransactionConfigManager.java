/*
 * Keeps the async transaction configurations and the per-entry-point exit statistics used by the
 * transaction monitor. initialize must run before findConfig, getConfigs or applyConfigs, since
 * those use the registry it creates; it also loads any configs that TransactionMonitorService4
 * already holds. getConfigs maps a business transaction id to its config objects, looking the
 * transaction up in the service registry with a local cache as fallback. getOrCreateTransaction
 * starts a periodic task, run, on first use; run evicts idle statistics and reschedules itself
 * when the configured period changes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.rest.controller.request.AsyncTransactionConfigs;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.AgentRunnable;
import com.fenvetra.ee.util.javaspecific.ClockSource;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class AsyncTransactionConfigManager implements AgentRunnable
{
    private static final Logger logger = Logger.getLogger(decode(prepare("")));
    /**
     * Created in initialize rather than the constructor, so it is null until then.
     */
    private  AsyncTransactionConfigRegistry configStore;
    /**
     * Set in initialize and cleared by shutdown, so a second shutdown skips the registry call.
     */
    private volatile InstrumentationContext bciEngine;
    /**
     * Holds transactions found by the registry scan in findTransaction, keyed by id, up to 2500
     * entries, with a warning policy when the bound is exceeded.
     */
    private  BoundedCache<Long ,BusinessTransaction2> transactionsById;
    /**
     * Holds one ExitStats per entry point name, up to 500 entries; run evicts idle entries.
     */
    private final BoundedCache<String ,ExitStats> transactionsByKey;
    /**
     * Guards the double-checked locking in ensureScheduled; it is volatile so the unlocked first
     * read sees a write made under the lock.
     */
    private volatile boolean scheduled = false;
    private volatile Scheduler configProvider;
    /**
     * Holds the period the task was last scheduled with, so run can tell when the long clock has
     * changed.
     */
    private final ClockSource clockSource;
    /**
     * Kept so run can cancel the current task before it schedules a new one.
     */
    private volatile  ScheduledTask scheduledTask;
    private  IConfigurationChannel configurationChannel;
    /**
     * Built once at class load; entry 4 and entries 3 or 2 go to the cache constructors, and
     * entries 5, 1 and 0 are debug text, with 1 and 0 used as String.format patterns.
     */
    private static final String[] STRINGS = {
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))};

    /**
     * Builds both caches but not the config registry; each new ExitStats receives the channel
     * passed here, and setConfigurationChannel can replace it for statistics created later.
     */
    public AsyncTransactionConfigManager(IConfigurationChannel cConfigurationChannel)
    {
        this.transactionsById = new BoundedCache<Long,BusinessTransaction2>(2500, BoundsPolicy.WARN_IF_BOUND_EXCEEDED,
                STRINGS[4],
                STRINGS[3]);
        this.transactionsByKey = new BoundedCache<String,ExitStats>(500, BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED, STRINGS[4],
                    STRINGS[2]);
        this.clockSource = new ClockSource();
        this.configurationChannel = cConfigurationChannel;
    }

    /**
     * setup everything we need in order to be ready to receive transactions.
     */
    public void initialize(ConfigData configData, IConfigManager iConfigProvider, InstrumentationContext engine)
    {
        // Each call creates a fresh registry, so calling initialize again drops any configs
        // applied before.
        this.configStore = new AsyncTransactionConfigRegistry();
        this.bciEngine = engine;
        // If the service holds no configs yet, the registry stays empty until applyConfigs is
        // called.
        AsyncTransactionConfigs configs =  TransactionMonitorService4.getInstance().getAsyncTransactionConfigs();
        if(configs != null){
            applyConfigs(configs);
        }


    }

    public void shutdown() {

        if(bciEngine != null ){
            // Hands the registry null configs while the engine reference is still set; nulling the
            // reference afterwards makes a repeated shutdown do nothing.
            configStore.refreshConfigs(null,bciEngine);
            bciEngine = null;
        }
    }



    public AsyncTransactionConfig findConfig(long configId)
    {
        return configStore.getConfig(configId);
    }

    /**
     * Returns null rather than an empty set when the transaction is unknown or has no async config
     * ids. Ids with no registered config are skipped, so the set can also come back empty; for
     * example, ids {3, 7} where only 7 is registered give a one-element set.
     */
    public Set<AsyncTransactionConfig> getConfigs(long transactionId)
    {
        Set<AsyncTransactionConfig> configs = null;
        BusinessTransaction2 bt = findTransaction(transactionId);
        if (bt != null)
        {
            long[] configIds = bt.getAsyncConfigIds();
            if(configIds != null && configIds.length > 0){
                configs = new HashSet<AsyncTransactionConfig>(configIds.length);
                for (long configId : configIds)
                {
                    AsyncTransactionConfig config = findConfig(configId);
                    if(config != null ){
                        configs.add(config);
                    }

                }
            }

        }
        return configs;
    }

    /**
     * Tries three sources in order: the service registry by id, then the local cache, then a scan
     * of all registered transactions. Returns null when the registry itself is null.
     */
    private BusinessTransaction2 findTransaction(long transactionId)
    {
        BusinessTransaction2 bizTransaction = null;
        BusinessTransactionRegistry transactionRegistry =  TransactionMonitorService4.getInstance().getBusinessTransactionRegistry();
        if(transactionRegistry != null){
            bizTransaction = transactionRegistry.getTransaction(transactionId);
            if(bizTransaction == null ){//try to access from cache
                bizTransaction = transactionsById.get(transactionId);
                if(bizTransaction == null){
                    // A hit from this linear scan is cached, so the next lookup for the same id
                    // stops at the cache.
                    for (BusinessTransaction2 similarTransaction : transactionRegistry.getTransactions()){
                        if(similarTransaction.getId() == transactionId){
                            // putIfAbsent settles races: if another thread cached an instance
                            // first, that instance is returned, so callers share one object.
                            BusinessTransaction2 tranFromCache =  transactionsById.putIfAbsent(transactionId,similarTransaction);
                            if (tranFromCache == null ){
                                bizTransaction = similarTransaction;
                            } else {
                                bizTransaction = tranFromCache;
                            }
                            break;
                        }
                    }
                }
            }

        }
        return bizTransaction;
    }

    /**
     * Treats both a null and an empty result from getConfigs as having no config. A null context
     * gives false, but a non-null context must have a business transaction.
     */
    public boolean hasConfig(TransactionContext2 transactionContext){
        boolean hasConfig = false;
        if(transactionContext != null ){//get config
            final Set<AsyncTransactionConfig> configs = getConfigs(transactionContext.getBusinessTransaction().getId());
            hasConfig = (configs != null &&configs.size() > 0);
        }
        return hasConfig;
    }


    public void applyConfigs(AsyncTransactionConfigs configs)
    {
        // configs must not be null; the registry also receives the current engine, which is null
        // before initialize and after shutdown.
        Collection<AsyncTransactionConfig> asyncTransactionConfigs = configs.getAsyncTransactionConfigs();
        configStore.refreshConfigs(asyncTransactionConfigs, bciEngine);
    }

    /**
     * Only the thread whose putIfAbsent stores the new object goes on to ensure the cleanup task
     * is scheduled. A thread that loses the race drops its own object and returns the winner's.
     */
    public ExitStats getOrCreateTransaction(TransactionContext2 context){

        String key = context.getEntryPointName();
        ExitStats stats = transactionsByKey.get(key);
        if(stats == null ){
            stats =  new ExitStats(context.getEntryPointName(),context.getEntryPointType(),configurationChannel);
            ExitStats eventStats = transactionsByKey.putIfAbsent(key,stats);
            if(eventStats != null){
                stats = eventStats ;
                return stats;
            }

            ensureScheduled();

            if(logger.isDebugEnabled()){
                logger.debug(STRINGS[5] + stats.getName());
            }
        }
        return stats;
    }

    private void ensureScheduled()
    {
        if(!scheduled)
        {
            // The unlocked read skips the lock once the task is scheduled; the locked read stops
            // two threads from both scheduling.
            synchronized (this)
            {
                if(!scheduled)
                {
                    getConfigProvider();
                    // The long clock value is stored before scheduling so run can later detect a
                    // change; the same value is used as both initial delay and period, in seconds.
                    clockSource.setPeriod(TransactionMonitorService4.getLongClockMillis());
                    scheduledTask = configProvider.schedule(this, clockSource.getPeriod(), clockSource.getPeriod(),  AgentTimeUnit.SECONDS);
                    scheduled = true;

                }
            }


        }
    }

    private Scheduler getConfigProvider()
    {
        // This check is not synchronized, but its caller, ensureScheduled, runs it under the lock.
        if (configProvider == null)
        {
            this.configProvider = AgentConfiguration.getScheduler();
        }
        return configProvider;
    }

    public void run()
    {

        // For example, a short clock of 60 gives a limit of 60000, which is compared with each
        // entry's idle time.
        long lifeTime = (TransactionMonitorService4.getShortClockMillis() * 1000L);
        for(String key : transactionsByKey.keys()){
            ExitStats value = transactionsByKey.get(key);
            long idleTime = (value.getIdleTime());
            // An entry stays while canBeRemoved is false, however long it has been idle.
            if(idleTime >= lifeTime && value.canBeRemoved()){
                if(logger.isDebugEnabled()){
                    logger.debug(String.format(STRINGS[1] ,

                            value,idleTime));
                }
                transactionsByKey.remove(key);
            }
        }
        if(logger.isDebugEnabled()){
            logger.debug(String.format(STRINGS[0] ,
                    transactionsByKey.size()));
        }
        // cancel(false) lets the current run finish; holding the lock stops other ensureScheduled
        // callers from scheduling a second task while scheduled is false.
        if(clockSource.getPeriod() != TransactionMonitorService4.getLongClockMillis()){
            synchronized (this){
                scheduledTask.cancel(false);
                scheduled = false;
                ensureScheduled();
            }
        }
    }

    public void setConfigurationChannel(IConfigurationChannel cConfigurationChannel) {
        configurationChannel = cConfigurationChannel;
    }

    // First step of decoding the class's encoded string constants.
    private static char[] prepare(String encoded)
    {
        char[] chars = encoded.toCharArray();
        // Only a one-character input gets this extra XOR, on top of the index-0 key that decode
        // applies next.
        if (chars.length == 1)
        {
            chars[0] ^= 0x44;
        }
        return chars;
    }

    // Second step: XOR with a repeating five-value key.
    private static String decode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            // The key depends on the index modulo 5; for example, index 7 gives 7 % 5 = 2 and key
            // 25. Applying the same key twice restores a char.
            switch (i % 5)
            {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 68;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so equal constants share one instance.
        return new String(chars).intern();
    }
}
