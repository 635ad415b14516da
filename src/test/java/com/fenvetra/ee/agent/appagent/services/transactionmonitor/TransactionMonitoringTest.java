package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.TransactionMonitorKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractMatchPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionAgent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.CustomLoggerInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoBusinessTransactionDefinition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoClassNameResolver;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.spi.ObjectHolder;
import com.fenvetra.util.org.apache.log4j.Logger;
import org.junit.Test;
import sun.misc.Unsafe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class TransactionMonitoringTest {

    private static final Logger logger = Logger.getLogger(TransactionMonitoringTest.class.getName());
    private static final String TARGET = TransactionMonitoringApp.Order.class.getName();

    /** What the woven classes saw, kept outside of them (they are defined by a loader of their own). */
    public static final AtomicReference<TransactionContext> seen = new AtomicReference<TransactionContext>();
    public static final AtomicReference<ForkedThreadInfo> forkSeen = new AtomicReference<ForkedThreadInfo>();

    /**
     * The logger interceptor the controller configures for a custom logger; the name of the logger, which it reads
     * by a method of blank name, is handed here.
     */
    public static class NamedLoggerInterceptor extends CustomLoggerInterceptor {
        protected String getLoggerName(Object target) {
            return target.toString();
        }
    }

    /** Answers what a registered, enabled agent's channel and configuration answer: yes, a name for each name asked, no more. */
    @SuppressWarnings("unchecked")
    private static <T> T answering(Class<T> type, final Object channel) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> returned = method.getReturnType();
            if (returned == boolean.class) {
                return true;
            }
            if (returned == IConfigurationChannel.class) {
                return channel;
            }
            if (returned == String.class) {
                return method.getName();
            }
            if (returned == int.class || returned == long.class) {
                return returned == int.class ? (Object) 0 : (Object) 0L;
            }
            return null;
        });
    }

    /**
     * The transaction monitor as the service's start leaves it, with an engine of its own, the kernel's entry and exit
     * points and a POJO discovery.
     */
    private static BciEngineService startTransactionMonitor() throws Exception {
        IConfigurationChannel channel = answering(IConfigurationChannel.class, null);
        IConfigManager configManager = answering(IConfigManager.class, channel);
        BciEngineService engine = new BciEngineService(null);
        AgentContext context = AgentContext.getInstance();
        TransactionMonitorService4.setAgentContext(context);
        TransactionMonitorService4.getTransactionMonitor().initialize(null, context, null, snapshotServiceNotStarted(), configManager, engine, AgentConfiguration.getScheduler());
        new TransactionMonitorKernel().initExitPointHandlers(TransactionMonitorService4.entryPointDelegates,
                TransactionMonitorService4.backendConfigurables, new ConcurrentKeyedMap<String, BackendConfigurable>(), context);
        configurePojoDiscovery(context, true);
        TransactionMonitorService4.transactionAgentApi = new TransactionAgent(configManager, AgentConfiguration.getScheduler(), 0, 0,
                TransactionMonitorService4.getTransactionMonitor());
        return engine;
    }

    @Test(timeout = 20000)
    public void transactionStartsOnAFreshThread() throws Exception {
        BciEngineService engine = startTransactionMonitor();
        InstrumentationSession session = new InstrumentationSession(logger, engine);
        session.begin();
        session.addBinding(new InterceptorBinding(new MethodMatcher2(TARGET, new String[]{"run"}), PojoEntryPointInterceptor.class));
        session.addBinding(new InterceptorBinding(new MethodMatcher2(TransactionMonitoringApp.AppLogger.class.getName(), new String[]{"error"}), NamedLoggerInterceptor.class));
        session.commit();
        runOnFreshThread(engine, TARGET);
        TransactionContext transaction = seen.get();
        assertEquals(TARGET, transaction.getBusinessTransaction().getName());
        assertEquals(1, transaction.getErrorCount());
        assertTrue(transaction.isEnded());
    }

    @Test(timeout = 20000)
    public void callThatNoRuleNamesStartsNoTransactionWhenDiscoveryIsOff() throws Exception {
        BciEngineService engine = startTransactionMonitor();
        configurePojoDiscovery(AgentContext.getInstance(), false);
        InstrumentationSession session = new InstrumentationSession(logger, engine);
        session.begin();
        session.addBinding(new InterceptorBinding(new MethodMatcher2(TARGET, new String[]{"run"}), PojoEntryPointInterceptor.class));
        session.commit();
        seen.set(null);
        runOnFreshThread(engine, TARGET);
        assertNull(seen.get());
    }

    @Test(timeout = 20000)
    public void forkedThreadCarriesTheCorrelationOfItsParentTransaction() throws Exception {
        BciEngineService engine = startTransactionMonitor();
        // the node of a custom async exit call is named in a loop that strips a prefix of blank name and so never
        // ends (TransactionNode.setName): the exit point is off here, the fork itself is kept all the same
        AgentContext.getInstance().getExitPointConfig().setDisabled(TransactionExitPointType.CUSTOM_ASYNC, true);
        InstrumentationSession session = new InstrumentationSession(logger, engine);
        session.begin();
        InterceptorOptions options = new InterceptorOptions();
        options.setEnabled(true);
        InterceptorBinding start = new InterceptorBinding(new MethodMatcher2(TransactionMonitoringApp.Worker.class.getName(), new String[]{"fork"}), CustomAsyncExitInterceptor.class);
        start.setOptions(options);
        session.addBinding(start);
        InterceptorBinding run = new InterceptorBinding(new MethodMatcher2(TransactionMonitoringApp.Worker.class.getName(), new String[]{"run"}), ExitCallHandler.class);
        run.setOptions(options);
        session.addBinding(run);
        session.addBinding(new InterceptorBinding(new MethodMatcher2(TransactionMonitoringApp.ForkingOrder.class.getName(), new String[]{"run"}), PojoEntryPointInterceptor.class));
        session.commit();
        runOnFreshThread(engine, TransactionMonitoringApp.ForkingOrder.class.getName());
        ForkedThreadInfo fork = forkSeen.get();
        assertSame(seen.get(), fork.getParentContext());
        assertNotNull(fork.getTransactionId());
    }

    private static void runOnFreshThread(BciEngineService engine, String className) throws Exception {
        Runnable order = (Runnable) new TransformingLoader(engine).loadClass(className).newInstance();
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
        Object pojo = TransactionMonitorService4.entryPointDelegates[TransactionEntryPointType.POJO.ordinal()];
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
        Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        return (SnapshotService4) ((Unsafe) unsafe.get(null)).allocateInstance(SnapshotService4.class);
    }

    private static byte[] readClass(String name) throws IOException {
        InputStream in = TransactionMonitoringTest.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    /** Defines the application's classes itself, from their class files passed through the engine's transformer. */
    private static final class TransformingLoader extends ClassLoader {
        private final BciEngineService engine;

        TransformingLoader(BciEngineService engine) {
            super(TransactionMonitoringTest.class.getClassLoader());
            this.engine = engine;
        }

        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.startsWith(TransactionMonitoringApp.class.getName())) {
                return super.loadClass(name, resolve);
            }
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                try {
                    byte[] classfile = readClass(name);
                    byte[] transformed = engine.transform(this, name.replace('.', '/'), null, null, classfile);
                    byte[] used = transformed != null ? transformed : classfile;
                    loaded = defineClass(name, used, 0, used.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
            return loaded;
        }
    }
}
