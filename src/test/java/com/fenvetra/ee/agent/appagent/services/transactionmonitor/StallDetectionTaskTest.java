/*
 * Runs StallDetectionTask once over a map that holds one transaction started 31 minutes ago. It
 * checks that the task removes the transaction from the map and passes it to its observers. Every
 * collaborator is a proxy built by stub, which answers named methods with fixed values and
 * forwards any other call to what WovenClasses.unregistered gives.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetrics;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;

public class StallDetectionTaskTest {

    /**
     * This is the map the task scans: each active transaction context with its ThreadTimer. The
     * task removes entries from it.
     */
    private final ConcurrentKeyedMap<TransactionContext2, ThreadTimer> active = new ConcurrentKeyedMap<TransactionContext2, ThreadTimer>();
    private TransactionContext transaction;
    private StallDetectionTask task;

    /** A stand-in that gives these answers by method name and, for any other method, what an unregistered part gives. */
    private static <T> T stub(Class<T> type, Map<String, ?> answers) {
        T unregistered = WovenClasses.unregistered(type);
        // Answers are looked up by method name only, so all overloads of a name share one answer.
        // Other calls are forwarded with their arguments.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
                answers.containsKey(method.getName()) ? answers.get(method.getName()) : method.invoke(unregistered, args)));
    }

    /** A transaction that has run for 31 minutes, of a business transaction with a stall limit but too few samples for one. */
    @Before
    public void startAbandonedTransaction() {
        StallConfiguration stall = new StallConfiguration();
        stall.setBtSLAViolationMultiplier(1);
        Map<String, Object> metrics = new HashMap<String, Object>();
        metrics.put("isEnabled", true);
        metrics.put("getStallConfiguration", stall);
        // Uses the aggregate of a new BusinessTransactionMetrics, so no samples stand behind the
        // stall limit.
        metrics.put("getAggregate", new BusinessTransactionMetrics().getAggregate());
        BusinessTransaction2 bt = new BusinessTransaction2(1L, stub(TransactionMetrics.class, metrics), null);
        transaction = stub(TransactionContext.class, Collections.singletonMap("getBusinessTransaction", bt));
        // The start time is 31 * 60 * 1000 = 1,860,000 ms before now.
        active.put(transaction, new ThreadTimer(Thread.currentThread(), AgentIdentity.now() - 31 * 60 * 1000L, null));
        // The channel reports the agent as initialized and enabled. The thresholds provider and
        // snapshot service answer only with unregistered defaults.
        task = new StallDetectionTask(active, stub(IConfigurationChannel.class, Collections.singletonMap("isInitializedAndAgentEnabled", true)),
                stub(CurrentMinuteThresholdsProvider.class, Collections.emptyMap()), stub(SnapshotService.class, Collections.emptyMap()));
    }

    @Test
    public void aTransactionPastTheAbandonLimitIsRemovedAndItsObserversAreTold() {
        AtomicReference<Object> told = new AtomicReference<Object>();
        // The observer stores its second argument, the abandoned transaction.
        task.addObserver((observable, abandoned) -> told.set(abandoned));
        task.run();
        // After one run the map is empty, and the observer received the very same transaction
        // object.
        assertTrue(active.isEmpty());
        assertSame(transaction, told.get());
    }
}
