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

import static org.junit.Assert.assertNotNull;

public class TransactionMonitoringTest {

    private static final Logger logger = Logger.getLogger(TransactionMonitoringTest.class.getName());
    private static final String TARGET = Order.class.getName();

    /** The transaction the woven class saw running, kept outside of it (the class is defined by a loader of its own). */
    public static final AtomicReference<TransactionContext> seen = new AtomicReference<TransactionContext>();

    public static class Order implements Runnable {
        public void run() {
            seen.set(AgentContext.getInstance().getCurrentTransaction());
        }
    }

    /** Answers what a registered, enabled agent's channel and configuration answer: yes, and nothing else. */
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
            if (returned == int.class || returned == long.class) {
                return returned == int.class ? (Object) 0 : (Object) 0L;
            }
            return null;
        });
    }

    @Test
    public void transactionStartsOnAFreshThread() throws Exception {
        IConfigurationChannel channel = answering(IConfigurationChannel.class, null);
        IConfigManager configManager = answering(IConfigManager.class, channel);
        BciEngineService engine = new BciEngineService(null);
        AgentContext context = AgentContext.getInstance();
        TransactionMonitorService4.setAgentContext(context);
        TransactionMonitorService4.getTransactionMonitor().initialize(null, context, null, snapshotServiceNotStarted(), configManager, engine, AgentConfiguration.getScheduler());
        new TransactionMonitorKernel().initExitPointHandlers(TransactionMonitorService4.entryPointDelegates,
                TransactionMonitorService4.backendConfigurables, new ConcurrentKeyedMap<String, BackendConfigurable>(), context);
        configurePojoDiscovery(context);
        InstrumentationSession session = new InstrumentationSession(logger, engine);
        session.begin();
        session.addBinding(new InterceptorBinding(new MethodMatcher2(TARGET, new String[]{"run"}), PojoEntryPointInterceptor.class));
        session.commit();
        Runnable order = (Runnable) new TransformingLoader(engine).loadClass(TARGET).newInstance();
        Thread thread = new Thread(order);
        thread.start();
        thread.join();
        assertNotNull(seen.get());
    }

    /**
     * What the agent's POJO configuration (read from elements of blank names) would hand the POJO entry point: its
     * discovery, and a match point configuration with discovery on.
     */
    @SuppressWarnings("unchecked")
    private static void configurePojoDiscovery(AgentContext context) throws Exception {
        Object pojo = TransactionMonitorService4.entryPointDelegates[TransactionEntryPointType.POJO.ordinal()];
        Field state = AbstractMatchPointHandler.class.getDeclaredField("stateHolder");
        state.setAccessible(true);
        ((ObjectHolder<Object>) state.get(pojo)).set(new PojoBusinessTransactionDefinition(context));
        Field config = AbstractMatchPointHandler.class.getDeclaredField("matchPointConfig");
        config.setAccessible(true);
        ((ObjectHolder<Object>) config.get(pojo)).set(new TransactionMatchPointConfig(true,
                new MatchPointDiscoveryConfig(true, new PojoClassNameResolver(), new ExcludeRule[0]), new HashSet<CustomMatchPointDefinition>()));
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

    /** Defines the target class itself, from its class file passed through the engine's transformer. */
    private static final class TransformingLoader extends ClassLoader {
        private final BciEngineService engine;

        TransformingLoader(BciEngineService engine) {
            super(TransactionMonitoringTest.class.getClassLoader());
            this.engine = engine;
        }

        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.equals(TARGET)) {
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
