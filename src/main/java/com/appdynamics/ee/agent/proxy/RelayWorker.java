/*
 * Runs a receive loop on a ZeroMQ socket. Each message starts with an identity frame followed by a
 * second frame. A non-empty second frame means two more frames are read and sent back with the
 * subscription filter between them. An empty one means the next frame is a request, which is
 * wrapped in a ProxyRequest and put on the shared queue for another consumer. The loop ends only
 * on a ZMQException whose message starts with strings[2]; other exceptions are logged and the loop
 * continues.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.util.javaspecific.Runnable;

import java.util.concurrent.ArrayBlockingQueue;

import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

class RelayWorker implements Runnable {

    private final ZMQ.Socket socket;
    /**
     * Shared with whatever drains the requests; this worker only adds to it.
     */
    private final ArrayBlockingQueue queue;

    RelayWorker(ZMQ.Socket communicationSocket, ArrayBlockingQueue notificationQueue) {
        this.socket = communicationSocket;
        this.queue = notificationQueue;
    }

    @Override
    public void run() {
        byte[] identity;
        byte[] deliminator;
        byte[] requestData;
        while (true) {
            try {

                // the first frame is the sender's identity
                identity = socket.recv(0);
                
                if (ZmqProxyAgent.log.isDebugEnabled()) {
                  ZmqProxyAgent.log.debug(strings[0] + identity);
                }

                // Each recv(0) blocks until the next frame arrives, so the frames of one message
                // are read strictly in order.
                deliminator = socket.recv(0);

                if (deliminator.length > 0) {

                    // a non-empty second frame: read two more frames and send them straight back
                    // with the subscription filter in between
                    identity = socket.recv(0);
                    requestData = socket.recv(0);
                    
                    // SNDMORE on the first two sends keeps the three frames in one multipart
                    // message, and the final send with flag 0 closes it.
                    socket.send(identity, ZMQ.SNDMORE);
                    socket.send(ZmqProxyAgent.getSubscriptionFilter(), ZMQ.SNDMORE);
                    socket.send(requestData, 0);
                } else {
                    // an empty second frame: the next frame holds the request, which is queued with the identity
                    requestData = socket.recv(0);

                    ProxyRequest request = new ProxyRequest();
                    request.setIdentityBytes(identity);
                    request.setPayload(requestData);
                    // add throws IllegalStateException when the bounded queue is full. The general
                    // catch below logs it, that request is lost, and receiving continues.
                    queue.add(request);
                }
            } catch (ZMQException zmqe) {
                // When the message starts with strings[2], the socket is closed and the finally
                // breaks out of the while loop. A break inside finally also discards any exception
                // thrown by close. Any other ZMQException leaves the loop running.
                try {
                    if (zmqe.getMessage() != null && zmqe.getMessage().startsWith(strings[2])) {
                        ZmqProxyAgent.log.info(strings[1]);
                        if (socket != null) {
                            socket.close();
                        }
                    }
                } catch (Exception e) {
                    // Ignore cleanup exceptions
                    if (zmqe.getMessage() != null && zmqe.getMessage().startsWith(strings[2])) {
                        break;
                    }
                } finally {
                    if (zmqe.getMessage() != null && zmqe.getMessage().startsWith(strings[2])) {
                        break;
                    }
                }
            } catch (Exception e) {
                // catch all exceptions
                ZmqProxyAgent.log.error(e);
            }
        }
    }

    
    private static final String[] strings;
    static {
        // Three passes fill slots 0, 1 and 2, with i stepping through -1, 0 and 1. Each character
        // is XORed with a mask chosen by its position mod 5.
        String[] values = new String[3];
        String s = "";
        int i = -1;
        String[] strings2 = values;
        int n = 0;
        while (true) {
            char[] c = s.toCharArray();
            for (int pos = 0; pos < c.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 50;
                        break;
                    case 1:
                        mask = 45;
                        break;
                    case 2:
                        mask = 126;
                        break;
                    case 3:
                        mask = 69;
                        break;
                    default:
                        mask = 52;
                        break;
                }
                c[pos] = (char) (c[pos] ^ mask);
            }
            String key = new String(c).intern();
            switch (i) {
                case 0:
                    strings2[n] = key;
                    s = "";
                    strings2 = values;
                    n = 2;
                    i = 1;
                    continue;
                case 1:
                    strings2[n] = key;
                    strings = values;
                    break;
                default:
                    strings2[n] = key;
                    s = "";
                    strings2 = values;
                    n = 1;
                    i = 0;
                    continue;
            }
            break;
        }
    }
}
