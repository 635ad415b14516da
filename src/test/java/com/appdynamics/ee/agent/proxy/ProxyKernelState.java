/*
 * Starts one kernel for all proxy tests and fills in, field by field, the registration channel,
 * configuration manager and transaction monitor context that the proxy's steps reach for. It also
 * registers transactions by id and exposes the kernel's metric registry to assertions.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.kernel.AgentBootstrap;
import com.fenvetra.ee.agent.appagent.kernel.RunningKernel;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.AgentConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.RegistrationConfigChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointMatchers;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.resolver.NodeNameSink;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.util.javaspecific.ClockImpl;

import java.util.Map;

import static com.fenvetra.ee.agent.appagent.kernel.RunningKernel.allocate;
import static com.fenvetra.ee.agent.appagent.kernel.RunningKernel.set;

/**
 * The state the proxy's start gives its kernel before the proxy serves a language agent. That start stops on blank
 * names (Proxy.java:172; the agent kernel's AgentConfig.java:57 and RegistrationConfigChannel's AgentConfig; the
 * proxy kernel's class is loaded by a blank name in AgentBootstrap), so the objects those constructors make are given
 * their fields here: the kernel's metric side, the registration channel and configuration manager, the transaction monitor's
 * context and business transaction registry, and the Python agent's kernel as the loaded agent.
 */
final class ProxyKernelState {

    /**
     * The kernel context from the first successful start; null means no start has finished, and
     * reportedMetrics needs it set.
     */
    private static com.fenvetra.ee.agent.appagent.kernel.AgentContext metrics;

    private ProxyKernelState() {
    }

    /**
     * Being synchronized with the null check, concurrent or repeated callers run the set-up once
     * and all get the same context.
     */
    static synchronized com.fenvetra.ee.agent.appagent.kernel.AgentContext start() throws Exception {
        if (metrics != null) {
            return metrics;
        }
        com.fenvetra.ee.agent.appagent.kernel.AgentContext created = RunningKernel.start();
        set(null, AgentBootstrap.class, "loadedAgent", new PythonAgentConfig());

        // The channel is completed before it is stored in the configuration manager and handed to
        // the registry below, so both see its holder and resolver.
        RegistrationConfigChannel channel = allocate(RegistrationConfigChannel.class);
        set(channel, RegistrationConfigChannel.class, "componentIdHolder", new ClockImpl());
        set(channel, RegistrationConfigChannel.class, "resolver",
                new NodeNameSink("standin-app", "standin-tier", "standin-node", true));
        AgentConfigManager configManager = allocate(AgentConfigManager.class);
        set(configManager, AgentConfigManager.class, "configChannel", channel);
        set(TransactionMonitorService4.getMonitor(), TransactionMonitor.class, "configManager", configManager);
        // The monitor service and the registry share this one context instance, the same one
        // registeredTransaction later reads the registry from.
        AgentContext context = AgentContext.getInstance();
        TransactionMonitorService4.setAgentContext(context);
        // The names callback ignores what it is given, and the exit call registry starts from the
        // default exit point filter.
        context.setBusinessTransactionRegistry(new BusinessTransactionRegistry(channel, names -> { },
                AgentConfiguration.getScheduler(), new ExitCallRegistry(context, ExitPointMatchers.defaultFilter()), context));
        // Recorded last: if any step above throws, metrics stays null and the next call runs the
        // whole set-up again.
        metrics = created;
        return created;
    }

    /** A business transaction the controller registered, as the registry keeps it. */
    static BusinessTransaction2 registeredTransaction(long id, String name) {
        // Each call builds a new PYTHON_WEB definition under the given id and name.
        BusinessTransaction definition = new BusinessTransaction(name, TransactionEntryPointType.PYTHON_WEB, 0L);
        definition.setId(id);
        BusinessTransaction2 transaction = BusinessTransaction2.fromBusinessTransaction(definition,
                AgentBootstrap.getAgent().createMetricsForId("1", id));
        // Stored by id; a second call with the same id replaces the earlier transaction in the
        // map.
        AgentContext.getInstance().getBusinessTransactionRegistry().getIdMap().put(id, transaction);
        return transaction;
    }

    /**
     * Throws a NullPointerException if start has not yet run.
     */
    static Map<String, long[]> reportedMetrics() {
        return metrics.getMetricRegistry();
    }
}
