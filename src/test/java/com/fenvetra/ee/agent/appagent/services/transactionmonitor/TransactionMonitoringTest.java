/*
 * Drives the transaction monitor end to end in one JVM. startTransactionMonitor rewires the
 * service's static state: the agent context, the monitor's initialization, metric reporting, the
 * exit point handlers, the JDBC backend discovery, the POJO discovery and the agent API. It then
 * returns the instrumentation engine. Most tests bind interceptors through bind and binding, load
 * TransactionMonitoringApp classes woven by that engine, run them on a new thread that is joined,
 * and then assert on the static references those classes filled. The remaining tests call the
 * TransactionAgent API directly from their own threads. Because that state is static and shared,
 * every test starts by calling startTransactionMonitor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.AgentBootstrap;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel3;
import com.fenvetra.ee.agent.appagent.kernel.AgentRuntime;
import com.fenvetra.ee.agent.appagent.kernel.Answering;
import com.fenvetra.ee.agent.appagent.kernel.RunningKernel;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CrossAppBreadCrumb;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DiscoveryResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.CounterMetricKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitPointMetric;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.rest.controller.request.RecordRequest;
import com.fenvetra.ee.agent.appagent.kernel.TransactionMonitorKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.GetConnectionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractMatchPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionAgent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.CustomLoggerInterceptor;
import com.fenvetra.ee.controller.BackendDiscoveryDefaults;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoBusinessTransactionDefinition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoClassNameResolver;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTDiscoveryConfig;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.spi.ObjectHolder;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;
import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class TransactionMonitoringTest {

    /**
     * This is handed to every InstrumentationSession that bind opens.
     */
    private static final Logger logger = Logger.getLogger(TransactionMonitoringTest.class.getName());
    /**
     * The binary name of Order is used both to bind and to load its woven class. POJO discovery
     * also gives the business transaction this same name, as the first test asserts.
     */
    private static final String TARGET = TransactionMonitoringApp.Order.class.getName();

    /** What the woven classes saw, kept outside of them (they are defined by a loader of their own). */
    public static final AtomicReference<TransactionContext> seen = new AtomicReference<TransactionContext>();
    /**
     * forkSeen holds the ForkedThreadInfo of the worker after its last fork. firstForkSeen holds
     * the transaction id recorded after the first fork only.
     */
    public static final AtomicReference<ForkedThreadInfo> forkSeen = new AtomicReference<ForkedThreadInfo>();
    public static final AtomicReference<String> firstForkSeen = new AtomicReference<String>();

    /**
     * The application's database, behind each of its JDBC objects: it names itself by its URL and its product, and
     * answers a query with a row of names.
     */
    public static final InvocationHandler database = new InvocationHandler() {
        // hashCode and equals go by identity, so these proxies behave as keys. getURL gives a
        // fixed JDBC URL. A method returning any java.sql interface gets a new proxy with this
        // same handler, so connection.getMetaData().getDatabaseProductName() returns a
        // DatabaseMetaData proxy whose string answer is "orders".
        public Object invoke(Object jdbcObject, Method method, Object[] args) {
            Class<?> returned = method.getReturnType();
            switch (method.getName()) {
                case "hashCode":
                    return System.identityHashCode(jdbcObject);
                case "equals":
                    return jdbcObject == args[0];
                case "getURL":
                    return "jdbc:orders://localhost:5432/orders";
                default:
            }
            // This recursion is what lets a chain of JDBC calls go on to any depth without a real
            // driver.
            if (returned.isInterface() && returned.getName().startsWith("java.sql.")) {
                return Proxy.newProxyInstance(returned.getClassLoader(), new Class<?>[]{returned}, this);
            }
            if (returned == String.class) {
                return "orders";
            }
            // An int returns 1 and a boolean returns false. Every other type, including other
            // primitives, gets null.
            return returned == int.class ? (Object) 1 : returned == boolean.class ? (Object) false : null;
        }
    };

    /**
     * The logger interceptor the controller configures for a custom logger; the name of the logger, which it reads
     * by a method of blank name, is handed here.
     */
    public static class NamedLoggerInterceptor extends CustomLoggerInterceptor {
        /**
         * The target is the AppLogger instance, whose toString returns the name given at
         * construction, so the Order's logger is named "orders".
         */
        protected String getLoggerName(Object target) {
            return target.toString();
        }
    }

    /**
     * The transaction monitor as the service's start leaves it, with an engine of its own, the kernel's entry and exit
     * points and a POJO discovery.
     */
    private static BciEngineService startTransactionMonitor() throws Exception {
        // a registered, enabled agent's channel and configuration: yes, and a name for each name asked
        IConfigurationChannel channel = Answering.answering(IConfigurationChannel.class, "orders");
        IConfigManager configManager = Answering.answering(IConfigManager.class, channel, "orders");
        // The engine is created before the monitor is initialized because the same instance goes
        // into initialize and is returned for binding and weaving.
        BciEngineService engine = new BciEngineService(null);
        // The config notifier of the context started here feeds the metric reporting set up below.
        com.fenvetra.ee.agent.appagent.kernel.AgentContext kernelMetrics = RunningKernel.start();
        // With a null target, the field set is AgentBootstrap's loadedAgent. It gets a fresh
        // TransactionMonitorKernel.
        RunningKernel.set(null, AgentBootstrap.class, "loadedAgent", new TransactionMonitorKernel());
        AgentContext context = AgentContext.getInstance();
        // The service's agent context must be set before initialize, which is handed the same
        // context.
        TransactionMonitorService4.setAgentContext(context);
        TransactionMonitorService4.getTransactionMonitor().initialize(null, context, null, snapshotServiceNotStarted(), configManager, engine, AgentConfiguration.getScheduler());
        TransactionMonitorService4.getTransactionMonitor().startMetricReporting(context, kernelMetrics.getConfigNotifier());
        ConcurrentKeyedMap<String, BackendConfigurable> customBackends = new ConcurrentKeyedMap<String, BackendConfigurable>();
        // This fills the service's static entry point delegates and backend configurables.
        // customBackends starts empty and is passed again to the backend registry below.
        new TransactionMonitorKernel().initExitPointHandlers(TransactionMonitorService4.entryPointDelegates,
                TransactionMonitorService4.backendConfigurables, customBackends, context);
        // the backend discovery the controller sends for database calls: its default rule
        TransactionMonitorService4.getTransactionMonitor().getBackendRegistry().configure(Collections.singletonList(BackendDiscoveryDefaults.JDBC_CONFIG),
                TransactionMonitorService4.backendConfigurables, customBackends);
        // Discovery is on, so an Order entry that no custom rule names still begins a transaction.
        configurePojoDiscovery(context, true);
        // This replaces the service's agent API with one built on the same config manager and
        // scheduler. The two zeros are the arguments that a later test sets to 30 and 300.
        TransactionMonitorService4.transactionAgentApi = new TransactionAgent(configManager, AgentConfiguration.getScheduler(), 0, 0,
                TransactionMonitorService4.getTransactionMonitor());
        return engine;
    }

    @Test(timeout = 20000)
    public void transactionStartsOnAFreshThread() throws Exception {
        BciEngineService engine = startTransactionMonitor();
        bind(engine, binding(TARGET, "run", PojoEntryPointInterceptor.class),
                binding(TransactionMonitoringApp.ConnectionPool.class.getName(), "getConnection", GetConnectionInterceptor.class),
                binding(TransactionMonitoringApp.AppLogger.class.getName(), "error", NamedLoggerInterceptor.class));
        // The first run meets an unknown database and can only record the call as unresolved.
        runOnFreshThread(engine, TARGET);
        // the database is a backend the controller does not know yet: the next exchange with the controller asks
        // for it, and the controller's answer gives it its id
        List<UnresolvedBackendCallInfo> asked = AgentContext.getInstance().getBusinessTransactionRegistry().getExitCallRegistry().buildUnresolvedCalls(false);
        assertEquals(TransactionExitPointType.JDBC, asked.get(0).getResolutionInfo().getExitPointType());
        // The id the controller would assign, 7, is set reflectively on the asked call. The answer
        // below then applies it, so later calls on this backend fall under "7".
        RunningKernel.set(asked.get(0), UnresolvedBackendCallInfo.class, "id", 7L);
        RecordRequest answer = new RecordRequest(null, null, 0, null);
        answer.setUnresolvedBackendCalls(asked);
        AgentContext.getInstance().getBusinessTransactionRegistry().getExitCallConfig().apply(new DiscoveryResult(answer));

        // the business transaction's calls are reported on node 0, as the controller has not registered it
        String transactionCalls = new CounterMetricKey(0L, BTPerformanceCounterType.CALLS_PER_MIN).toMetric().getName();
        Map<String, long[]> reported = RunningKernel.start().getMetricRegistry();
        // The second slot of the reported value is read before the second run, so the check
        // further down measures only that run.
        long callsBefore = reported.get(transactionCalls)[1];
        runOnFreshThread(engine, TARGET);
        TransactionContext transaction = seen.get();
        assertEquals(TARGET, transaction.getBusinessTransaction().getName());
        // One error, from the AppLogger.error call that NamedLoggerInterceptor intercepts.
        assertEquals(1, transaction.getErrorCount());
        assertTrue(transaction.isEnded());
        // Only the second run's database call, made after resolution, is counted under the
        // resolved id "7".
        assertEquals(1L, transaction.getBusinessTransaction().getExitCallStats().get(TransactionExitPointType.JDBC, "7")[0]);
        // the database call's node was the transaction's current node, and is not kept once the call ended
        assertNull(transaction.getCurrentNode());
        assertTrue(transaction.getTransactions().isEmpty());
        // The transaction's call count grows by exactly one for the second run.
        assertEquals(callsBefore + 1, reported.get(transactionCalls)[1]);
        // The backend shows one call and no error metric at all: the logged error belongs to the
        // transaction, not to the database call.
        assertEquals(1L, reported.get(databaseMetric(BTPerformanceCounterType.CALLS_PER_MIN, "7"))[1]);
        assertNull(reported.get(databaseMetric(BTPerformanceCounterType.ERRORS_PER_MIN, "7")));
    }

    /** The name of a metric of the application's calls to the database backend of the given id. */
    private static String databaseMetric(BTPerformanceCounterType counter, String backendId) {
        TransactionExitPointType jdbc = TransactionExitPointType.JDBC;
        // The key is built from this component's id, JDBC as both the type name and the display
        // name source, the backend id, and false for the final flag.
        return new ExitPointMetric(TransactionMonitorService4.getComponentId(), null, counter, jdbc, EnumUtil.typeName(jdbc, jdbc),
                backendId, EnumUtil.toDisplayName(jdbc, jdbc), false).toMetric().getName();
    }

    @Test(timeout = 20000)
    public void transactionTheStallCheckerEndedIsNotRecordedAgainByItsOwnEnd() throws Exception {
        BciEngineService engine = startTransactionMonitor();
        String order = TransactionMonitoringApp.AbandonedOrder.class.getName();
        // Only the entry is bound. AbandonedOrder ends its own transaction inside run, before the
        // entry interceptor's end runs.
        bind(engine, binding(order, "run", PojoEntryPointInterceptor.class));
        runOnFreshThread(engine, order);
        // the stall checker recorded the abandoned transaction's time itself: its return adds no second sample
        assertEquals(0L, seen.get().getBusinessTransaction().getMetrics().getResponseTimeAggregator().getCount());
    }

    @Test(timeout = 20000)
    public void entryThatTransientDiscoveryNamesStillEndsItsTransaction() throws Exception {
        BciEngineService engine = startTransactionMonitor();
        // the business transaction discovery a transient operation of the controller runs, for POJO entries
        TransientBTDiscoveryConfig discovery = new TransientBTDiscoveryConfig();
        // The transient discovery's config map is set reflectively to a single POJO entry with
        // discovery on and no excludes or custom rules.
        RunningKernel.set(discovery, TransientBTDiscoveryConfig.class, "configMap", Collections.singletonMap(TransactionEntryPointType.POJO,
                new TransactionMatchPointConfig(true, new MatchPointDiscoveryConfig(true, new PojoClassNameResolver(), new ExcludeRule[0]),
                        new HashSet<CustomMatchPointDefinition>())));
        // The runtime is allocated, and only its transient config provider is set, carrying the
        // discovery above.
        AgentRuntime runtime = RunningKernel.allocate(AgentRuntime.class);
        RunningKernel.set(runtime, AgentRuntime.class, "transientConfigProvider", new TransientConfigProvider());
        runtime.getTransientConfigProvider().setDiscoveryConfig(discovery);
        // The runtime is installed as AgentKernel3's shared instance so the entry sees the
        // transient discovery. The finally block removes it again, so no later test inherits it.
        RunningKernel.set(null, AgentKernel3.class, "sharedInstance", runtime);
        try {
            bind(engine, binding(TARGET, "run", PojoEntryPointInterceptor.class));
            runOnFreshThread(engine, TARGET);
        } finally {
            RunningKernel.set(null, AgentKernel3.class, "sharedInstance", null);
        }
        assertTrue(seen.get().isEnded());
    }

    @Test(timeout = 20000)
    public void entryACallerLeftABreadcrumbAtStillEndsItsTransaction() throws Exception {
        BciEngineService engine = startTransactionMonitor();
        // The binding is final so the thread can read the interceptor id that the commit in bind
        // gave it.
        final InterceptorBinding entry = binding(TARGET, "run", PojoEntryPointInterceptor.class);
        bind(engine, entry);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Object order = new TransactionMonitoringApp.Order();
                Object[] none = new Object[0];
                int id = entry.getInterceptorId();
                // This calls the registry's begin hook directly, as woven code would, with the
                // Order as target and no arguments. The returned flags are kept for the end.
                Object flags = FastInterceptorClassRegistryBoot.onMethodBegin(id, order, TARGET, "run", none);
                seen.set(AgentContext.getInstance().getCurrentTransaction());
                // a call from another application: the begin hands back the caller's breadcrumb, carrying its flags
                CrossAppBreadCrumb breadcrumb = new CrossAppBreadCrumb("caller", null, TransactionExitPointType.HTTP, null,
                        null, null, null, CrossAppBreadCrumb.CallType.SYNC);
                // The breadcrumb takes begin's flags as its target. It is then handed to the end
                // hook in place of those flags, and the transaction must still end.
                breadcrumb.setTarget(flags);
                FastInterceptorClassRegistryBoot.onMethodEnd(id, breadcrumb, order, TARGET, "run", none, null, null);
            }
        });
        thread.start();
        thread.join();
        assertTrue(seen.get().isEnded());
    }

    @Test(timeout = 20000)
    public void callThatNoRuleNamesStartsNoTransactionWhenDiscoveryIsOff() throws Exception {
        BciEngineService engine = startTransactionMonitor();
        // This reconfigures the POJO handler after the start, turning discovery off.
        configurePojoDiscovery(AgentContext.getInstance(), false);
        bind(engine, binding(TARGET, "run", PojoEntryPointInterceptor.class));
        // seen is static and may hold a context from an earlier test, so it is cleared before the
        // run.
        seen.set(null);
        runOnFreshThread(engine, TARGET);
        // Still null means Order's run found no current transaction.
        assertNull(seen.get());
    }

    @Test(timeout = 20000)
    public void forkedThreadCarriesTheCorrelationOfItsParentTransaction() throws Exception {
        BciEngineService engine = startTransactionMonitor();
        // the node of a custom async exit call is named in a loop that strips a prefix of blank name and so never
        // ends (TransactionNode.setName): the exit point is off here, the fork itself is kept all the same
        AgentContext.getInstance().getExitPointConfig().setDisabled(TransactionExitPointType.CUSTOM_ASYNC, true);
        // fork gets the custom async exit interceptor and the worker's run gets the exit call
        // handler, both enabled through workerBinding. The ForkingOrder entry begins the parent
        // transaction.
        bind(engine, workerBinding("fork", CustomAsyncExitInterceptor.class), workerBinding("run", ExitCallHandler.class),
                binding(TransactionMonitoringApp.ForkingOrder.class.getName(), "run", PojoEntryPointInterceptor.class));
        runOnFreshThread(engine, TransactionMonitoringApp.ForkingOrder.class.getName());
        ForkedThreadInfo fork = forkSeen.get();
        // The fork's parent is the very context that ForkingOrder saw as current.
        assertSame(seen.get(), fork.getParentContext());
        assertNotNull(fork.getTransactionId());
    }

    @Test(timeout = 20000)
    public void workForkedTwiceContinuesTheTransactionOfItsFirstFork() throws Exception {
        BciEngineService engine = startTransactionMonitor();
        AgentContext.getInstance().getExitPointConfig().setDisabled(TransactionExitPointType.CUSTOM_ASYNC, true);
        // Only fork is bound here. The worker is never started on a thread, so both forks happen
        // on the order's thread.
        bind(engine, workerBinding("fork", CustomAsyncExitInterceptor.class),
                binding(TransactionMonitoringApp.ForkingTwiceOrder.class.getName(), "run", PojoEntryPointInterceptor.class));
        runOnFreshThread(engine, TransactionMonitoringApp.ForkingTwiceOrder.class.getName());
        // the second fork keeps the exit call of the first: the thread continues the transaction by its correlation
        assertEquals(firstForkSeen.get(), forkSeen.get().getTransactionId());
    }

    @Test(timeout = 20000)
    public void threadThatEndsItsTransactionRunsNoneAfterwards() throws Exception {
        startTransactionMonitor();
        final AtomicReference<TransactionContext> running = new AtomicReference<TransactionContext>();
        final AtomicReference<Boolean> ended = new AtomicReference<Boolean>();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // The transaction is begun as originating with a null identifier. It is then ended
                // through the continuing-end call, which must still report true.
                TransactionMonitorService4.transactionAgentApi.beginOriginatingTransactionAndAddCurrentThread("Checkout", null);
                seen.set(AgentContext.getInstance().getCurrentTransaction());
                ended.set(TransactionMonitorService4.transactionAgentApi.endContinuingTransactionAndRemoveCurrentThread());
                // Nothing is current on the thread once the end has removed it.
                running.set(AgentContext.getInstance().getCurrentTransaction());
            }
        });
        thread.start();
        thread.join();
        assertNotNull(seen.get());
        assertTrue(ended.get());
        assertNull(running.get());
    }

    @Test(timeout = 20000)
    public void threadEndsTheOriginatingTransactionItBeganByItsIdentifier() throws Exception {
        startTransactionMonitor();
        final TransactionAgent api = (TransactionAgent) TransactionMonitorService4.transactionAgentApi;
        final AtomicReference<String> identifier = new AtomicReference<String>();
        final AtomicReference<Boolean> ended = new AtomicReference<Boolean>();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // The identifier given at begin is the one that getUniqueIdentifierForTransaction
                // must hand back on the same thread.
                api.beginOriginatingTransactionAndAddCurrentThread("Checkout", "order-2");
                identifier.set(api.getUniqueIdentifierForTransaction());
                ended.set(api.endOriginatingTransactionAndRemoveCurrentThread());
            }
        });
        thread.start();
        thread.join();
        assertEquals("order-2", identifier.get());
        assertTrue(ended.get());
    }

    @Test
    public void aTransactionHandedToAnotherThreadIsContinuedThere() throws Exception {
        startTransactionMonitor();
        final TransactionAgent api = (TransactionAgent) TransactionMonitorService4.transactionAgentApi;
        // The transaction is begun and looked up on another thread that has already finished, so
        // the worker below continues a transaction its own thread never began.
        final com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2 handed = beganOnAnotherThread(api, "order-3");
        final AtomicReference<Object> continued = new AtomicReference<Object>();
        Thread worker = new Thread(new Runnable() {
            public void run() {
                // A non-null result means the worker took the transaction up from the correlation
                // alone.
                continued.set(api.continueTransaction(handed));
            }
        });
        worker.start();
        worker.join();
        assertNotNull(continued.get());
    }

    @Test(timeout = 20000)
    public void aTransactionContinuedOnAnotherThreadIsEndedThere() throws Exception {
        startTransactionMonitor();
        final TransactionAgent api = (TransactionAgent) TransactionMonitorService4.transactionAgentApi;
        final com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2 handed = beganOnAnotherThread(api, "order-4");
        final AtomicReference<Boolean> ended = new AtomicReference<Boolean>();
        Thread worker = new Thread(new Runnable() {
            public void run() {
                api.continueTransaction(handed);
                // The end is made on the thread that only continued the transaction, and it must
                // report true.
                ended.set(api.endContinuingTransactionAndRemoveCurrentThread());
            }
        });
        worker.start();
        worker.join();
        assertTrue(ended.get());
    }

    @Test(timeout = 20000)
    public void monitoringSwitchedOffAndOnKeepsTheTimeOfItsCheckForAbandonedTransactions() throws Exception {
        startTransactionMonitor();
        // A config manager is built the same way as in startTransactionMonitor, for the service
        // and agent built here.
        IConfigManager configManager = Answering.answering(IConfigManager.class, Answering.answering(IConfigurationChannel.class, "orders"), "orders");
        final List<Runnable> checks = new java.util.ArrayList<Runnable>();
        // This scheduler records the first argument of every call as the Runnable it was given and
        // schedules nothing. The test therefore runs the abandoned-transaction check itself, at a
        // moment it chooses.
        Scheduler scheduler = (Scheduler) Proxy.newProxyInstance(Scheduler.class.getClassLoader(), new Class<?>[]{Scheduler.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                checks.add((Runnable) args[0]);
                return null;
            }
        });
        // The service is allocated, and only its service context is given, carrying the config
        // manager and the recording scheduler.
        TransactionMonitorService4 service = RunningKernel.allocate(TransactionMonitorService4.class);
        service.serviceContext = Answering.answering(ServiceContext2.class, Answering.answering(IKernel.class, configManager), scheduler);
        // transactions begun by name are ended as abandoned after 30 seconds
        TransactionMonitorService4.transactionAgentApi = new TransactionAgent(configManager, scheduler, 30, 300, TransactionMonitorService4.getTransactionMonitor());
        try {
            TransactionMonitorService4.monitoringEnabled = false;
            // The API is switched while monitoring is off. The finally block turns the flag back
            // on even if the switch throws, so later tests find monitoring enabled.
            service.switchAgentApi();
        } finally {
            TransactionMonitorService4.monitoringEnabled = true;
        }
        // Switching again with monitoring on records another check with the scheduler. The last
        // one recorded is the one run below.
        service.switchAgentApi();
        // The API is read again after the switches rather than reusing the instance built above.
        final TransactionAgent api = (TransactionAgent) TransactionMonitorService4.transactionAgentApi;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // The transaction is begun without adding the current thread, so it stays
                // reachable by its identifier after the thread ends.
                api.beginOriginatingTransaction("Checkout", "order-5");
            }
        });
        thread.start();
        thread.join();
        TransactionContext transaction = api.getThreadContext().lookup(
                new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SessionKey("order-5", false));
        // The sleep lets a few milliseconds pass. With 30 seconds allowed, a transaction about 5
        // ms old must still be active when the check runs.
        Thread.sleep(5);
        checks.get(checks.size() - 1).run();
        assertTrue(transaction.isActive());
    }

    /**
     * The correlation of the originating transaction another thread began through the agent's API under the given
     * identifier, as that thread hands it on.
     */
    private static com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2 beganOnAnotherThread(
            final TransactionAgent api, final String identifier) throws Exception {
        final AtomicReference<com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2> handed =
                new AtomicReference<com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2>();
        Thread origin = new Thread(new Runnable() {
            public void run() {
                api.beginOriginatingTransaction("Checkout", identifier);
                // The correlation is taken on the beginning thread and kept in handed. It is read
                // only after the join.
                handed.set(api.getThreadContext().lookup(
                        new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SessionKey(identifier, false)).getCorrelation());
            }
        });
        origin.start();
        origin.join();
        return handed.get();
    }

    /** Commits the bindings to the engine in one instrumentation session. */
    private static void bind(BciEngineService engine, InterceptorBinding... bindings) throws Exception {
        // The bindings take effect on commit, and interceptor ids are read from them only after
        // this call returns.
        InstrumentationSession session = new InstrumentationSession(logger, engine);
        session.begin();
        for (InterceptorBinding binding : bindings) {
            session.addBinding(binding);
        }
        session.commit();
    }

    /** The binding of the method of the named class to the interceptor. */
    private static InterceptorBinding binding(String className, String method, Class<?> interceptor) {
        // The matcher names a single method of the class.
        return new InterceptorBinding(new MethodMatcher2(className, new String[]{method}), interceptor);
    }

    /** The binding of the worker's method to the interceptor, with options that enable it. */
    private static InterceptorBinding workerBinding(String method, Class<?> interceptor) {
        // The options enable the binding on the worker's methods.
        InterceptorOptions options = new InterceptorOptions();
        options.setEnabled(true);
        InterceptorBinding binding = binding(TransactionMonitoringApp.Worker.class.getName(), method, interceptor);
        binding.setOptions(options);
        return binding;
    }

    private static void runOnFreshThread(BciEngineService engine, String className) throws Exception {
        // The class is loaded through a loader that the engine weaves, and built by its
        // no-argument constructor. The join below makes what it stored visible before the test
        // reads it.
        Runnable order = (Runnable) WovenClasses.weaving(engine, TransactionMonitoringApp.class).loadClass(className).newInstance();
        Thread thread = new Thread(order);
        thread.start();
        thread.join();
    }

    /**
     * What the agent's POJO configuration (read from elements of blank names) would hand the POJO entry point: its
     * discovery, and a match point configuration with discovery on or off.
     */
    @SuppressWarnings("unchecked")
    private static void configurePojoDiscovery(AgentContext context, boolean discovery) throws Exception {
        // The POJO handler is found by the ordinal of its entry point type.
        Object pojo = TransactionMonitorService4.entryPointDelegates[TransactionEntryPointType.POJO.ordinal()];
        // stateHolder and matchPointConfig are private to AbstractMatchPointHandler, so both are
        // set through reflection.
        Field state = AbstractMatchPointHandler.class.getDeclaredField("stateHolder");
        state.setAccessible(true);
        ((ObjectHolder<Object>) state.get(pojo)).set(new PojoBusinessTransactionDefinition(context));
        Field config = AbstractMatchPointHandler.class.getDeclaredField("matchPointConfig");
        config.setAccessible(true);
        ((ObjectHolder<Object>) config.get(pojo)).set(new TransactionMatchPointConfig(true,
                new MatchPointDiscoveryConfig(discovery, new PojoClassNameResolver(), new ExcludeRule[0]), new HashSet<CustomMatchPointDefinition>()));
    }

    /**
     * The snapshot service as it stands before its start (which needs the running kernel): it has no snapshot engine,
     * so what the transaction hands it is logged and dropped.
     */
    private static SnapshotService4 snapshotServiceNotStarted() throws Exception {
        // The service is allocated without being started.
        return RunningKernel.allocate(SnapshotService4.class);
    }
}
