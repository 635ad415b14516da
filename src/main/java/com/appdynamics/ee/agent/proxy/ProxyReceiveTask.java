/*
 * Runs a receive loop that takes frames from a ZeroMQ socket and adds each received byte array to
 * a shared blocking queue for other code to consume. A ZMQException whose message starts with a
 * fixed prefix is the stop signal: it is logged, the socket is closed, and run returns. Other
 * ZMQExceptions and other Exceptions leave the loop running.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.util.javaspecific.AgentRunnable;

import java.util.concurrent.ArrayBlockingQueue;

import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

class ProxyReceiveTask implements AgentRunnable{
    private final ZMQ.Socket socket;
    /**
     * This is a raw queue of fixed capacity, so add throws IllegalStateException when it is full.
     */
    private final ArrayBlockingQueue queue;
    private static final String[] strings = new String[] {
        decode(""), decode("")
    };

    ProxyReceiveTask(final ZMQ.Socket socket, ArrayBlockingQueue requestQueue) {
        this.socket = socket;
        this.queue = requestQueue;
    }
    
    @Override
    public void run() {
        // RuntimeFlags.counter is read once, at entry, and is used only by the Throwable handler.
        int counter = RuntimeFlags.counter;
        while(true){
            try{
                // Flag 0 makes recv block until a frame arrives.
                byte[] identityBytes = socket.recv(0);
                // When the queue is full, add throws; the general handler below logs that and the
                // frame is lost.
                queue.add(identityBytes);
            }catch(ZMQException e){
                try {
                    // A null message never counts as the stop signal.
                    if (e.getMessage() != null && e.getMessage().startsWith(strings[0])) {
                    	
                        ZmqProxyAgent.log.info(strings[1]);
                        if (socket != null) {
                        	socket.close();
                        }

                    }
                } catch (Exception e2) {
                    // If closing fails, a stop-signal message still ends the loop; any other
                    // message goes back to receiving.
                    if (e.getMessage() != null && e.getMessage().startsWith(strings[0])) {
                        return;
                    }
                    continue;
                } catch (Throwable t) {
                    // A non-Exception Throwable is swallowed only on the stop signal and only when
                    // the counter read at entry was zero; otherwise it is rethrown and the thread
                    // ends.
                    if (e.getMessage() != null && e.getMessage().startsWith(strings[0]) && counter == 0) {
                        return;
                    }
                    throw t;
                }
                // This is reached after a successful close or after a non-matching message, and
                // only the first of these returns.
                if (e.getMessage() != null && e.getMessage().startsWith(strings[0])) {
                    return;
                }                
            }catch(Exception e){
                ZmqProxyAgent.log.error(e);
            }
        }
    }

    // Strings are stored XOR-encoded with a five-value key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with period five: position 7 uses 7 % 5 = 2, so its key is 106.
            switch (i % 5) {
            case 0:
                key = 5;
                break;
            case 1:
                key = 79;
                break;
            case 2:
                key = 106;
                break;
            case 3:
                key = 95;
                break;
            default:
                key = 87;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
