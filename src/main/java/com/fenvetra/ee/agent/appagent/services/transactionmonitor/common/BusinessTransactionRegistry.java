/*
 * Tracks business transactions from the moment an entry point is seen until the controller gives
 * it an id. Callers first place provisional transactions in the pending, candidate or caller-chain
 * caches. reset runs discoverTransactions, which sends the id-less ones and flagged components to
 * BusinessTransactionConfigFetcher, then moves every transaction that came back with an id into
 * the key, id and group maps. Ids preloaded through loadTransactions let createFromEntryPoint
 * register a transaction directly. Per-id BTConfiguration values stored by updateConfig,
 * setDetectorIds and setExcludedIds are copied onto a transaction when it is created or gets its
 * id. The monitor task scheduled at construction moves between a fast and a slow interval
 * depending on what discovery returns.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentBootstrap;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallConfig3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricsSettings;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.agent.util.BoundedCollections;
import com.fenvetra.ee.agent.util.ComponentKey;
import com.fenvetra.ee.agent.util.Log4jDebugAdapter;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugTransactionEvent;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BTRequestThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchCriteria;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;
import com.fenvetra.ee.rest.controller.request.BTConfiguration;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.collections.bounded.BUSINESS_TRANSACTION_LIMIT_EXCEEDED;
import com.fenvetra.ee.util.collections.bounded.BoundedMap;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.javaspecific.InitStatus;
import com.fenvetra.ee.util.javaspecific.SimpleIterator;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.AtomicCounter;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Keeps the business transactions seen by this agent and reconciles them with the
 * fetched transaction configuration.
 *
 * @see BusinessTransaction2
 */
public class BusinessTransactionRegistry extends AbstractTransactionMonitor2 implements Observer
{
    /**
     * Fast polling interval in seconds for the monitor task; setThreshold replaces the value held
     * in pollIntervalSeconds.
     */
    public static final int POLL_INTERVAL_DEFAULT = 10;

    /**
     * Slow polling interval in seconds, used once discoverTransactions enters slow mode; setLimit
     * replaces the value held in slowIntervalSeconds.
     */
    public static final int SLOW_INTERVAL_DEFAULT = 300;

    private static final int DEFAULT_LIMIT = 10;
    /**
     * Shared by every log call here and handed, together with LOG_ADAPTER, to the configuration
     * fetcher and each TransactionMonitorTask.
     */
    private static final Logger LOG = Logger.getLogger(s(t("")));

    /**
     * Wraps LOG in the AgentLogger type that BusinessTransactionConfigFetcher takes.
     */
    private static final AgentLogger LOG_ADAPTER = new Log4jDebugAdapter(LOG);



    /**
     * Transactions that are waiting for an id.
     */
    private final ConcurrentKeyedMap<EntryPointRecord, BusinessTransaction2> pendingTransactions;


    /**
     * Discovered transactions that are not yet moved to the pending map.
     */
    private final ConcurrentKeyedMap<EntryPointRecord, BusinessTransaction2> candidateTransactions;

    /**
     * Registered transactions by entry point key.
     */
    private final ConcurrentKeyedMap<EntryPointRecord, BusinessTransaction2> transactionsByKey;

    /**
     * Registered transactions by controller id. createFromEntryPoint and reconcileTransactions
     * keep this map in step with transactionsByKey, and getMaxCount reports its size.
     */
    private final ConcurrentKeyedMap<Long, BusinessTransaction2> transactionsById;
    /**
     * Keys that isExcluded reports as excluded. setExcludedTransactions replaces the whole set
     * from each discovery result. The set is also cleared when a result carries no excluded
     * transactions or when an entry point changes type.
     */
    private final ConcurrentKeyedMap<EntryPointRecord, String> excludedKeys;
    /**
     * Keys the discovery result marked as ignored. Entries accumulate across cycles and only start
     * clears them; getEntryPoints exposes the keys.
     */
    private final ConcurrentKeyedMap<EntryPointRecord, String> ignoredKeys;

    /**
     * Caller-chain keyed transactions waiting for an id, filled by createFromChain and
     * createFromChainNamed. The cache is capped at 500 with a policy that throws when full, and
     * those two methods turn the throw into a temporary transaction.
     */
    private final ConcurrentKeyedMap<EntryPointRecord, BusinessTransaction2> listTransactions;
    /**
     * Transactions mapped by transaction id and caller chain.
     */
    private final ConcurrentKeyedMap<TransactionGroupKey, BusinessTransaction2>
            transactionsByEntryPoints;

    /**
     * Controller ids known in advance for each entry point. The field is volatile because
     * loadTransactions swaps in a freshly built cache instead of editing this one, so readers see
     * either the old set or the complete new one.
     */
    private volatile ConcurrentKeyedMap<EntryPointRecord, ComponentKey> idsByKey;

    /**
     * The map that associates the business transaction with {@link BTConfiguration}
     */
    private final ConcurrentKeyedMap<Long, BTConfiguration> configurations;

    /**
     * Supplies this agent's component id for new keys and the readiness check that gates
     * discovery.
     */
    private final IConfigurationChannel configurationChannel;


    /**
     * Supplies the transaction cap, the overflow factory for temporary transactions and the
     * capacity notifications this registry observes.
     */
    private final AgentContext monitorHook;


    /**
     * Handle to the running monitor task. Each switch between the fast and slow interval cancels
     * it and stores the replacement here.
     */
    private ScheduledTask scheduledTask;

    /**
     * Receives the names of pending transactions that got an id in a discovery cycle.
     */
    private final TransactionReporter reporter;

    /**
     * Cleared on start. discoverTransactions consults it for unresolved exit calls and pending
     * ids, which justify a fetch even when no transactions are waiting.
     */
    private ExitCallRegistry exitCallRegistry;

    /**
     * Built on exitCallRegistry and shared with the fetcher; each discovery result reaches it
     * through apply.
     */
    private ExitCallConfig3 exitCallCollector;

    /**
     * When false, discoverTransactions returns before collecting anything; setEnabled sets it.
     */
    private boolean enabled = true;

    /**
     * Counts discovery cycles that returned no discovered transactions. It is reset to zero only
     * when discovered transactions reappear while in slow mode.
     */
    private int emptyCycles = 0;


    /**
     * Flat collection of registered transactions returned by getTransactions, capped at 2500.
     * Registration paths add to it and updateEntryPointType removes from it.
     */
    private final Collection<BusinessTransaction2> transactionList;

    /**
     * Current fast interval, read whenever the task is rescheduled. A change made while in slow
     * mode therefore takes effect once slow mode ends.
     */
    private volatile int pollIntervalSeconds = POLL_INTERVAL_DEFAULT;

    /**
     * Current slow interval, read when discoverTransactions enters slow mode or when setLimit
     * reschedules.
     */
    private volatile int slowIntervalSeconds = SLOW_INTERVAL_DEFAULT;

    /**
     * True while the task runs at slowIntervalSeconds. It decides whether setThreshold or setLimit
     * reschedules at once.
     */
    private volatile boolean slowMode;



    /**
     * Performs the controller round trip for pending transactions and inactive components, and
     * returns a DiscoveryResult.
     */
    private final BusinessTransactionConfigFetcher discoveryCollector;


    /**
     * Transactions looked up purely by id. getTransaction creates them lazily and listTransactions
     * lists them; findById does not see them.
     */
    private final ConcurrentKeyedMap<Long, BusinessTransaction2> transactionsByComponent;
    /**
     * Per-component flag. False means the component still has to be sent in the next discovery,
     * true means it was sent. removeTransaction adds false entries and discoverTransactions sets
     * them to true after a successful fetch.
     */
    private final ConcurrentKeyedMap<Long, InitStatus> componentFlags;
    /**
     * Log fragments and cache names, looked up by index throughout the class. Index 38 is the
     * first name argument of every cache built in the constructor and in createIdCache.
     */
    private static final String[] strings = new String[]{
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
            s(t("")),
    };

