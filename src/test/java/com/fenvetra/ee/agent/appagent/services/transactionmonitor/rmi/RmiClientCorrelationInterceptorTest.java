/*
 * Weaves the RMI client correlation interceptor into InvocationFactory.createRemoteInvocation and
 * checks the attribute it writes into the returned invocation. Setup runs in a fixed order: the
 * agent context goes to the monitor, the monitor gets a configuration manager by reflection, and
 * the interceptor's string slots are filled. A session then binds the interceptor and commits, and
 * only then is the factory woven and instantiated. Each test sets, or leaves unset, the current
 * transaction before calling the factory through reflection. The After hook clears that
 * transaction because AgentContext is a shared singleton.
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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCorrelator;
import com.fenvetra.util.org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static com.fenvetra.ee.agent.appagent.services.transactionmonitor.WovenClasses.unregistered;
import static com.fenvetra.ee.agent.appagent.services.transactionmonitor.WovenClasses.weave;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The RMI client correlation interceptor, woven into a client class, puts the correlation header in the call it makes. */
public class RmiClientCorrelationInterceptorTest {

    private static final Logger logger = Logger.getLogger(RmiClientCorrelationInterceptorTest.class.getName());

    /** What a remote call carries to the server besides its arguments. */
    public static class Invocation {
        /**
         * Named to match the field name written into the interceptor at setup; public and final so
         * the test reads the map directly.
         */
        public final Map<String, Serializable> attributes = new HashMap<String, Serializable>();
    }

    public static class InvocationFactory {
        /**
         * The method the binding matches by name; it returns an empty Invocation, so any attribute
         * found afterwards was put there by the woven interceptor.
         */
        public Invocation createRemoteInvocation(Object methodCall) {
            return new Invocation();
        }
    }

    /**
     * Holds an instance of the class weave returns and is only ever called through reflection,
     * never through the InvocationFactory type compiled here.
     */
    private Object factory;

    @Before
    public void weaveTheInterceptorIntoTheClient() throws Exception {
        AgentContext context = AgentContext.getInstance();
        BciEngineService engine = new BciEngineService(null);
        // The agent context and the configuration manager are static monitor state, set here
        // before any woven call runs and shared with every other test in the JVM.
        TransactionMonitorService4.setAgentContext(context);
        giveTheMonitorAConfigurationManager(unregistered(IConfigManager.class));
        // Writes into the interceptor's static array in place, so these names stay set for every
        // later test in the same JVM.
        nameTheInvocationsAttributes("attributes", "correlation");
        InstrumentationSession session = new InstrumentationSession(logger, engine);
        // The session must go through begin, addBinding and commit in that order; the matcher
        // names the class by its binary name and the method by name only.
        session.begin();
        session.addBinding(new InterceptorBinding(new MethodMatcher2(InvocationFactory.class.getName(),
                new String[]{"createRemoteInvocation"}), RmiClientCorrelationInterceptor.class));
        session.commit();
        // The woven class is built through its no-argument constructor.
        factory = weave(engine, InvocationFactory.class).getDeclaredConstructor().newInstance();
    }

    @After
    public void leaveTheTransaction() {
        // Clearing keeps a transaction set in one test from being seen by the next, which would
        // break the empty-header test.
        AgentContext.getInstance().clearCurrentTransaction();
    }

    @Test
    public void aCallMadeInATransactionCarriesItsCorrelationHeader() throws Exception {
        // The business transaction's id is 7, the number the assertion later looks for in the
        // header text.
        TransactionContext transaction = new TransactionContext(new BusinessTransaction2(7L, null, null), AgentContext.getInstance());
        // The exit node of the remote call the invocation is made for. The correlator builds a header only for a node
        // that is not enabled (ExitCallCorrelator.buildExitPointHeader); a new node is enabled.
        TransactionNode remoteCall = new TransactionNode();
        remoteCall.setEnabled(false);
        transaction.setCurrentNode(remoteCall);
        // Set last, so the woven call sees this transaction with remoteCall as its current node.
        AgentContext.getInstance().setCurrentTransaction(transaction);

        String header = (String) createRemoteInvocation().attributes.get("correlation");

        // The header doubles as the failure message, so a failing run prints what was actually
        // written; it must contain both "7" and "RMI".
        assertTrue(header, header.contains("7") && header.contains("RMI"));
    }

    @Test
    public void aCallMadeOutsideOfTransactionsCarriesTheEmptyHeader() throws Exception {
        // With no current transaction, the interceptor still writes an attribute under the key,
        // and it must equal ExitCallCorrelator.emptyCorrelationHeader().
        assertEquals(ExitCallCorrelator.emptyCorrelationHeader(), createRemoteInvocation().attributes.get("correlation"));
    }

    private Invocation createRemoteInvocation() throws Exception {
        // The method is looked up on the woven class with its Object parameter; "call" is the
        // method-call argument, which the factory ignores.
        return (Invocation) factory.getClass().getMethod("createRemoteInvocation", Object.class).invoke(factory, "call");
    }

    /**
     * What the transaction monitor's initialize would set for the interceptors here: its configuration manager. Its
     * initialize also starts the metric reporting, which needs the running kernel.
     */
    private static void giveTheMonitorAConfigurationManager(IConfigManager configManager) throws Exception {
        // Sets the configManager field declared by TransactionMonitor directly on the monitor
        // instance, so initialize and its metric reporting never run.
        RunningKernel.set(TransactionMonitorService4.getTransactionMonitor(), TransactionMonitor.class, "configManager", configManager);
    }

    /** The field and key names of the invocation's attributes are blank in the interceptor (hidden strings). */
    private static void nameTheInvocationsAttributes(String field, String key) throws Exception {
        Field strings = RmiClientCorrelationInterceptor.class.getDeclaredField("strings");
        strings.setAccessible(true);
        // Passing null to get works only because strings is static; the array is changed in place,
        // so the interceptor keeps these names after this method returns.
        String[] names = (String[]) strings.get(null);
        names[6] = field;
        names[4] = key;
    }
}
