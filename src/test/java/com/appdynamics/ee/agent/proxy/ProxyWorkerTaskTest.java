/*
 * Prepares the proxy kernel's transaction, error and backend configuration directly. It then runs
 * a ProxyWorkerTask against a ROUTER socket the test owns and feeds it one configuration request
 * through the static request queue. The reply frame is parsed as a ConfigResponse and checked for
 * the prepared match rule, the error configuration and a single HTTP backend, so each set-up step
 * maps to one assertion.
 */
package com.appdynamics.ee.agent.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import appdynamics.pb.PHPAgentProtobufs;
import com.appdynamics.ee.agent.proxy.kernel.ProxyAgentBase;
import com.appdynamics.ee.agent.proxy.standin.LanguageAgentStandIn;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendConfigurable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractMatchPointHandler;
import com.fenvetra.ee.controller.BackendDiscoveryDefaults;
import com.fenvetra.ee.controller.api.dto.PythonErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.spi.ObjectHolder;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import org.junit.Test;
import org.zeromq.ZMQ;

/**
 * A language agent's configuration request, taken off the proxy's request queue by its worker and answered through
 * the proxy service and its configuration handler. ZmqProxyAgent.initialize, which makes the queue and binds the
 * agent socket, stops on a blank instance name (Proxy is not initialised past Proxy.java:172): the test makes the queue
 * and binds the socket the workers answer on.
 */
public class ProxyWorkerTaskTest {

    @Test
    public void configurationRequestIsAnsweredWithTheMatchRulesAndTheErrorAndBackendSettings() throws Exception {
        // Shares the one kernel that ProxyKernelState starts for all proxy tests.
        ProxyKernelState.start();
        new AgentProxyService().setServiceContext(null);
        // what the kernel's registration of the interceptors does with the proxy's kernel
        ProxyAgentBase.getInstance().initExitPointHandlers(TransactionMonitorService4.entryPointDelegates,
                new BackendConfigurable[TransactionExitPointType.values().length],
                new ConcurrentKeyedMap<String, BackendConfigurable>(), AgentContext.getInstance());
        // An enabled servlet rule, stored straight into the PYTHON_WEB handler's private holder
        // under the name checkout, which the answer must carry back; the first true is what the
        // answer reports as enabled.
        ServletMatchRule rule = new ServletMatchRule();
        rule.setEnabled(true);
        matchPointConfig(TransactionMonitorService4.getEntryPointDelegate(TransactionEntryPointType.PYTHON_WEB))
                .set(new TransactionMatchPointConfig(true, null,
                        Collections.singleton(new CustomMatchPointDefinition("checkout", rule))));
        // what the controller's configuration answer hands the proxy's kernel
        ProxyAgentBase.getInstance().handleErrorConfig(new PythonErrorConfiguration(), null);
        // Only the HTTP defaults are configured, so the Python backend definition in the answer
        // has exactly one HTTP entry.
        TransactionMonitorService4.getMonitor().getBackendRegistry().configure(
                Collections.singleton(BackendDiscoveryDefaults.HTTP_CONFIG),
                new BackendConfigurable[TransactionExitPointType.values().length],
                new ConcurrentKeyedMap<String, BackendConfigurable>());

        ZMQ.Context context = ZMQ.context(1);
        ZMQ.Socket agentSocket = context.socket(ZMQ.ROUTER);
        // With a 5000 ms timeout, recv returns null instead of blocking forever, and the null then
        // fails assertNotNull.
        agentSocket.setReceiveTimeOut(5000);
        int port = agentSocket.bindToRandomPort("tcp://127.0.0.1");
        ArrayBlockingQueue<ProxyRequest> requests = new ArrayBlockingQueue<ProxyRequest>(10);
        // requestQueue is a static field, hence the null target; the test's queue replaces
        // whatever it held.
        Field queue = ZmqProxyAgent.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        queue.set(null, requests);
        // The worker connects to the test's ROUTER, so its reply comes back on agentSocket.
        Thread worker = new Thread(new ProxyWorkerTask(context, "tcp://127.0.0.1:" + port, "worker-0"));
        worker.setDaemon(true);
        worker.start();

        ProxyRequest request = new ProxyRequest();
        // The identity bytes come from the platform charset; for this ASCII text, the common
        // charsets all give the same bytes.
        request.setIdentityBytes("standin-node".getBytes());
        request.setPayload(LanguageAgentStandIn.configRequest().toByteArray());
        // add throws if the queue of ten is full; here it holds one request.
        requests.add(request);

        // A ROUTER puts the sender's identity frame before the message, so the loop drains frames
        // until the last one, which is the reply itself.
        byte[] frame = agentSocket.recv(0);
        while (frame != null && agentSocket.hasReceiveMore()) {
            frame = agentSocket.recv(0);
        }
        agentSocket.close();
        assertNotNull(frame);
        PHPAgentProtobufs.ConfigResponse answer = PHPAgentProtobufs.ConfigResponse.parseFrom(frame);

        assertTrue(answer.getTxConfig().getMatchPointConfig().getEnabled());
        assertEquals("checkout", answer.getTxConfig().getMatchPointConfig().getCustomMatches(0).getName());
        assertTrue(answer.hasErrorConfig());
        assertEquals(1, answer.getBackendConfig().getPythonDefinition().getHttpBackendConfigCount());
    }

    /**
     * Reads the protected holder of AbstractMatchPointHandler by reflection; it returns the
     * handler's own holder object, so set changes what the handler answers.
     */
    @SuppressWarnings("unchecked")
    private static ObjectHolder<TransactionMatchPointConfig> matchPointConfig(Object handler) throws Exception {
        Field holder = AbstractMatchPointHandler.class.getDeclaredField("matchPointConfig");
        holder.setAccessible(true);
        return (ObjectHolder<TransactionMatchPointConfig>) holder.get(handler);
    }
}