    /**
     * Wires in the collaborators, schedules the monitor task at the fast interval and builds the
     * bounded caches. The four main transaction maps take their bound from getMaxTransactions; the
     * other caches use fixed bounds. The last step registers this instance as a capacity observer,
     * so later cap changes reach update.
     */
    @SuppressWarnings("unchecked")
    public BusinessTransactionRegistry(IConfigurationChannel configurationChannel,
                                       TransactionReporter reporter, Scheduler controller,
                                       ExitCallRegistry exitCallRegistry, AgentContext monitorHook)
    {
        int _lc = AgentFlags.flagMc;
        this.configurationChannel = configurationChannel;
        this.reporter = reporter;

        // The first run comes one interval after construction, then every pollIntervalSeconds.
        // This matches slowMode starting out false.
        this.scheduledTask =
                controller.schedule(new TransactionMonitorTask(this, LOG), pollIntervalSeconds,
                        pollIntervalSeconds, AgentTimeUnit.SECONDS);

        // The exit-call configuration is created once and given to the fetcher, so the fetcher and
        // discoverTransactions work on the same instance.
        this.exitCallCollector = new ExitCallConfig3(exitCallRegistry);
        this.discoveryCollector = new BusinessTransactionConfigFetcher(exitCallCollector, configurationChannel,
                LOG, LOG_ADAPTER);


        this.exitCallRegistry = exitCallRegistry;




        // Without a supplied context, the service singleton fills this field. registerObserver and
        // getMaxTransactions read the field, so it must be assigned before the caches and the
        // observer registration below.
        this.monitorHook = (monitorHook != null) ? monitorHook : TransactionMonitorService4.getInstance();


        // These four maps are sized from the cap read at construction time. update later resizes
        // the pending, by-key and by-id maps, but not the candidate map.
        this.pendingTransactions = new BoundedCache(getMaxTransactions(), strings[38], strings[32], monitorHook);
        this.candidateTransactions = new BoundedCache(getMaxTransactions(), strings[38], strings[34], monitorHook);
        this.transactionsByKey = new BoundedCache(getMaxTransactions(), strings[38], strings[28], monitorHook);
        this.transactionsById = new BoundedCache(getMaxTransactions(), strings[38], strings[35], monitorHook);


        // The exclude and ignore sets have fixed bounds that capacity notifications never change.
        this.excludedKeys = new BoundedCache(2000, strings[38], strings[33], monitorHook);
        this.ignoredKeys = new BoundedCache(1000, strings[38], strings[40], monitorHook);
        // Only this cache is built with an explicit exception policy. createFromChain and
        // createFromChainNamed rely on it to detect a full cache.
        this.listTransactions = new BoundedCache(500, BoundsPolicy.EXCEPTION_IF_BOUND_EXCEEDED, strings[38], strings[31], monitorHook);

        this.transactionsByEntryPoints = new BoundedCache(2000, strings[38], strings[29],
                monitorHook);


        // Built through createIdCache, so loadTransactions can produce an identical replacement.
        this.idsByKey = createIdCache(monitorHook);

        this.configurations = new BoundedCache(500, strings[38], strings[36], monitorHook);

        this.transactionList =
                BoundedCollections.create(2500, strings[38], strings[37], monitorHook);

        this.transactionsByComponent = new BoundedCache(500, strings[38], strings[30], monitorHook);
        this.componentFlags = new BoundedCache(500, strings[38], strings[39], monitorHook);
        // Registration comes after every cache is created, so a capacity notification never meets
        // an unbuilt map here.
        registerObserver();
        if (AgentFlags.stateA)
        {
            _lc++;
            AgentFlags.flagMc = _lc;
        }
    }

    /**
     * Creates an empty id cache with a fixed bound of 500. The constructor uses it, and so does
     * loadTransactions, which fills the new cache before publishing it.
     */
    @SuppressWarnings("unchecked")
    private BoundedCache<EntryPointRecord, ComponentKey> createIdCache(
            AgentContext ctx)
    {
        return new BoundedCache(500, strings[38], strings[51], ctx);
    }

    /**
     * Convenience constructor that passes a null context, so the service singleton becomes
     * monitorHook.
     */
    public BusinessTransactionRegistry(IConfigurationChannel configService,
                                       TransactionReporter reporter, Scheduler controller,
                                       ExitCallRegistry exitCallRegistry)
    {
        this(configService, reporter, controller, exitCallRegistry, null);

    }


    /**
     * Subscribes this instance to capacity changes, which arrive in update. The method is
     * protected, so subclasses may override it.
     */
    protected void registerObserver()
    {
        monitorHook.addCapacityObserver(this);

    }


    /**
     * Sets the fast polling interval. In fast mode it cancels the running task with false and
     * schedules a new one using the value as both delay and period; in slow mode only the field
     * changes. Example: calling with 5 in fast mode restarts polling every 5 seconds, while in
     * slow mode the 5 is used when discovery next leaves slow mode. discoverTransactions also
     * calls it to return to fast polling.
     */
    @Override
    public void setThreshold(int i)
    {
        this.pollIntervalSeconds = i;
        if (!slowMode && this.scheduledTask != null)
        {
            scheduledTask.cancel(false);
            this.scheduledTask = AgentConfiguration.getScheduler().schedule(
                    new TransactionMonitorTask(this, LOG), i, i, AgentTimeUnit.SECONDS);
            final String msg = strings[43] + i + strings[42];
            LOG.info(msg);
        }
    }

    /**
     * Slow-interval counterpart of setThreshold. It reschedules at once only while slowMode is
     * true; otherwise the value is used the next time discovery enters slow mode.
     */
    @Override
    public void setLimit(int i)
    {
        this.slowIntervalSeconds = i;
        if (slowMode && this.scheduledTask != null)
        {
            scheduledTask.cancel(false);
            this.scheduledTask = AgentConfiguration.getScheduler().schedule(
                    new TransactionMonitorTask(this, LOG), i, i, AgentTimeUnit.SECONDS);
            final String msg = strings[52] + i + strings[42];
            LOG.info(msg);
        }
    }


    /**
     * Cancels the current task, passing the flag to cancel, then purges cancelled tasks from the
     * shared scheduler. Nothing here schedules a replacement.
     */
    public void setCollectionPaused(boolean paused)
    {
        scheduledTask.cancel(paused);
        AgentConfiguration.getScheduler().purge();
    }

    /**
     * Empties every cache and resets the exit-call registry. Transactions, known ids, stored
     * configurations, exclude and ignore state and component flags from an earlier run are all
     * dropped. The scheduled task and the interval mode stay as they are.
     */
    @Override
    public void start()
    {

        this.transactionsByKey.clear();
        this.transactionsByComponent.clear();
        this.transactionsById.clear();
        this.transactionsByEntryPoints.clear();
        this.pendingTransactions.clear();
        this.candidateTransactions.clear();
        this.listTransactions.clear();
        this.configurations.clear();
        this.exitCallRegistry.reset();
        this.idsByKey.clear();
        this.transactionsByComponent.clear();
        this.transactionList.clear();
        this.excludedKeys.clear();
        this.ignoredKeys.clear();
        this.componentFlags.clear();
    }

    /**
     * Leaves the scheduled task and all caches untouched.
     */
    @Override
    public void stop()
    {

    }

    /**
     * Returns the current id cache itself. loadTransactions may later replace the field, so a
     * reference held by a caller can go stale.
     */
    @Override
    public ConcurrentKeyedMap<EntryPointRecord, ComponentKey> getEntryPointComponents()
    {
        return this.idsByKey;
    }

    /**
     * Returns the internal collection itself, so callers observe later additions and removals.
     */
    @Override
    public Collection<BusinessTransaction2> getTransactions()
    {
        return this.transactionList;
    }


    /**
     * Returns the live group map keyed by id and caller chain.
     */
    @Override
    public ConcurrentKeyedMap<TransactionGroupKey, BusinessTransaction2> getGroupMap()
    {
        return this.transactionsByEntryPoints;
    }

    /**
     * Returns the live by-id map of registered transactions.
     */
    @Override
    public ConcurrentKeyedMap<Long, BusinessTransaction2> getIdMap()
    {
        return this.transactionsById;
    }



    /**
     * Lists the id-only transactions created by getTransaction, taking the values of the
     * by-component map.
     */
    @Override
    public Collection<BusinessTransaction2> listTransactions()
    {

        return CollectionUtils.values(this.transactionsByComponent);
    }


