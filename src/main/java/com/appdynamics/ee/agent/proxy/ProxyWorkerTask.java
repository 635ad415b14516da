/*
 * Serves requests in a worker loop. The constructor opens a DEALER socket that carries the given
 * name as its identity and connects it to the endpoint. run takes ProxyRequest objects from
 * ZmqProxyAgent's request queue and parses each payload as an ASyncRequest. It dispatches on the
 * request type to proxyService for config or BT-info handling, then sends a three-frame reply:
 * agent identity, requester identity, body. A failure is logged for that request only, and the
 * loop moves on to the next one.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs.ASyncRequest;
import appdynamics.pb.PHPAgentProtobufs.BTInfoRequest;
import appdynamics.pb.PHPAgentProtobufs.BTInfoResponse;
import appdynamics.pb.PHPAgentProtobufs.ConfigRequest;

import com.google.protobuf.TextFormat;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.util.javaspecific.AgentRunnable;

import org.zeromq.ZMQ;

class ProxyWorkerTask implements AgentRunnable{
    /**
     * The context is kept, but in the code shown it is used only by the constructor.
     */
    private ZMQ.Context context;
    private ZMQ.Socket socket;
    private static final String[] strings = new String[] {
        decode(""), decode(""), decode(""), decode(""), decode("")
    };

    ProxyWorkerTask(final ZMQ.Context context, String endPoint, String name) {
        // When RuntimeFlags.active is set, each constructed worker writes back the counter value
        // read at entry plus one.
        int counter = RuntimeFlags.counter;
        this.context = context;
        try{
            socket = context.socket(ZMQ.DEALER);
            // getBytes uses the platform default charset, and the resulting identity is what the
            // peer routes replies by.
            socket.setIdentity(name.getBytes());
            socket.connect (endPoint);
        }catch(Exception e){
            // A failure here is logged and leaves socket unset.
            ZmqProxyAgent.log.error(strings[0] + endPoint, e);
        }
        if (RuntimeFlags.active) {
            counter++;
            RuntimeFlags.counter = counter;
        }
    }
    
    @Override
    public void run() {
        ProxyRequest proxyRequest;
        while(true){
            try{
                // take blocks until a request is available. A queued object of another type throws
                // ClassCastException, which the handler below logs.
                proxyRequest = (ProxyRequest) ZmqProxyAgent.getRequestQueue().take();
                ASyncRequest req = ASyncRequest.parseFrom(proxyRequest.getPayload());
                // The guard avoids building the text form of the request when trace logging is
                // off.
                if (ZmqProxyAgent.log.isTraceEnabled()) ZmqProxyAgent.log.trace(strings[4] + TextFormat.printToString(req) + "");
                
                byte responseBytes[] = null;
                // The type ordinal is mapped through MessageTypeMap.typeIndex, and every mapped
                // value other than 1 or 2 falls to the error default.
                switch (MessageTypeMap.typeIndex[req.getType().ordinal()]){
                case 1:
                    ConfigRequest configReq = req.getConfigReq();
                    responseBytes = ZmqProxyAgent.proxyService.getConfig(configReq);
                    break;
                case 2:
                    BTInfoRequest btInfoReq = req.getBtInfoReq();
                    BTInfoResponse btInfoResp = ZmqProxyAgent.proxyService.processBTInfoRequest(btInfoReq);
                    // A null BT response leaves responseBytes null, so no reply is sent.
                    if (btInfoResp != null) {
                        responseBytes = btInfoResp.toByteArray();
                    }
                    break;
                default:
                    ZmqProxyAgent.log.error(strings[2]);
                    // For an unknown type the body is the error text itself, so the requester
                    // still gets an answer.
                    responseBytes = strings[2].getBytes();
                    break;
                }
                
                // A null response sends no frames at all, so no partial multipart message is
                // started.
                if (responseBytes != null) {
                    // SNDMORE chains the frames into one message in this order, and the final send
                    // with flag 0 ends it.
                    socket.send(ZmqProxyAgent.getIdentityBytes(), ZMQ.SNDMORE);
                    socket.send(proxyRequest.getIdentity(), ZMQ.SNDMORE);
                    socket.send(responseBytes, 0);
                    if (ZmqProxyAgent.log.isDebugEnabled()) ZmqProxyAgent.log.debug(strings[3]);
                }
            }catch(Exception e){
                // The loop keeps running after any Exception, so one bad request does not stop the
                // worker.
                ZmqProxyAgent.log.error(strings[1], e);
            }
        }
    }

    // Strings are stored XOR-encoded with a five-value key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends on position: position 3 uses key 29, and position 5 wraps back to
            // 31.
            switch (i % 5) {
            case 0:
                key = 31;
                break;
            case 1:
                key = 50;
                break;
            case 2:
                key = 79;
                break;
            case 3:
                key = 29;
                break;
            default:
                key = 17;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
