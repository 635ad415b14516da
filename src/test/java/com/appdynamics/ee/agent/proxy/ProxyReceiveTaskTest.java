/*
 * Runs ProxyReceiveTask on a bound SUB socket and publishes one BT-details message to it over TCP.
 * It then checks that the bytes reach the payload queue intact and that MessageTypeMap sends their
 * type to case 1.
 */
package com.appdynamics.ee.agent.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import appdynamics.pb.PHPAgentProtobufs;
import com.appdynamics.ee.agent.proxy.standin.LanguageAgentStandIn;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.zeromq.ZMQ;

public class ProxyReceiveTaskTest {

    // The proxy's reporting socket as ZmqProxyAgent sets it up (a bound SUB socket taking every message),
    // read by its own receive task; the stand-in publishes the BT details of a finished transaction.
    @Test
    public void btDetailsOfTheStandInReachThePayloadQueueAndTheBtDetailsBranch() throws Exception {
        ZMQ.Context context = ZMQ.context(1);
        ZMQ.Socket proxySocket = context.socket(ZMQ.SUB);
        // Binding to a random free port keeps the test independent of fixed ports.
        int port = proxySocket.bindToRandomPort("tcp://127.0.0.1");
        proxySocket.subscribe(new byte[0]);
        ArrayBlockingQueue<byte[]> payloads = new ArrayBlockingQueue<byte[]>(10);
        Thread receiver = new Thread(new ProxyReceiveTask(proxySocket, payloads));
        // A daemon thread, so the receive loop, which the test never stops, does not hold the JVM
        // open.
        receiver.setDaemon(true);
        receiver.start();

        ZMQ.Socket agentSocket = context.socket(ZMQ.PUB);
        // Linger zero lets close return at once, dropping any copies still queued.
        agentSocket.setLinger(0);
        agentSocket.connect("tcp://127.0.0.1:" + port);
        // Request id 42 and time taken 120 come back in the assertions; the 3 is not checked.
        byte[] sent = LanguageAgentStandIn.btDetailsMessage(42L, 3, 120).toByteArray();
        byte[] received = null;
        // a subscription takes a moment to reach the publisher: publish until the proxy has the message
        for (int attempt = 0; attempt < 50 && received == null; attempt++) {
            // Up to 50 sends, each followed by a wait of up to 100 ms, give about five seconds;
            // later copies may still arrive, but only the first is read.
            agentSocket.send(sent, 0);
            received = payloads.poll(100, TimeUnit.MILLISECONDS);
        }
        agentSocket.close();

        assertNotNull(received);
        PHPAgentProtobufs.ASyncMessage message = PHPAgentProtobufs.ASyncMessage.parseFrom(received);
        assertEquals(1, MessageTypeMap.messageTypeCases[message.getType().ordinal()]);
        assertEquals(42L, message.getBtDetails().getBtInfoRequest().getRequestID());
        assertEquals(120, message.getBtDetails().getBtMetrics().getTimeTaken());
    }
}
