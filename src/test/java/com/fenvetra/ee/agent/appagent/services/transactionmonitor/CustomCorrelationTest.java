/*
 * Tests two custom correlation interceptors on a transaction monitor that bind() sets up with its
 * own BciEngineService and one interceptor binding under ID. bind() must come first in each test,
 * because it starts the kernel and initializes the monitor. The first test marks the current
 * thread as an application thread and expects onMethodBeginTracked to return null. The second test
 * gives the exit interceptor a gatherer config with a blank type and replaces the static
 * TransactionAgentApi with a recording proxy. It then expects no API call when a method with no
 * invoked object ends.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.RunningKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciConfigurable;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static com.fenvetra.ee.agent.appagent.kernel.Answering.answering;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The custom correlation interceptors, called for a method their binding's configuration names. */
public class CustomCorrelationTest {

    /**
     * The binding is registered under this id, and each tracked call passes it back so the
     * interceptor's configuration can be found.
     */
    private static final int ID = 4711;

    /** The transaction monitor with an engine of its own, holding one binding of the interceptor that carries the configuration. */
    private static void bind(AMethodInterceptor interceptor, BciConfigurable configuration) throws Exception {
        // Builds the channel and config manager with answering; the channel is handed to the
        // config manager.
        IConfigurationChannel channel = answering(IConfigurationChannel.class, "orders");
        IConfigManager configManager = answering(IConfigManager.class, channel, "orders");
        // The kernel is started before the context is fetched and given to
        // TransactionMonitorService4.
        RunningKernel.start();
        AgentContext context = AgentContext.getInstance();
        TransactionMonitorService4.setAgentContext(context);
        BciEngineService engine = new BciEngineService(null);
        // Initializes the static transaction monitor with this engine, so interceptor lookups go
        // through the registry that the binding is added to below.
        TransactionMonitorService4.getTransactionMonitor().initialize(null, context, null,
                RunningKernel.allocate(SnapshotService4.class), configManager, engine, AgentConfiguration.getScheduler());
        // The binding is for the interceptor's class and carries the test's configuration. It is
        // registered under ID.
        InterceptorBinding binding = new InterceptorBinding(null, interceptor.getClass());
        binding.setConfigHolder(configuration);
        binding.setInterceptor(interceptor, ID);
        engine.getInterceptorRegistry().addBinding(binding);
    }

    @Test
    public void callStackWithoutGathererStartsNothing() throws Exception {
        CustomCorrelationInterceptor2 interceptor = new CustomCorrelationInterceptor2();
        // The CallStackMatchHolder wraps a new TransactionConfigHolder, so no data gatherer is
        // configured.
        bind(interceptor, new CallStackMatchHolder(new TransactionConfigHolder()));
        // the application's threads are told from the agent's by name prefixes that are blank: this one is the application's
        Field internalThread = InterceptionGuard.class.getDeclaredField("internalThread");
        // InterceptionGuard's static thread local marks agent-internal threads. Setting it to
        // FALSE makes this thread count as the application's for the call below.
        internalThread.setAccessible(true);
        ((ThreadLocal<Boolean>) internalThread.get(null)).set(Boolean.FALSE);

        // A null result means nothing was started for the call.
        assertNull(interceptor.onMethodBeginTracked(this, "Orders", "place", new Object[0], ID));
    }

    @Test
    public void exitWithoutGatheredObjectMakesNoExitCall() throws Exception {
        final MethodInvocationDataGathererConfig invokedObject = new MethodInvocationDataGathererConfig();
        // The gatherer type is set blank.
        invokedObject.setGathererType("");
        CustomXmlExitInterceptor interceptor = new CustomXmlExitInterceptor();
        // The overrides supply the gatherer config above and a blank name source.
        bind(interceptor, new TransactionRegistryLookup(new AgentConfigFlags() {
            public MethodInvocationDataGathererConfig getGathererConfig() {
                return invokedObject;
            }

            public String getNameSource() {
                return "";
            }
        }));
        final List<String> calls = new ArrayList<String>();
        // Replaces the static field with a proxy that records each method name and returns null,
        // so any exit call would show up in calls.
        TransactionMonitorService4.transactionAgentApi = (TransactionAgentApi) Proxy.newProxyInstance(TransactionAgentApi.class.getClassLoader(),
                new Class<?>[] {TransactionAgentApi.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls.add(method.getName());
                        return null;
                    }
                });
        // Gives the current transaction context a runtime state from answering, so the end call
        // runs with a transaction state on this thread.
        AgentContext.getCurrent().getTransactionContext().setRuntimeState(answering(TransactionContext2.class));

        // a static method: no invoked object to gather
        interceptor.onMethodEndTracked(null, null, "Orders", "send", new Object[0], null, null, ID);
        // An empty list means no TransactionAgentApi method was called.
        assertEquals(new ArrayList<String>(), calls);
    }
}
