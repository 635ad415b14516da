/*
 * Weaves a subclass of the web services exit point into ServiceClient.invoke, calls the client
 * inside a transaction, and checks what the transaction recorded. It checks the node's tag, the
 * exit call's display name and the backend call count. Setup initializes the transaction monitor
 * with a new engine and the agent scheduler, then configures the web service exit call rule. After
 * that it binds the exit point to invoke and weaves the client. The subclass fixes the node name
 * and resolved value, so the assertions compare against known constants.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Test;

import java.util.Collections;

import static com.fenvetra.ee.agent.appagent.services.transactionmonitor.WovenClasses.unregistered;
import static com.fenvetra.ee.agent.appagent.services.transactionmonitor.WovenClasses.weave;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The web services exit point, woven into a client class, records the call the client makes in a transaction. */
public class WebServicesExitPointTest {

    private static final Logger logger = Logger.getLogger(WebServicesExitPointTest.class.getName());
    /**
     * SERVICE comes back as the exit call's display name and ENDPOINT as the node's tag.
     */
    private static final String SERVICE = "OrderService";
    private static final String ENDPOINT = "http://localhost:8080/orders";

    /** A web service client: it sends a request to its service. */
    public static class ServiceClient {
        /**
         * Returns its argument so the woven call completes normally.
         */
        public Object invoke(Object request) {
            return request;
        }
    }

    /**
     * The exit point as the bootstrap binds it, save for the service's name and address: the call data reads them
     * through WebServiceInfo's getOperationName and getSecondaryName, whose fields have blank names (each answers
     * ""), so they are handed here.
     */
    public static class AddressedExitPoint extends WebServicesExitPoint {
        @Override
        protected ExitCallContext createCallInfo(MethodExecutionEnvironment eventContext) {
            // An anonymous subclass overrides only these two getters; everything else comes from
            // WebServiceExitCallData.
            return new WebServiceExitCallData(eventContext) {
                @Override
                public String getNodeName() {
                    return SERVICE;
                }

                @Override
                public String getResolvedValue() {
                    return ENDPOINT;
                }
            };
        }
    }

    @After
    public void leaveTheTransaction() {
        AgentContext.getInstance().clearCurrentTransaction();
    }

    @Test
    public void aWebServiceCallMadeInATransactionIsRecordedInIt() throws Exception {
        Object client = weaveTheExitPointIntoTheClient();
        // The business transaction id 7 matches the other exit point tests; no assertion here
        // reads it.
        TransactionContext transaction = new TransactionContext(new BusinessTransaction2(7L, null, null), AgentContext.getInstance());
        AgentContext.getInstance().setCurrentTransaction(transaction);

        // The woven invoke runs the exit point around the call with "order" as the request.
        client.getClass().getMethod("invoke", Object.class).invoke(client, "order");

        // the exit call named the node the exit point stored in the transaction, from the service it calls, and
        // its business transaction counted the call to that backend
        TransactionNode node = transaction.getTransactions().get(0);
        assertEquals(ENDPOINT, node.getTag());
        assertEquals(SERVICE, node.getExitCallInfo().getDisplayName());
        // Exit call stats are keyed by exit point type and the exit call info's string form;
        // element 0 of the returned array must be 1 for one call.
        assertEquals(1L, transaction.getBusinessTransaction().getExitCallStats().get(TransactionExitPointType.WEB_SERVICE, String.valueOf(node.getExitCallInfo()))[0]);
        // Once the call returns, no node is left current in the transaction.
        assertNull(transaction.getCurrentNode());
    }

    private static Object weaveTheExitPointIntoTheClient() throws Exception {
        AgentContext context = AgentContext.getInstance();
        TransactionMonitorService4.setAgentContext(context);
        BciEngineService engine = new BciEngineService(null);
        // The monitor is initialized with an unregistered configuration manager, this test's
        // engine and the agent scheduler; the other arguments are null.
        TransactionMonitorService4.getTransactionMonitor().initialize(null, context, null, null, unregistered(IConfigManager.class), engine,
                AgentConfiguration.getScheduler());
        // the web service backend rules the exit call configuration hands the exit calls
        WebServiceExitCall3.configure4(Collections.singletonList(ExitCallRules.getWebServiceRule()), true);
        InstrumentationSession session = new InstrumentationSession(logger, engine);
        session.begin();
        session.addBinding(new InterceptorBinding(new MethodMatcher2(ServiceClient.class.getName(), new String[]{"invoke"}), AddressedExitPoint.class));
        session.commit();
        return weave(engine, ServiceClient.class).getDeclaredConstructor().newInstance();
    }
}
