/*
 * Serves start-node requests from a ZeroMQ socket in an endless loop. Each request is two frames:
 * the first is skipped and the second is parsed as a StartNodeRequest. That request is logged,
 * turned into properties and handed to the ProxyMultiNodeManager singleton to start or find a
 * node. The finally block then sends an empty frame and a StartNodeResponse, falling back to one
 * holding only a default data-socket path when no builder was produced.
 */
package com.appdynamics.ee.agent.proxy.bootstrap;

import appdynamics.pb.PHPAgentProtobufs;

import com.appdynamics.ee.agent.proxy.BtDetailsFormatter;
import com.appdynamics.ee.agent.proxy.bootstrap.multiagent.ProxyMultiNodeManager;
import com.google.protobuf.TextFormat;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.Runnable;

import java.util.Properties;

import org.zeromq.ZMQ;

class StartNodeRequestHandler implements Runnable {
    /**
     * Built once at class load; every entry is used by the log calls or the fallback response
     * below.
     */
    private static final String[] strings;
    
    // decodes the obfuscated string constants
    static {
        String[] encodedStrings = {"", "", "", "", "", "", ""};
        String[] stringTable = new String[7];
        for (int idx = 0; idx < stringTable.length; idx++) {
            char[] chars = encodedStrings[idx].toCharArray();
            int charsCount = chars.length;
            for (int i = 0; charsCount > i; i++) {
                // Each character is XORed with a key picked by its position modulo five, so the
                // same five keys repeat along the string.
                chars[i] = (char)(chars[i] ^ (
                        i % 5 == 0 ? 56 :
                                i % 5 == 1 ? 100 :
                                        i % 5 == 2 ? 43 :
                                                i % 5 == 3 ? 101 :
                                                        4));
            }
            stringTable[idx] = new String(chars).intern();
        }
        strings = stringTable;
    }
    private final ZMQ.Socket socket;

    StartNodeRequestHandler(ZMQ.Socket socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        // Read once before the loop, so a later change to the flag is not seen by this thread.
        boolean statsEnabled = AgentFlags.STATS_ENABLED;
        while (true) {
            PHPAgentProtobufs.StartNodeResponse.Builder startNodeResponseBuilder = null;

            try {
                // for the startNode command, we don't use the first part of
                // the payload
                socket.recv(0);
                PHPAgentProtobufs.StartNodeRequest request =
                        PHPAgentProtobufs.StartNodeRequest
                                .parseFrom(socket.recv(0));
                boolean traced = ProxyServer.logger.isTraceEnabled();
                if (traced) {
                    ProxyServer.logger.trace(strings[1] + TextFormat.printToString(request) + "");
                }
                // the debug line is only written when no trace line was
                if ((!traced || statsEnabled) && ProxyServer.logger.isDebugEnabled()) {
                    // Written when trace is off, or when the stats flag is set even with trace on;
                    // debug must be enabled either way.
                    ProxyServer.logger.debug(BtDetailsFormatter.joinParts(strings[2],
                            request.getAppName(), request.getTierName(), request.getNodeName()));
                }
                // now, let's construct the proxy
                Properties startupProperties = ProxyServer.toProperties(request);

                // startProxy catches its own exceptions and returns a builder, so this stays null
                // mainly when receiving, parsing or property conversion throws.
                startNodeResponseBuilder =
                        ProxyMultiNodeManager.getInstance().startProxy(startupProperties);

            } catch (Exception e) {
                ProxyServer.logger.error(strings[4], e);
            } finally {
                // Runs on success and failure alike, so each received request gets one reply; an
                // exception thrown while sending here is not caught and ends the loop.
                if (startNodeResponseBuilder == null) {
                    // indicate that the startNode failed
                    ProxyServer.logger.warn(strings[3]);
                    startNodeResponseBuilder =
                            PHPAgentProtobufs.StartNodeResponse.newBuilder();
                    startNodeResponseBuilder.setDataSocketDirPath(strings[6]);
                }
                boolean traced = ProxyServer.logger.isTraceEnabled();
                if (traced) {
                    ProxyServer.logger.trace(strings[5] + TextFormat.printToString(startNodeResponseBuilder) + "");
                }
                if ((!traced || statsEnabled) && ProxyServer.logger.isDebugEnabled()) {
                    ProxyServer.logger.debug(strings[0] +
                        startNodeResponseBuilder.getDataSocketDirPath());
                }

                // The empty frame comes before the payload, matching the skipped first frame of
                // the request.
                socket.send(ProxyServer.getEmptyBytes(), ZMQ.SNDMORE);
                socket.send(startNodeResponseBuilder.build().toByteArray(), 0);
            }
        }
    }
}