    /**
     * Returns the registered transaction for the entry point under this agent's component id. It
     * creates one only when none is registered and either dev mode is on or the active plus
     * pending count is below the cap. Example: with a cap of 50, 30 active and 20 pending, 50 is
     * not below 50, so the lookup result, which may be null, is returned unchanged. Creation goes
     * through createFromEntryPoint, which still yields null when no id is known for the key.
     */
    @Override
    public BusinessTransaction2 createTransaction(final String i,
                                                              final TransactionEntryPointType fields,
                                                              DiscoveryNamingConfig discoveryConfig)
    {
        final EntryPointRecord entryPoint = new EntryPointRecord(i, fields, configurationChannel.getComponentID());
        BusinessTransaction2 it = this.transactionsByKey.get(entryPoint);

        if (LOG.isDebugEnabled())
        {
            LOG.debug(strings[25] + it + strings[18] + i
                    + " " + fields);
        }
        // getTransactionCount is the pending count, so provisional transactions count against the
        // cap too.
        final int registerdTxMaxLimit = this.getActiveCount() + this.getTransactionCount();
        boolean debugMode = TransactionMonitorService4.getInstance().isDevModeEnabled();


        if (it == null && (debugMode || (registerdTxMaxLimit < this.getMaxTransactions())))
        {
            it = this.createFromEntryPoint(i, fields, discoveryConfig, entryPoint);
        }
        return it;
    }


    /**
     * Resolves an id from the preloaded id cache first, then falls back to a registered
     * transaction's id. Returns null when neither knows the key.
     */
    @Override
    public Long getIdFor(String i,
                                  TransactionEntryPointType fields) {

        EntryPointRecord key = new EntryPointRecord(i, fields, TransactionMonitorService4.getComponentId());
        // A preloaded id wins even if a transaction registered under the same key carries another
        // id.
        ComponentKey compKey = idsByKey.get(key);
        if (compKey != null) {
            return compKey.getId();
        } else {

            BusinessTransaction2 transaction = transactionsByKey.get(key);
            if (null != transaction) {
                return transaction.getId();
            }

        }
        return null;
    }


    /**
     * Registers a transaction for an entry point whose id was preloaded by loadTransactions. With
     * no known id it creates nothing and returns null. The whole step runs under the
     * transactionsByKey lock, which updateEntryPointType also takes, so a removal and a
     * registration of the same key do not interleave.
     */
    @Override
    public BusinessTransaction2 createFromEntryPoint(final String entryPointName,
                                                                       TransactionEntryPointType entryPointType, DiscoveryNamingConfig discoveryNamingConfig, EntryPointRecord key)
    {

        BusinessTransaction2 transaction = null;
        // When the caller passes no key, one is built from the name, the type and this component's
        // id.
        if (key == null)
        {
            key = new EntryPointRecord(entryPointName, entryPointType, configurationChannel.getComponentID());
        }


        synchronized (transactionsByKey)
        {
            ComponentKey id = this.idsByKey.get(key);
            if (id != null)
            {
                final String msg = strings[20] + id + strings[18] + entryPointName
                        + " " + entryPointType;
                LOG.info(msg);

                // The discovery listener is told the entry point is registered whenever an id is
                // known, even if the transaction already exists.
                TransactionMonitorService4.getInstance().getDiscoveryListener().onRegistered(
                        entryPointName, entryPointType, false);
                /*
                 * An id is known for this key; check whether the transaction
                 * was already added to the map.
                 */
                transaction = this.transactionsByKey.get(key);
                if (transaction == null)
                {

                    if(AgentDebugEventSender.hasTransactionEventListeners) {

                        AgentDebugEventSender.getInstance().onEvent(
                                        new AgentDebugTransactionEvent(strings[15],entryPointName, entryPointType, false, id.getId().longValue()));
                    }


                    // The new transaction takes the given naming config as its match criteria. Its
                    // id is set both on the transaction and on its config.
                    MatchCriteria matchCriteria = new MatchCriteria();
                    matchCriteria.setNamingConfig(discoveryNamingConfig);

                    transaction =
                            new BusinessTransaction2(
                                    TransactionMonitorService4.getComponentId(),
                                    entryPointType,
                                    entryPointName,
                                    matchCriteria,
                                    AgentBootstrap.getAgent().createMetrics(
                                            TransactionMonitorService4.getInstance()
                                                    .getConfigChannel().getApplicationID()),
                                    TransactionMonitorService4.getInstance().getTransactionSettings());
                    transaction.setId(id.getId().longValue());
                    transaction.getConfig().setTransactionId(id.getId().longValue());


                    // A configuration stored earlier by updateConfig, setDetectorIds or
                    // setExcludedIds is copied on before the transaction is published in the maps.
                    BTConfiguration btConfiguration = this.configurations.get(id.getId());


                    if(LOG.isDebugEnabled()) {
                        LOG.debug(strings[17] + btConfiguration);
                    }
                    if(btConfiguration != null) {
                        transaction.getConfig().setSla(btConfiguration.getSla());
                        transaction.getConfig().setRequestThresholds(btConfiguration.getRequestThresholds());
                        transaction.getConfig().setStallConfig(btConfiguration.getRequestThresholds().getStallConfig());
                        transaction.setDataGathererIds(btConfiguration.getDataGathererIds());
                        transaction.setAsyncTransactionConfigIds(btConfiguration.getAsyncTransactionConfigIds());

                    }



                    /*
                    *  Make sure we didn't interject one in exactly when we were passing through here
                    * */

                    BusinessTransaction2 byId = this.transactionsById.putIfAbsent(
                            id.getId(), transaction);
                    // putIfAbsent hands back any transaction already stored under the id, and that
                    // one replaces the fresh instance; the key map is treated the same way.
                    // Callers therefore share one object per id and per key.
                    if(byId != null) {
                        transaction = byId;
                    }

                    BusinessTransaction2 byKey = this.transactionsByKey
                            .putIfAbsent(key, transaction);


                    if(byKey != null) {
                        transaction = byKey;
                    }

                    this.transactionList.add(transaction);


                    // Tells the agent the set of registered transactions changed.
                    AgentBootstrap.getAgent().notifyTransactionsChanged();

                }
            }

            if (LOG.isDebugEnabled())
            {
                LOG.debug(strings[19] + transaction + strings[18]
                        + entryPointName + " " + entryPointType);
            }



        }


        return transaction;
    }

    /**
     * Looks up a transaction by id together with its caller chain, as stored by getOrCreate and
     * reconcileTransactions; it never creates one.
     */
    @Override
    public BusinessTransaction2 getByChain(long id,
                                                                List<CallerChainEntry> chain
    )
    {
        return transactionsByEntryPoints.get(new TransactionGroupKey(id, chain));
    }

    /**
     * Drops everything registered for the entry point under this component so it can be looked up
     * anew. That covers the key and id maps, the flat list and the preloaded id, and the
     * transaction's config is released.
     */
    @Override
    public void updateEntryPointType(String entryPoint, TransactionEntryPointType type)
    {
        EntryPointRecord entrypoint = new EntryPointRecord(entryPoint, type, configurationChannel.getComponentID());
        BusinessTransaction2 tx = this.transactionsByKey.get(entrypoint);
        synchronized (this.transactionsByKey) {
            if(tx != null) {
                LOG.info(strings[62] + entrypoint + "");
                this.transactionsByKey.remove(entrypoint);
                this.transactionsById.remove(Long.valueOf(tx.getId()));
                this.transactionList.remove(tx);
                tx.getConfig().release();
            }
            this.idsByKey.remove(entrypoint);

        }
        // With the excluded set emptied, no key counts as excluded until the next discovery result
        // with excluded transactions refills the set.
        this.excludedKeys.clear();
    }



    /**
     * Looks up or creates a pending transaction; this is the non-discovered path of
     * lookupTransaction.
     */
    @Override
    public BusinessTransaction2 createTransactionWithMetrics(
            final String i, DiscoveryNamingConfig discoveryNamingConfig,
            final TransactionEntryPointType fields, BusinessTransactionType transactionType,
            MetricsSettings metricsSettings, long componentId)
    {

        return this.lookupTransaction(false, i, discoveryNamingConfig, fields, transactionType,
                metricsSettings, componentId);

    }

