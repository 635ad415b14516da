/*
 * Takes a monitored collection through the memory monitor's steps: its snapshot is registered,
 * then the registration task runs once before and once after answerIds maps its name to id 7.
 * After the collection grows, the diagnostics collect task hands that id to the leak checks, which
 * leakChecks records in growing. The proxy helper supplies the channel, scheduler and agent
 * context and answers the few calls that need a value. The two processPending calls must bracket
 * answerIds, since no id exists before the answer.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.kernel.RunningKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectTrackingService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorConfigUtil;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.ContentSummaryManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorBatchResolver;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.rest.controller.request.DiagnosticDataSource;
import com.fenvetra.ee.util.spi.Scheduler;
import org.junit.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;

public class CollectionGrowthTest {

    /**
     * Ids currently tracked. untrack removes by value through Long.valueOf, because remove(int)
     * would remove by index.
     */
    private final List<Long> growing = new ArrayList<Long>();

    private final ObjectTrackingService leakChecks = new ObjectTrackingService() {
        public boolean track(long objectId) {
            return growing.add(objectId);
        }

        public boolean untrack(long objectId) {
            return growing.remove(Long.valueOf(objectId));
        }
    };

    /** A monitored collection that keeps growing between two samples is handed to the leak checks. */
    @Test
    public void aGrowingCollectionIsTakenForLeakChecks() throws Exception {
        // Both calls change state shared by the whole JVM, and neither is undone here.
        RunningKernel.start();
        MonitorConfigUtil.setMonitoringEnabled(true);
        // Takes proxies for the channel, the scheduler and the agent context, a null, and the
        // recording leak checks.
        MemoryConfigApplier monitor = new MemoryConfigApplier(proxy(IConfigurationChannel.class), proxy(Scheduler.class),
                null, proxy(AgentContext.class), leakChecks);
        monitor.setOperationListener(new ContentSummaryManager(monitor, null, null));
        List<String> collection = new ArrayList<String>(Collections.singletonList("a"));
        String name = "java.util.ArrayList@growing";
        // The name also serves as the key that the controller's answer maps to an id. The size
        // recorded at registration is 1.
        monitor.registerSnapshot(new MemoryCacheEntry(collection, name, name, name, new HashMap<String, String>(),
                ApplicationDiagnosticDataType.COLLECTIONS, collection.size(), null, MemoryInfo.COLLECTION_TYPE.COLLECTION));
        ObjectRegistrationTask registration = new ObjectRegistrationTask(monitor, monitor);
        // Before the answer there is no id for the name; the pass after answerIds can register the
        // collection with id 7.
        registration.processPending();
        answerIds(Collections.singletonMap(name, 7L));
        registration.processPending();

        // The size goes from 1 to 3 before the diagnostics run, so the collection grew between the
        // two samples.
        collection.add("b");
        collection.add("c");
        new ObjectDiagnosticsCollectTask(monitor, monitor).collectDiagnostics();

        // Exactly one id was tracked, and it is the one from the answer.
        assertEquals(Collections.singletonList(7L), growing);
    }

    // the controller's answer to the diagnostic data the agent sent: the id of each key
    private static void answerIds(final Map<String, Long> ids) {
        // Answers getDiagnosticDataCounts with a map from COLLECTIONS to the given name-to-id map,
        // and every other call with null.
        ErrorBatchResolver.onResponseAll((DiagnosticDataSource) Proxy.newProxyInstance(
                DiagnosticDataSource.class.getClassLoader(), new Class<?>[]{DiagnosticDataSource.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return "getDiagnosticDataCounts".equals(method.getName())
                                ? Collections.singletonMap(ApplicationDiagnosticDataType.COLLECTIONS, ids) : null;
                    }
                }));
    }

    // The agent's service context, registered with the controller and enabled; what it answers is not read here
    @SuppressWarnings("unchecked")
    private static <T> T proxy(final Class<T> type) {
        // Returns true for isInitializedAndAgentEnabled, a supplier of null CommonServices for
        // getCommonServicesProvider, a fresh stub of the same kind for getKernel, and null
        // otherwise.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if ("isInitializedAndAgentEnabled".equals(method.getName())) {
                    return true;
                }
                if ("getCommonServicesProvider".equals(method.getName())) {
                    return new Supplier<CommonServices>() {
                        public CommonServices get() {
                            return null;
                        }
                    };
                }
                if ("getKernel".equals(method.getName())) {
                    return proxy(IKernel.class);
                }
                return null;
            }
        });
    }
}
