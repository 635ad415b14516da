/*
 * Runs both sides of an RMI call. The client interceptor, woven into InvocationFactory, writes the
 * correlation header into an invocation. The entry point interceptor is then called directly with
 * that invocation and must put the same header into CorrelationContext. The test first fills
 * string slots of both interceptors and sets up the monitor and a transaction whose current node
 * is disabled. It then makes the invocation and clears the transaction before the server side
 * runs. The After hook clears both the AgentContext and CorrelationContext singletons.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.kernel.RunningKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.util.org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Test;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static com.fenvetra.ee.agent.appagent.services.transactionmonitor.WovenClasses.unregistered;
import static com.fenvetra.ee.agent.appagent.services.transactionmonitor.WovenClasses.weave;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The RMI entry point reads the correlation header the client correlation interceptor put in the call. */
public class RmiEntryPointInterceptorTest {

    private static final Logger logger = Logger.getLogger(RmiEntryPointInterceptorTest.class.getName());

    /** What a remote call carries to the server besides its arguments. */
    public static class Invocation {
        /**
         * The map the client interceptor fills; getAttribute is the accessor whose name the test
         * writes into the entry point's slot 3.
         */
        public final Map<String, Serializable> attributes = new HashMap<String, Serializable>();

        public Serializable getAttribute(String key) {
            return attributes.get(key);
        }
    }

    public static class InvocationFactory {
        public Invocation createRemoteInvocation(Object methodCall) {
            return new Invocation();
        }
    }

    @After
    public void leaveTheCall() {
        AgentContext.getInstance().clearCurrentTransaction();
        // CorrelationContext is also a singleton; without this the correlation id read here would
        // carry over into later tests.
        CorrelationContext.getInstance().clear();
    }

    @Test
    public void theServerReadsTheHeaderTheClientPutInTheCall() throws Exception {
        // The header's name is hidden on both sides; the client's blank name is the one the server looks up.
        nameTheStrings(RmiClientCorrelationInterceptor.class, 6, "attributes");
        // The client writes under the first element of CorrelationHeaders.HEADER_NAME_ARGS, the
        // same header name the server side looks up.
        nameTheStrings(RmiClientCorrelationInterceptor.class, 4, (String) CorrelationHeaders.HEADER_NAME_ARGS[0]);
        nameTheStrings(RmiEntryPointInterceptor.class, 3, "getAttribute");
        TransactionMonitorService4.setAgentContext(AgentContext.getInstance());
        RunningKernel.set(TransactionMonitorService4.getTransactionMonitor(), TransactionMonitor.class, "configManager",
                unregistered(IConfigManager.class));
        TransactionContext transaction = new TransactionContext(new BusinessTransaction2(7L, null, null), AgentContext.getInstance());
        TransactionNode remoteCall = new TransactionNode();
        // As in the client test, the correlator builds a header only for a node that is not
        // enabled, and a new node is enabled.
        remoteCall.setEnabled(false);
        transaction.setCurrentNode(remoteCall);
        AgentContext.getInstance().setCurrentTransaction(transaction);
        Invocation invocation = createRemoteInvocation();
        // Cleared before the server side runs, so the entry point can only learn the correlation
        // from the invocation.
        AgentContext.getInstance().clearCurrentTransaction();
        // The invocation starts empty, so the first value in its map is what the woven call wrote,
        // whatever its key.
        Serializable header = invocation.attributes.values().iterator().next();

        // Called directly rather than woven: this is the target, "Service" and "invoke" are the
        // names, and the invocation is the only argument.
        new RmiEntryPointInterceptor().onMethodBeginTracked(this, "Service", "invoke", new Object[]{invocation}, 0);

        assertTrue(String.valueOf(header), String.valueOf(header).contains("RMI"));
        // The entry point must store exactly the client's header as the correlation id, not a
        // rebuilt copy.
        assertEquals(header, CorrelationContext.getInstance().getCorrelationId());
    }

    private static Invocation createRemoteInvocation() throws Exception {
        // Each call builds a new engine and session and weaves again, so no binding carries over
        // from an earlier weave.
        BciEngineService engine = new BciEngineService(null);
        InstrumentationSession session = new InstrumentationSession(logger, engine);
        session.begin();
        session.addBinding(new InterceptorBinding(new MethodMatcher2(InvocationFactory.class.getName(),
                new String[]{"createRemoteInvocation"}), RmiClientCorrelationInterceptor.class));
        session.commit();
        Object factory = weave(engine, InvocationFactory.class).getDeclaredConstructor().newInstance();
        return (Invocation) factory.getClass().getMethod("createRemoteInvocation", Object.class).invoke(factory, "call");
    }

    /** Hands a blank name of the interceptor (hidden string) the value it would carry. */
    private static void nameTheStrings(Class<?> interceptor, int index, String value) throws Exception {
        Field strings = interceptor.getDeclaredField("strings");
        strings.setAccessible(true);
        ((String[]) strings.get(null))[index] = value;
    }
}