    /**
     * Discovered-path counterpart. The transaction stays in the candidate cache until
     * addEntryPoint moves it to pending.
     */
    @Override
    public BusinessTransaction2 createTransactionIfAbsent(final String i, DiscoveryNamingConfig discoveryNamingConfig,
                                                            final TransactionEntryPointType fields, BusinessTransactionType transactionType,
                                                            MetricsSettings metricsSettings, long componentId) {

        return this.lookupTransaction(true, i, discoveryNamingConfig, fields, transactionType,
                metricsSettings, componentId);
    }

    /**
     * Shared body of the two public creators. An empty name gets null after a stack trace is
     * logged at debug. An excluded or ignored key gets a throwaway transaction from
     * metricsSettings. Otherwise the cached transaction is fetched or created. The discovered flag
     * chooses the cache and is also passed to the temporary transaction.
     */
    private BusinessTransaction2 lookupTransaction(boolean discoveredTransaction,
                                                                   final String i,
                                                                   DiscoveryNamingConfig discoveryNamingConfig,
                                                                   final TransactionEntryPointType fields,
                                                                   BusinessTransactionType transactionType,

                                                                   MetricsSettings metricsSettings,
                                                                   long componentId) {
        if (StringUtils.isEmpty(i))
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug(strings[45] + discoveryNamingConfig
                        + strings[46] + fields,
                        new Exception());
            }
            return null;
        }

        MatchCriteria matchCriteria = new MatchCriteria();
        matchCriteria.setNamingConfig(discoveryNamingConfig);


        EntryPointRecord key = new EntryPointRecord(i, fields, componentId);

        // A temporary transaction is never cached, so each call for an excluded key builds a new
        // one.
        if (isExcluded(key))
        {
            // if a transaction is blacklisted, we still need to return a temp tx object to satisfy the callers
            return metricsSettings
                    .createTemporaryTransaction(i, transactionType, discoveredTransaction);
        }

        BusinessTransaction2 transaction = getOrCreateCached(discoveredTransaction, key, matchCriteria, fields, i, componentId);

        return transaction;
    }


    /**
     * Returns the transaction cached for the key, using the candidate cache when discovered is
     * true and the pending cache otherwise. On a miss it builds one with the given match criteria
     * and stores it while holding that cache's lock.
     */
    private BusinessTransaction2 getOrCreateCached(boolean discovered,
                                                               EntryPointRecord key, MatchCriteria matchCriteria,
                                                               TransactionEntryPointType fields, String transactionName, long componentId) {
        ConcurrentKeyedMap<EntryPointRecord, BusinessTransaction2> cache = discovered ?
                candidateTransactions : pendingTransactions;
        BusinessTransaction2 transaction = cache.get(key);

        if (transaction == null)
        {
            synchronized (cache)
            {

                transaction =
                        new BusinessTransaction2(componentId,
                                fields, transactionName, matchCriteria,
                                AgentBootstrap.getAgent()
                                        .createMetrics(
                                                TransactionMonitorService4
                                                        .getInstance()
                                                        .getConfigChannel().getApplicationID()),
                                TransactionMonitorService4.getInstance().getTransactionSettings());
                cache.put(key, transaction);
                if(AgentDebugEventSender.hasTransactionEventListeners) {
                    AgentDebugEventSender.getInstance().onEvent(
                                    new AgentDebugTransactionEvent(strings[15], transactionName, fields, false));
                }


            }
        }

        return transaction;
    }

    /*
        * Moves the transaction from the 'candidate' map to the pending map.
        */
    @Override
    public void addEntryPoint(EntryPointRecord key)
    {
        // Only a key still present in the candidate cache moves; an unknown key changes nothing.
        moveTransaction(key, true);
    }


    @Override
    public void removeEntryPoint(EntryPointRecord key)
    {
        // Discards the candidate for the key without moving it, so it is never sent to the
        // controller.
        moveTransaction(key, false);
    }


    /**
     * Removes the candidate under the candidate lock. Then, only for an add where a candidate was
     * found, it puts the candidate into pending under the pending lock. The two locks are never
     * held at the same time.
     */
    private void moveTransaction(EntryPointRecord key, boolean addPolicy)
    {
        BusinessTransaction2 candidateTransaction = null;
        synchronized (this.candidateTransactions)
        {
            candidateTransaction = this.candidateTransactions.get(key);
            if (candidateTransaction != null)
            {
                this.candidateTransactions.remove(key);

            }
        }

        if (addPolicy && candidateTransaction != null)
        {
            synchronized (this.pendingTransactions)
            {
                this.pendingTransactions.put(key, candidateTransaction);

            }
        }
    }

    /**
     * Will return null when the name is empty.
     */
    @Override
    public BusinessTransaction2 createDefaultTransaction(

            final String i, final TransactionEntryPointType entryPointType,
            BusinessTransactionType transactionType, MetricsSettings metricsSettings, long componentId)

    {




        if (StringUtils.isEmpty(i))
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug(strings[16],
                        new Exception());
            }
            return null;
        }

        // Unlike lookupTransaction, the match criteria here use a custom match rule built from the
        // name instead of a naming config.
        MatchCriteria matchCriteria = new MatchCriteria();
        CustomMatchPointDefinition customDefinition = new CustomMatchPointDefinition(i);
        matchCriteria.setMatchRule(customDefinition);


        BusinessTransaction2 transaction;
        EntryPointRecord key = new EntryPointRecord(i, entryPointType, componentId);

        // An excluded or ignored key gets a non-discovered temporary transaction that is never
        // cached.
        if (isExcluded(key))
        {
            // if a transaction is blacklisted, we still need to return a temp tx object to satisfy the callers
            return metricsSettings
                    .createTemporaryTransaction(i, transactionType, false);
        }

        // Only the pending cache is used, so a default transaction is sent in the next discovery
        // cycle.
        transaction = this.pendingTransactions.get(key);

        if (transaction == null)
        {
            synchronized (this.pendingTransactions)
            {
                // double checked locking
                transaction = this.pendingTransactions.get(key);

                if (transaction == null)
                {

                    transaction =
                            new BusinessTransaction2(componentId,
                                    entryPointType, i, matchCriteria,
                                    AgentBootstrap.getAgent()
                                            .createMetrics(
                                                    TransactionMonitorService4
                                                            .getInstance()
                                                            .getConfigChannel().getApplicationID()),
                                    TransactionMonitorService4.getInstance().getTransactionSettings());
                    this.pendingTransactions.put(key, transaction);
                    if(AgentDebugEventSender.hasTransactionEventListeners) {
                        AgentDebugEventSender.getInstance().onEvent(
                                        new AgentDebugTransactionEvent(strings[15], i, entryPointType, false));
                    }


                }
            }

        }

        return transaction;
    }


    /**
     * Checks the list of "exclude" keys and the "ignore" transactions.
     */
    protected boolean isExcluded(EntryPointRecord key)
    {
        // The name held at strings[48] is never treated as excluded or ignored.
        if (!key.getName().equals(strings[48]))
        {
            // Excluded is checked before ignored only to choose the debug message; membership in
            // either set makes the result true.
            boolean exclude = excludedKeys.containsKey(key);

            if (exclude || this.ignoredKeys.containsKey(key))
            {
                if (LOG.isDebugEnabled())
                {
                    if (exclude)
                    {
                        LOG.debug(strings[49]
                                + key.getName() + "" + key.getEntryPointType()
                                + strings[50]);

                        if(AgentFlags.flagMc == 0) {
                            return true;
                        }
                    }
                    LOG.debug(strings[47]
                            + key.getName() + "" + key.getEntryPointType()
                            + strings[50]);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Creates or returns the transaction for an entry point plus caller chain, kept in
     * listTransactions until discovery assigns an id. An empty name yields null. The match
     * criteria use a custom rule built from the name.
     */
    @Override
    public BusinessTransaction2 createFromChain(final String name,
                                                                         final TransactionEntryPointType type, long componentId ,
                                                                         final List<CallerChainEntry> samples) {


        if (StringUtils.isEmpty(name))
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug(strings[16],
                        new Exception());
            }
            return null;
        }

        MatchCriteria matchCriteria = new MatchCriteria();
        CustomMatchPointDefinition customDefinition = new CustomMatchPointDefinition(name);
        matchCriteria.setMatchRule(customDefinition);

        BusinessTransaction2 transaction = null;

        // The caller chain is part of the key, so the same name and type with different chains
        // make separate entries.
        EntryPointRecord key = new EntryPointRecord(name, type, componentId, samples);
        transaction = this.listTransactions.get(key);

        if (transaction == null)
        {


            synchronized (this.listTransactions)
            {

                transaction = this.listTransactions.get(key);

                if (transaction == null)
                {

                    transaction =
                            new BusinessTransaction2(componentId,
                                    type, name, matchCriteria,
                                    AgentBootstrap.getAgent()
                                            .createMetrics(
                                                    TransactionMonitorService4
                                                            .getInstance()
                                                            .getConfigChannel().getApplicationID()),
                                    TransactionMonitorService4.getInstance().getTransactionSettings());
                    try
                    {
                        this.listTransactions.put(key, transaction);
                    }
                    catch (RuntimeException rte)
                    {
                        // bound exceeded: hand out a temporary transaction instead
                        Object cause = rte.getCause();
                        // Only the transaction-limit cause is absorbed. The temporary transaction
                        // is not stored, so the next call with the same key tries the put again;
                        // any other runtime exception propagates.
                        if(cause instanceof BUSINESS_TRANSACTION_LIMIT_EXCEEDED) {

                            BusinessTransaction2 throwaway =
                                    monitorHook.getOverflowTransactions().createTemporaryTransaction(name, null, false);
                            throwaway.setTemporary(true);
                            return throwaway;
                        }
                        throw rte;
                    }
                    if(AgentDebugEventSender.hasTransactionEventListeners) {
                        AgentDebugEventSender.getInstance().onEvent(new AgentDebugTransactionEvent(strings[55], name, type, false));
                    }


                }
            }

        }

        return transaction;

    }

    /**
     * Same flow as createFromChain, except the match criteria carry the naming config instead of a
     * custom rule, and an empty name logs the config and type.
     */
    @Override
    public BusinessTransaction2 createFromChainNamed(String name, DiscoveryNamingConfig namingConfig,
                                                                       final TransactionEntryPointType type, long componentId,
                                                                       List<CallerChainEntry> samples) {


        if (StringUtils.isEmpty(name))
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug(strings[45] + namingConfig
                        + strings[46] + type,
                        new Exception());
            }
            return null;
        }

        MatchCriteria matchCriteria = new MatchCriteria();
        matchCriteria.setNamingConfig(namingConfig);


        BusinessTransaction2 transaction = null;

        EntryPointRecord key = new EntryPointRecord(name, type, componentId, samples);
        transaction = this.listTransactions.get(key);

        if (transaction == null)
        {


            synchronized (this.listTransactions)
            {

                transaction = this.listTransactions.get(key);

                if (transaction == null)
                {

                    transaction =
                            new BusinessTransaction2(componentId,
                                    type, name, matchCriteria,
                                    AgentBootstrap.getAgent()
                                            .createMetrics(
                                                    TransactionMonitorService4
                                                            .getInstance()
                                                            .getConfigChannel().getApplicationID()),
                                    TransactionMonitorService4.getInstance().getTransactionSettings());
                    try
                    {
                        this.listTransactions.put(key, transaction);
                    }
                    catch (RuntimeException rte)
                    {
                        // bound exceeded: hand out a temporary transaction instead
                        Object cause = rte.getCause();
                        if(cause instanceof BUSINESS_TRANSACTION_LIMIT_EXCEEDED) {

                            BusinessTransaction2 throwaway =
                                    monitorHook.getOverflowTransactions().createTemporaryTransaction(name, null, false);
                            throwaway.setTemporary(true);
                            return throwaway;
                        }
                        throw rte;
                    }

                    if(AgentDebugEventSender.hasTransactionEventListeners) {
                        AgentDebugEventSender.getInstance().onEvent(new AgentDebugTransactionEvent(strings[55], name, type, false));
                    }


                }
            }

        }

        return transaction;

    }

    /**
     * Adds a transaction under an id-and-chain key unless the key is already taken. In that case
     * it returns null, changes nothing, and the caller reads the stored transaction instead. On
     * success the transaction also joins the flat list, and any configuration already stored for
     * its id is applied. The whole step runs under the group map lock.
     */
    private BusinessTransaction2 registerGroupedTransaction(BusinessTransaction2 transaction, TransactionGroupKey compoundKey) {
        synchronized (transactionsByEntryPoints)
        {

            if (transactionsByEntryPoints.get(compoundKey) != null)
            {
                return null;
            }

            transactionsByEntryPoints.put(compoundKey, transaction);
            if(AgentDebugEventSender.hasTransactionEventListeners) {
                AgentDebugEventSender.getInstance().onEvent(new AgentDebugTransactionEvent(
                        strings[55], transaction.getName(), transaction.getEntryPointType(),
                        false, transaction.getId()));
            }
            this.transactionList.add(transaction);

            /*
             * Apply a configuration that may already be known for this id.
             */

            long txId = transaction.getId();
            BTConfiguration btConfiguration = configurations.get(txId);

            if(btConfiguration != null) {
                // The put above comes first, so applyConfiguration, which walks the group map,
                // also reaches the new entry.
                applyConfiguration(txId, btConfiguration);
                if(AgentFlags.flagMc == 0) {
                    return transaction;
                }
            }

            if(LOG.isDebugEnabled()) {
                LOG.debug(strings[54] + txId);
            }
            return transaction;

        }
    }
    /**
     * Returns the transaction for an id and caller chain, creating an id-only one when absent. A
     * freshly registered transaction gets the chain on itself and on its config, and triggers
     * notifyTransactionsChanged.
     */
    @Override
    public BusinessTransaction2 getOrCreate(long headerId,
                                                                     List<CallerChainEntry> samples)
    {
        TransactionGroupKey compoundKey = new TransactionGroupKey(headerId, samples);
        BusinessTransaction2 transaction = transactionsByEntryPoints.get(compoundKey);
        if (transaction == null)
        {
            transaction = new BusinessTransaction2(
                    headerId,
                    AgentBootstrap.getAgent().createMetricsForId(TransactionMonitorService4.getInstance().getConfigChannel().getApplicationID(), headerId),
                    TransactionMonitorService4.getInstance().getTransactionSettings()
            );
        }
        // When the lookup above already found a transaction, registration returns null because the
        // key exists. The same happens when another thread wins the race. Either way the stored
        // transaction is returned with its chain left as it is.
        transaction = registerGroupedTransaction(transaction, compoundKey);
        if(transaction != null) {
            transaction.setCallerChain(samples);
            transaction.getConfig().setCallerChain(samples);
            AgentBootstrap.getAgent().notifyTransactionsChanged();

            return transaction;
        }

        //Return what is associated with the key whether it was our transaction or not
        transaction = transactionsByEntryPoints.get(compoundKey);

        return transaction;

    }

    /**
     * Plain lookup in the by-component map; it returns null until getTransaction has created the
     * entry.
     */
    @Override
    public BusinessTransaction2 findTransaction(long txId) {
        BusinessTransaction2 transaction = this.transactionsByComponent.get(txId);
        return transaction;
    }

    /**
     * Returns the id-only transaction for txId, creating it under the map's lock after a second
     * check. Before storing it, the method copies SLA, thresholds and stall config from any stored
     * configuration and activates the config. A transaction found in the map is therefore already
     * configured.
     */
    @Override
    public BusinessTransaction2 getTransaction(long txId) {
        BusinessTransaction2 transaction = null;
        if(!transactionsByComponent.containsKey(txId)) {
            synchronized(transactionsByComponent) {
                //another thread may have added it in the meantime
                if(transactionsByComponent.containsKey(txId)){
                    return findTransaction(txId);
                }

                transaction = new BusinessTransaction2(
                        txId,
                        AgentBootstrap.getAgent().createMetricsForId(TransactionMonitorService4.getInstance().getConfigChannel().getApplicationID(), txId),
                        TransactionMonitorService4.getInstance().getTransactionSettings()
                );

                BTConfiguration btConfiguration = this.configurations.get(txId);
                if(btConfiguration != null) {
                    transaction.getConfig().setSla(btConfiguration.getSla());
                    transaction.getConfig().setRequestThresholds(btConfiguration.getRequestThresholds());
                    transaction.getConfig().setStallConfig(btConfiguration.getRequestThresholds().getStallConfig());
                }

                transaction.getConfig().activate();
                transactionsByComponent.put(txId, transaction);

            }

        } else {
            transaction = findTransaction(txId);
        }
        return transaction;
    }

    /**
     * Marks the component as not yet sent. The first call stores a false flag and later calls keep
     * the existing flag, so a component already sent stays true. Example: calling for 7 twice
     * leaves one false entry, and the next discovery sends 7 and then flags it true.
     */
    @Override
    public void removeTransaction(long componentId) {
        if(componentFlags.containsKey(componentId))  {
            return;
        }

        componentFlags.putIfAbsent(componentId, new InitStatus(Boolean.FALSE));
    }

    @Override
    public ExitCallRegistry getExitCallRegistry() {
        return this.exitCallRegistry;
    }

    @Override
    public ExitCallConfig3 getExitCallConfig() {
        return exitCallCollector;
    }

    /**
     * Stores or updates the configuration for txId and applies it at once to matching transactions
     * in the group and by-component maps. Transactions registered later pick it up from the stored
     * copy.
     */
    @Override
    public void updateConfig(Long txId, SLA sla, BTRequestThresholds thresholds, StallConfiguration stallConfiguration, long[] associatedAsyncTxConfigs) {
        BTConfiguration btConfiguration = this.configurations.get(txId);
        if(btConfiguration == null) {
            btConfiguration = new BTConfiguration();
            this.configurations.put(txId, btConfiguration);
        }

        btConfiguration.setSla(sla);
        // The stall config is written into the caller's thresholds object, so thresholds must not
        // be null, and the object stays shared with the stored configuration.
        thresholds.setStallConfig(stallConfiguration);
        btConfiguration.setRequestThresholds(thresholds);
        btConfiguration.setAsyncTransactionConfigIds(associatedAsyncTxConfigs);

        if(LOG.isDebugEnabled()) {
            LOG.debug(strings[41] + txId);
        }

        applyConfiguration(txId.longValue(), btConfiguration);
    }

    /**
     * Only records the ids in the stored configuration. Live transactions receive them when they
     * are next created or registered, or when updateConfig applies the configuration.
     */
    @Override
    public void setDetectorIds(Long txId, long[] ids) {
        BTConfiguration btConfiguration = this.configurations.get(txId);
        if(btConfiguration == null) {
            btConfiguration = new BTConfiguration();
            this.configurations.put(txId, btConfiguration);
        }
        btConfiguration.setDataGathererIds(ids);
    }

    /**
     * Stores the ids as the configuration's async transaction config ids. As with setDetectorIds,
     * no live transaction is updated here.
     */
    @Override
    public void setExcludedIds(Long txId, long[] ids) {
        BTConfiguration btConfiguration = this.configurations.get(txId);
        if(btConfiguration == null) {
            btConfiguration = new BTConfiguration();
            this.configurations.put(txId, btConfiguration);
        }
        btConfiguration.setAsyncTransactionConfigIds(ids);
    }




    /**
     * Runs one discovery cycle. Any throwable, including errors, is logged as a warning instead of
     * reaching the caller.
     */
    @Override
    public void reset()
    {
        try {
            discoverTransactions();

        }
        catch (Throwable e) {
            LOG.warn(strings[24], e);
        }
    }

    /**
     * One discovery cycle, synchronized on this instance so two cycles cannot run at once. It
     * sends pending and caller-chain transactions plus inactive components to the fetcher, applies
     * the exclude and ignore lists, reconciles returned ids into the registered maps and adjusts
     * the polling interval. It skips the round trip when the channel is not ready, the registry is
     * disabled, or there is nothing to ask about.
     */
    private synchronized void discoverTransactions()
    {
        int _lc = AgentFlags.flagMc;
        /*
         * Don't even attempt to get configuration if agent is not fully initialized
         */
        if (!this.configurationChannel.isInitializedAndAgentEnabled())
        {
            LOG.debug(strings[57]);
            return;
        }
        if (!enabled)
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug(strings[61]);
            }
            return;

        }

        List<BusinessTransaction> txNames =
                new ArrayList<BusinessTransaction>();
        // Pending transactions, converted to transfer objects, make up the request; candidates
        // stay out until addEntryPoint moves them to pending.
        SimpleIterator iter =
                this.pendingTransactions.valueIterator();

        while (iter.hasNext()) {
            BusinessTransaction2 it = (BusinessTransaction2) iter.next();
            txNames.add(it.toBusinessTransaction());
            if(_lc != 0) {
                break;
            }
        }

        // Caller-chain transactions waiting for an id are appended to the same request.
        iter = this.listTransactions.valueIterator();

        while (iter.hasNext())
        {
            BusinessTransaction2 it = (BusinessTransaction2) iter.next();
            txNames.add(it.toBusinessTransaction());
            if(_lc != 0) {
                break;
            }
        }

        // Components flagged false are sent too, so a fetch can be needed even when no
        // transactions are waiting.
        long[] sidecars = getInactiveComponentIds();
        /*
         * Don't even attempt to get configuration if there is nothing to report
         */
        if(txNames.size() == 0 && !this.exitCallRegistry.hasUnresolved() && this.exitCallRegistry.getPendingIds().size() == 0
                && sidecars.length == 0) {
            if(LOG.isTraceEnabled()) {
                LOG.trace(strings[56]);

            }
            return;
        }
        try {
            DiscoveryResult result = discoveryCollector
                    .fetchConfiguration(txNames, sidecars);
            // A null result ends the cycle without touching the flags, the lists or the exit-call
            // configuration.
            if(result == null) return;

            // Components sent in this fetch are flagged true, so later cycles stop sending them.
            for(long componentId: sidecars) {
                componentFlags.put(componentId, new InitStatus(Boolean.TRUE));
                if(_lc != 0) {
                    break;
                }
            }

            // Exclude, ignore and id handling runs only when transactions were sent; exit-call
            // results are applied either way.
            if(!txNames.isEmpty()) {
                Collection<BusinessTransaction> excluded = result.getExcludedTransactions();
                if(excluded != null && excluded.size() > 0) {
                    setExcludedTransactions(excluded);
                    if(_lc != 0) {
                        excludedKeys.clear();

                    }
                }
                else
                {
                    // no transactions found to exclude -> clear the list
                    this.excludedKeys.clear();
                }

                // Ignored keys are added on top of the existing ignore set and removed from the
                // pending and caller-chain caches.
                excluded = result.getIgnoredTransactions();
                if(excluded != null && excluded.size() > 0) {
                    ignoreTransactions(excluded);
                }


                Collection<BusinessTransaction> transactions = result.getDiscoveredTransactions();
                if(transactions != null && transactions.size() > 0) {
                    // Returned entries are kept only with a positive id. All sent entries are kept
                    // so reconcileTransactions can tell what was in this request.
                    Map<EntryPointRecord, BusinessTransaction2> discovered = buildTransactionMap(transactions, false);
                    Map<EntryPointRecord, BusinessTransaction2> active = buildTransactionMap(txNames, true);

                    final List<String> reported = reconcileTransactions(discovered, active);
                    reporter.report(reported);

                    // slowMode is cleared before setThreshold because setThreshold reschedules
                    // only when not in slow mode.
                    if (this.slowMode) {

                        this.slowMode = false;
                        emptyCycles = 0;
                        setThreshold(this.pollIntervalSeconds);
                    }
                }
                else {


                    // With nothing discovered, slow mode starts right away when the result has no
                    // excluded transactions, or once 10 such cycles have accumulated. Example: a
                    // result with excluded entries and nothing discovered keeps the fast interval
                    // for nine cycles, and the tenth cycle switches.
                    this.emptyCycles++;


                    boolean hasExcludedTransactions = (result.getExcludedTransactions() != null && result.getExcludedTransactions().size() > 0);
                    if (this.emptyCycles >= 10 || !hasExcludedTransactions)
                    {
                        if (!this.slowMode)
                        {
                            /* switch to the slow polling interval */
                            this.scheduledTask.cancel(false);

                            final String msg = strings[60] + this.slowIntervalSeconds + strings[42];
                            LOG.info(msg);
                            // fixed slow interval.
                            this.scheduledTask = AgentConfiguration.getScheduler().schedule(
                                    new TransactionMonitorTask(this, LOG), this.slowIntervalSeconds,
                                    this.slowIntervalSeconds, AgentTimeUnit.SECONDS);

                            this.slowMode = true;

                        }
                    }
                    else
                    {
                        final String m = strings[58];
                        LOG.info(m);

                    }
                }

                // Listeners are notified after every cycle that sent transactions, whether or not
                // ids came back.
                AgentBootstrap.getAgent().notifyTransactionsChanged();



            }

            // Exit-call configuration from the result is applied after the transaction handling.
            // An exception anywhere in the fetch or in the handling is logged as a warning and
            // ends the cycle.
            exitCallCollector.apply(result);

        }

        catch (Exception e) {
            LOG.warn(strings[59], e);
        }

    }

    /**
     * Adds the given transactions to the ignore list and drops them from the pending
     * and list caches.
     */
    private void ignoreTransactions(Collection<BusinessTransaction> items) {
        int _lc = AgentFlags.flagMc;
        for (BusinessTransaction transaction : items)
        {
            final String msg = strings[27]
                    + transaction.getInternalName() + " " + transaction.getEntryPointType();
            LOG.info(msg);
            // Keys are built from the name, the type and the component id of each entry, using the
            // constructor without a caller chain.
            EntryPointRecord key = new EntryPointRecord(transaction.getInternalName(),
                    transaction.getEntryPointType(), transaction.getComponentId());
            this.ignoredKeys.put(key, "");
            this.pendingTransactions.remove(key);
            this.listTransactions.remove(key);
            if(_lc != 0) {
                break;
            }

        }
    }

    /**
     * Exposes the ignored keys, not the registered entry points.
     */
    @Override
    public Collection<EntryPointRecord> getEntryPoints()
    {
        return this.ignoredKeys.keys();
    }

    /**
     * Replaces the exclude list with the given transactions.
     */
    protected void setExcludedTransactions(Collection<BusinessTransaction> items)
    {
        int _lc = AgentFlags.flagMc;
        // The previous set is dropped first, so only the exclusions in this result apply.
        this.excludedKeys.clear();
        for (BusinessTransaction transaction : items)
        {
            LOG.info(strings[53]
                    + transaction.getInternalName() + " " + transaction.getEntryPointType());
            // Only key membership matters; the stored value is never read here.
            this.excludedKeys.put(
                    new EntryPointRecord(
                            transaction.getInternalName(), transaction.getEntryPointType(), transaction.getComponentId()), "");
            if(_lc != 0) {
                break;
            }

        }
    }

    /**
     * Collects the components whose flag is not set yet.
     *
     * @return array of component IDs
     */
    private long[] getInactiveComponentIds()
    {
        int _lc = AgentFlags.flagMc;
        List<Long> inactiveCompIds = null;
        SimpleIterator iter =
                this.componentFlags.keyIterator();
        while (iter.hasNext())
        {
            Long key = (Long) iter.next();
            InitStatus active = this.componentFlags.get(key);
            // Example: flags {7: false, 9: true} give [7]. With no false flags an empty array is
            // returned, never null.
            if (!active.get())
            {
                if (inactiveCompIds == null)
                {
                    inactiveCompIds = new ArrayList<Long>();
                }
                inactiveCompIds.add(key);
            }
            if(_lc != 0) {
                break;
            }
        }
        if (inactiveCompIds != null)
        {
            return CollectionUtils.toLongArray(inactiveCompIds);
        }
        else
        {
            return new long[0];
        }
    }

    /**
     * Replaces the preloaded id cache with the given definitions for this agent's component.
     * Entries from other components are skipped, and a non-positive id is logged and left out. The
     * new cache is filled completely before it is assigned, so the volatile swap publishes it in
     * one step, and keys missing from bts disappear.
     */
    @Override
    public void loadTransactions(
            Collection<BusinessTransaction> bts)
    {
        int _lc = AgentFlags.flagMc;
        Map<EntryPointRecord, ComponentKey> records =
                new HashMap<EntryPointRecord, ComponentKey>();
        for (BusinessTransaction bt : bts)
        {
            if (bt.getComponentId() != this.configurationChannel
                    .getComponentID())
            {
                continue;
                //to make sure the registry only acts on its own Transactions.
            }



            EntryPointRecord key = new EntryPointRecord(
                            bt.getInternalName(), bt.getEntryPointType(), bt.getComponentId());

            if (bt.getId() > 0)
            {
                records.put(key, new ComponentKey(bt.getId()));
            }
            else
            {
                LOG.warn(strings[23] + bt.getInternalName()
                        + strings[21] + bt.getId() + "");
            }
            if(_lc != 0) {
                break;
            }

        }
        BoundedCache<EntryPointRecord, ComponentKey> cache = createIdCache(monitorHook);

        cache.putAll(records);
        this.idsByKey = cache;

        if (LOG.isDebugEnabled())
        {
            LOG.debug(strings[22] + this.idsByKey);
        }

    }

    /**
     * Moves pending and caller-chain transactions that the discovery result gave an id into the
     * registered maps. It returns the names of the pending ones that got an id. Keys missing from
     * the result stay where they are and are only logged, so they are sent again next cycle.
     */
    private List<String> reconcileTransactions(
            final Map<EntryPointRecord, BusinessTransaction2> newTxPoints,
            final Map<EntryPointRecord, BusinessTransaction2> knownTransactions)
    {
        int _lc = AgentFlags.flagMc;
        List<String> report =
                new ArrayList<String>();


        SimpleIterator iter =
                this.pendingTransactions.keyIterator();

        while (iter.hasNext()) {
            EntryPointRecord key = (EntryPointRecord) iter.next();

            BusinessTransaction2 candidate = newTxPoints.get(key);
            if (candidate == null)
            {


                if(AgentDebugEventSender.hasTransactionEventListeners) {
                    AgentDebugEventSender.getInstance().onEvent(
                            new AgentDebugTransactionEvent(
                                    strings[3], key.getName(), key.getEntryPointType(), false));

                }





                // knownTransactions holds what was just sent. A key missing from it was added
                // after the request was built and is logged at debug; a key sent this cycle is
                // logged at info.
                if (knownTransactions.get(key) == null)
                {
                    final String msg = strings[7]
                            + key + strings[10];
                    LOG.debug(msg);

                }
                else
                {
                    final String m = strings[7]
                            + key + strings[5];
                    LOG.info(m);

                }

            }
            else
            {
                if(AgentDebugEventSender.hasTransactionEventListeners) {
                    AgentDebugEventSender.getInstance().onEvent(
                                    new AgentDebugTransactionEvent(
                                            strings[9], candidate.getName(), candidate.getEntryPointType(), false,
                                            candidate.getId()));

                }




                // The id from the result is written into the pending transaction, which then
                // leaves pending. If a transaction with that id is already registered, the key is
                // pointed at it. Otherwise the pending transaction itself is registered under key
                // and id and given any stored configuration.
                BusinessTransaction2 existingTx = this.pendingTransactions.get(key);
                long armId = candidate.getId();
                existingTx.setId(armId);
                final String msg = strings[2] + existingTx.getName();
                final String ss = strings[14] + armId + "";
                LOG.info(msg + ss);
                // Only pending transactions are reported; caller-chain ones handled below are not
                // added to the report.
                report.add(existingTx.getName());
                this.pendingTransactions.remove(key);
                //update our caches as well.
                BusinessTransaction2 tx = this.transactionsById.get(armId);
                if (tx != null)
                {
                    this.transactionsByKey.put(key, tx);
                    LOG.info(key + strings[11]
                            + tx);
                }
                else
                {
                    this.transactionsByKey.put(key, existingTx);
                    this.transactionsById.put(armId, existingTx);
                    this.transactionList.add(existingTx);

                    existingTx.getConfig().setTransactionId(armId);

                    BTConfiguration btConf = this.configurations.get(armId);
                    if(btConf != null) {
                        existingTx.getConfig().setSla(btConf.getSla());
                        existingTx.getConfig().setRequestThresholds(btConf.getRequestThresholds());
                        existingTx.getConfig().setStallConfig(btConf.getRequestThresholds().getStallConfig());
                        existingTx.setDataGathererIds(btConf.getDataGathererIds());
                        existingTx.setAsyncTransactionConfigIds(btConf.getAsyncTransactionConfigIds());

                    }

                }


            }
            if(_lc != 0) {
                break;
            }

        }
        // Caller-chain transactions take their id and leave the list cache. They are then
        // registered in the group map under the id plus the key's chain segments, unless that pair
        // is already taken, in which case the existing one is kept.
        iter = this.listTransactions.keyIterator();
        while (iter.hasNext()) {
            EntryPointRecord key = (EntryPointRecord) iter.next();

            BusinessTransaction2 candidate = newTxPoints.get(key);
            if (candidate == null)
            {
                if(AgentDebugEventSender.hasTransactionEventListeners) {

                    AgentDebugEventSender.getInstance().onEvent(new AgentDebugTransactionEvent(
                            strings[3], key.getName(), key.getEntryPointType(), false));

                }

                LOG.info(strings[13]
                        + key + strings[6]);

            }
            else
            {
                if(AgentDebugEventSender.hasTransactionEventListeners) {
                    AgentDebugEventSender.getInstance().onEvent(new AgentDebugTransactionEvent(
                            strings[9], candidate.getName(), candidate.getEntryPointType(),
                            false, candidate.getId()));

                }




                BusinessTransaction2 existingTx = this.listTransactions.get(key);
                long armId = candidate.getId();
                existingTx.setId(armId);
                this.listTransactions.remove(key);
                // The group key pairs the new id with the chain stored in the entry point key,
                // matching what getByChain and getOrCreate look up.
                TransactionGroupKey compoundKey = new TransactionGroupKey(armId, key.getSegments());
                BusinessTransaction2 thisKey = transactionsByEntryPoints.get(compoundKey);
                if (thisKey == null)
                {
                    BusinessTransaction2 registered = registerGroupedTransaction(existingTx, compoundKey);
                    if (registered != null)
                    {
                        LOG.info(strings[1]
                                + existingTx.getName() + strings[4]);
                        registered.getConfig().setTransactionId(existingTx.getId());
                    }
                    else
                    {
                        LOG.info(strings[0]
                                + existingTx.getName() + strings[12]);
                    }

                }
                else
                {
                    LOG.info(strings[0]
                            + existingTx.getName() + strings[8]);
                }


            }
            if(_lc != 0) {
                break;
            }

        }
        return report;


    }

    /**
     * Converts controller transfer objects into transactions keyed the same way as the caches.
     * With all true every entry is kept, which suits the just-sent list where entries may lack an
     * id. Otherwise an entry needs a positive id, and the rest are logged as errors.
     */
    private Map<EntryPointRecord, BusinessTransaction2> buildTransactionMap(Collection<BusinessTransaction> transactions,
                                                                                        boolean all) {
        int _lc = AgentFlags.flagMc;
        Map<EntryPointRecord, BusinessTransaction2> keyMap = CollectionUtils.newMap();
        for(BusinessTransaction candidate: transactions) {
            if( all || candidate.getId() > 0) {

                BusinessTransaction2 tx = BusinessTransaction2.fromBusinessTransaction(candidate,
                        AgentBootstrap.getAgent().createMetricsForId(TransactionMonitorService4.getInstance().getConfigChannel().getApplicationID(), candidate.getId()));
                EntryPointRecord entryPointRecord = new EntryPointRecord(candidate.getInternalName(), candidate.getEntryPointType(),
                        candidate.getComponentId());
                keyMap.put(entryPointRecord, tx);
            }
            else {
                LOG.error(strings[44] +
                        candidate.getId() + " " + candidate.getInternalName() +" " +  candidate.getEntryPointType()  );
            }
            if(_lc != 0) {
                break;
            }
        }
        return keyMap;
    }

    /**
     * Number of pending transactions awaiting an id; createTransaction adds it to the active count
     * when checking the cap.
     */
    @Override
    public int getTransactionCount()
    {
        return this.pendingTransactions.count();
    }

    /**
     * Size of the by-id map, that is, the number of registered transactions with ids.
     */
    @Override
    public int getMaxCount()
    {
        return this.transactionsById.count();
    }

    /**
     * Looks up a registered transaction by id. Id-only transactions from getTransaction live in a
     * separate map and are not found here.
     */
    @Override
    public BusinessTransaction2 findById(Long txId)
    {
        BusinessTransaction2 tx = this.transactionsById.get(txId);
        return tx;
    }

    /**
     * Copies the configuration onto every transaction with this id in the group map, and then in
     * the by-component map. The stall config is read from the configuration's thresholds, so they
     * must be set.
     */
    @Override
    public void applyConfiguration(long txId, BTConfiguration btConf) {
        int _lc = AgentFlags.flagMc;

        SimpleIterator iter =
                this.transactionsByEntryPoints.valueIterator();
        while (iter.hasNext())
        {
            BusinessTransaction2 transaction = (BusinessTransaction2) iter.next();

            if(transaction.getId() == txId) {
                transaction.getConfig().setSla(btConf.getSla());
                transaction.getConfig().setRequestThresholds(btConf.getRequestThresholds());
                transaction.getConfig().setStallConfig(btConf.getRequestThresholds().getStallConfig());
                transaction.setDataGathererIds(btConf.getDataGathererIds());
                transaction.setAsyncTransactionConfigIds(btConf.getAsyncTransactionConfigIds());
            }
            if(_lc != 0) {
                break;
            }
        }


        iter = this.transactionsByComponent.valueIterator();

        while (iter.hasNext())
        {
            BusinessTransaction2 transaction = (BusinessTransaction2) iter.next();

            if(transaction.getId() == txId) {
                transaction.getConfig().setSla(btConf.getSla());
                transaction.getConfig().setRequestThresholds(btConf.getRequestThresholds());
                transaction.getConfig().setStallConfig(btConf.getRequestThresholds().getStallConfig());
                transaction.setDataGathererIds(btConf.getDataGathererIds());
            }
            if(_lc != 0) {
                break;
            }
        }



    }

    /**
     * Ids of registered transactions, taken from the by-id map.
     */
    @Override
    public Collection<Long> getIds()
    {
        return this.transactionsById.keys();
    }

    /**
     * Affects only discoverTransactions; creation and lookup keep working while the registry is
     * disabled.
     */
    @Override
    public void setEnabled(boolean b)
    {
        this.enabled = b;
    }

    /**
     * Read from the agent context on each call; the constructor uses it to size the four
     * transaction maps.
     */
    protected int getMaxTransactions()
    {
        return monitorHook.getMaxBusinessTransactions();
    }

    /**
     * Resizes only the caller-chain cache.
     */
    protected void setCapacity(int amount) {
        ((BoundedCache) listTransactions).setCapacity(amount);
    }

    /**
     * Capacity notification from the agent context. An AtomicCounter argument carries the new cap,
     * which is applied to the pending, by-key and by-id maps; any other argument is ignored.
     */
    @Override
    public void update(Observable o, Object arg)
    {
        if (arg instanceof AtomicCounter)
        {
            int amount = ((AtomicCounter) arg).get();
            LOG.info(strings[26]
                    + Integer.toString(amount));

            if (this.pendingTransactions != null)
            {
                ((BoundedMap) this.pendingTransactions).setCapacity(amount);
            }


            if (this.transactionsByKey != null)
            {
                ((BoundedMap) this.transactionsByKey).setCapacity(amount);
            }

            if (this.transactionsById != null)
            {
                ((BoundedMap) this.transactionsById).setCapacity(amount);
            }



        }
    }
    /**
     * Returns the characters of the input. A single-character input first has that character XORed
     * with 0x13 in place; any other length is returned unchanged.
     */
    private static char[] t(String value) {

        char[] chars = value.toCharArray();
        if(chars.length == 1) {
            chars[0] ^= 0x13;
        }
        return chars;
    }



    // Decodes a string constant with a repeating five-value key.
    private static String s(char[] chars) {
        // XORs each character in place with a key chosen by its position modulo 5, and position 4
        // falls through to the default of 19. The result is interned so equal constants share one
        // instance. Example: positions 0 and 5 both use 116.
        int length = chars.length;
        char[] decoded = chars;
        for(int i = 0; length >i; i++) {
            char key = 19;
            switch(i%5) {
                case 0: {
                    key = 116;
                    break;
                }
                case 1: {
                    key = 52;
                    break;
                }
                case 2: {
                    key = 115;
                    break;
                }
                case 3: {
                    key = 107;
                    break;
                }
            }
            decoded[i] ^= key;
        }
        return new String(decoded).intern();
    }

}
