// Stand-in for a language agent that talks to the proxy: a small ZeroMQ client written from the proxy's own code
// (StartNodeRequestHandler, RelayWorker, ProxyWorkerTask, ProxyReceiveTask). It sends a start-node request to the
// proxy's start socket, and a configuration request and a BT-info request to a node's request socket, and prints what
// comes back.
package com.appdynamics.ee.agent.proxy.standin;

import appdynamics.pb.EPType;
import appdynamics.pb.PHPAgentProtobufs;
import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import org.zeromq.ZMQ;

public final class LanguageAgentStandIn {
    private static final int REPLY_WAIT_MILLIS = 5000;

    private LanguageAgentStandIn() {
    }

    /** Usage: LanguageAgentStandIn START_ENDPOINT [REQUEST_ENDPOINT], endpoints as ZeroMQ addresses (tcp://127.0.0.1:PORT). */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: LanguageAgentStandIn START_ENDPOINT [REQUEST_ENDPOINT]");
            System.exit(2);
        }
        ZMQ.Context context = ZMQ.context(1);
        try {
            byte[] reply = request(context, args[0], new byte[0], startNodeRequest(7001, 7002).toByteArray());
            System.out.println("start-node response: " + (reply == null ? "none within " + REPLY_WAIT_MILLIS + " ms"
                    : TextFormat.shortDebugString(PHPAgentProtobufs.StartNodeResponse.parseFrom(reply))));
            if (args.length > 1) {
                reply = request(context, args[1], null, configRequest().toByteArray());
                System.out.println("configuration response: " + (reply == null ? "none within " + REPLY_WAIT_MILLIS + " ms"
                        : TextFormat.shortDebugString(PHPAgentProtobufs.ConfigResponse.parseFrom(reply))));
                reply = request(context, args[1], null, btInfoRequest(1L, 1).toByteArray());
                System.out.println("BT-info response: " + (reply == null ? "none within " + REPLY_WAIT_MILLIS + " ms"
                        : TextFormat.shortDebugString(PHPAgentProtobufs.BTInfoResponse.parseFrom(reply))));
            }
        } finally {
            context.term();
        }
    }

    /** What a node of the stand-in asks the proxy to start; the ports are those of its request and reporting sockets. */
    public static PHPAgentProtobufs.StartNodeRequest startNodeRequest(int requestPort, int reportingPort) {
        return PHPAgentProtobufs.StartNodeRequest.newBuilder()
                .setAppName("standin-app").setTierName("standin-tier").setNodeName("standin-node")
                .setControllerHost("127.0.0.1").setControllerPort(8090).setSslEnabled(false)
                .setRequestPort(requestPort).setReportingPort(reportingPort)
                .build();
    }

    /** A configuration request of a node that holds no configuration yet. */
    public static PHPAgentProtobufs.ASyncRequest configRequest() {
        return PHPAgentProtobufs.ASyncRequest.newBuilder()
                .setType(PHPAgentProtobufs.ASyncRequest.Type.CONFIG)
                .setConfigReq(PHPAgentProtobufs.ConfigRequest.newBuilder().setConfigTimestamp(-1L))
                .build();
    }

    /** A BT-info request for an unregistered Python web transaction, as the request socket's workers parse it. */
    public static PHPAgentProtobufs.ASyncRequest btInfoRequest(long requestId, int messageId) {
        PHPAgentProtobufs.BTInfo btInfo = PHPAgentProtobufs.BTInfo.newBuilder()
                .setEntryPointType(EPType.EntryPointType.PYTHON_WEB)
                .setInternalName(ByteString.copyFromUtf8("/standin/checkout"))
                .build();
        PHPAgentProtobufs.BTIdentifier identifier = PHPAgentProtobufs.BTIdentifier.newBuilder()
                .setType(PHPAgentProtobufs.BTIdentifier.Type.UNREGISTERED)
                .setUnregisteredBT(PHPAgentProtobufs.UnRegisteredBT.newBuilder().setBtInfo(btInfo))
                .build();
        return PHPAgentProtobufs.ASyncRequest.newBuilder()
                .setType(PHPAgentProtobufs.ASyncRequest.Type.BT_INFO)
                .setBtInfoReq(PHPAgentProtobufs.BTInfoRequest.newBuilder()
                        .setRequestID(requestId).setMessageID(messageId).setBtIdentifier(identifier))
                .build();
    }

    /** The details the stand-in reports once the transaction of a BT-info request has ended, sent on the reporting socket. */
    public static PHPAgentProtobufs.ASyncMessage btDetailsMessage(long requestId, int messageId, int timeTakenMillis) {
        PHPAgentProtobufs.BTDetails details = PHPAgentProtobufs.BTDetails.newBuilder()
                .setBtInfoRequest(btInfoRequest(requestId, messageId).getBtInfoReq())
                .setBtInfoState(PHPAgentProtobufs.BTDetails.BTInfoState.RESPONSE_RECEIVED)
                .setBtMetrics(PHPAgentProtobufs.BTMetrics.newBuilder()
                        .setTimestamp(System.currentTimeMillis()).setTimeTaken(timeTakenMillis))
                .build();
        return PHPAgentProtobufs.ASyncMessage.newBuilder()
                .setType(PHPAgentProtobufs.ASyncMessage.Type.BT_DETAILS)
                .setBtDetails(details)
                .build();
    }

    /**
     * Sends one request on a REQ socket and waits for the reply's last frame. The start socket's handler reads a
     * frame it does not use before the request, so that request goes with a leading frame.
     */
    private static byte[] request(ZMQ.Context context, String endpoint, byte[] leadingFrame, byte[] payload) {
        ZMQ.Socket socket = context.socket(ZMQ.REQ);
        try {
            socket.setLinger(0);
            socket.setReceiveTimeOut(REPLY_WAIT_MILLIS);
            socket.connect(endpoint);
            if (leadingFrame != null) {
                socket.send(leadingFrame, ZMQ.SNDMORE);
            }
            socket.send(payload, 0);
            byte[] frame = socket.recv(0);
            while (frame != null && socket.hasReceiveMore()) {
                frame = socket.recv(0);
            }
            return frame;
        } finally {
            socket.close();
        }
    }
}
