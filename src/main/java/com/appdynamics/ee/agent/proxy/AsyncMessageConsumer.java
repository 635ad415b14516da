/*
 * Runs a consumer loop that takes raw payloads from the queue held by ZmqProxyAgent, parses each
 * one as a protobuf ASyncMessage and passes its body to the matching proxyService method.
 * MessageTypeMap.messageTypeCases turns the message type's enum ordinal into a case number. A flag
 * read once at the start of run decides whether dispatch stops after the matched case. An error on
 * one message is logged and the loop goes on with the next payload.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs.ASyncMessage;

import com.google.protobuf.TextFormat;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.Runnable;

class AsyncMessageConsumer implements Runnable {
    /**
     * Log texts that run picks by index; they are built once when the class is initialized.
     */
    private static final String[] STRINGS = new String[]{
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
    };

    private AsyncMessageConsumer() {
    }

    @Override
    public void run() {
        // The value is copied into a local once, so later changes to AgentFlags.stateK do not
        // change dispatch for this thread.
        int flag = AgentFlags.stateK;
        try {
            while (true) {
                try {
                    while (true) {
                        // take blocks until a payload arrives; an entry that is not a byte array,
                        // or that does not parse as an ASyncMessage, throws and is handled by the
                        // catch below.
                        ASyncMessage asyncmessage = ASyncMessage.parseFrom((byte[]) ZmqProxyAgent.getPayloadQueue()
                                .take());
                        // The guard keeps printToString from formatting the whole message when
                        // trace logging is off.
                        if (ZmqProxyAgent.log.isTraceEnabled()) {
                            ZmqProxyAgent.log.trace(STRINGS[7] + TextFormat.printToString(asyncmessage) + "");
                        }
                        // A non-zero flag makes each case fall through to the next one.
                        switch (MessageTypeMap.messageTypeCases[asyncmessage.getType().ordinal()]) {
                            // Case numbers run from 1 to 6, and any other mapped value goes to
                            // default. With flag 0, a BT details message is processed here and
                            // continue goes back to take for the next payload.
                            case 1:
                                if (ZmqProxyAgent.log.isDebugEnabled()) {
                                    ZmqProxyAgent.log.debug(STRINGS[6]);
                                }
                                ZmqProxyAgent.proxyService.processBTDetails(asyncmessage.getBtDetails());
                                if (flag == 0) {
                                    continue;
                                }
                            case 2:
                                ZmqProxyAgent.proxyService.processSelfBackendReResolution(asyncmessage.getSelfReResolution());
                                if (flag == 0) {
                                    continue;
                                }
                            case 3:
                                if (ZmqProxyAgent.log.isDebugEnabled()) {
                                    ZmqProxyAgent.log.debug(STRINGS[1]);
                                }
                                ZmqProxyAgent.proxyService.processProcSnapshot(asyncmessage.getProcessSnapshot());
                                if (flag == 0) {
                                    continue;
                                }
                            case 4:
                                if (ZmqProxyAgent.log.isDebugEnabled()) {
                                    ZmqProxyAgent.log.debug(STRINGS[3]);
                                }
                                ZmqProxyAgent.proxyService.processAppException(asyncmessage.getAppException());
                                if (flag == 0) {
                                    continue;
                                }
                            case 5:
                                ZmqProxyAgent.proxyService.processInstanceTrackingData(asyncmessage.getInstanceData());
                                if (flag == 0) {
                                    continue;
                                }
                            case 6:
                                if (ZmqProxyAgent.log.isDebugEnabled()) {
                                    ZmqProxyAgent.log.debug(STRINGS[5]);
                                }
                                ZmqProxyAgent.proxyService.processCustomMetric(asyncmessage.getCustomMetric());
                                if (flag == 0) {
                                    continue;
                                }
                            // This runs for an unmapped type, and also after every matched case
                            // whenever flag is non-zero.
                            default:
                                ZmqProxyAgent.log.error(STRINGS[0]);
                        }
                    }
                } catch (Exception exception) {
                    // The error is logged and control returns to the inner loop, so one bad
                    // payload does not stop the consumer.
                    ZmqProxyAgent.log.error(STRINGS[2], exception);
                }
            }
        } catch (Exception exception1) {
            // This is reached only if the handler above throws; run then returns and the consumer
            // ends.
            ZmqProxyAgent.log.error(STRINGS[4]);
            return;
        }
    }

    /**
     * The argument is ignored; package code can build a consumer this way while the no-argument
     * constructor stays private.
     */
    AsyncMessageConsumer(MessageTypeMap messagetypemap) {
        this();
    }

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int len = chars.length, c;
        for (int i = 0; i < len; i++) {
            c = chars[i];
            // The left c holds the character, read before the assignment in parentheses reuses c
            // as i % 5. Each character is XORed with one of five keys that repeat every five
            // positions.
            c = c ^
                    (((c = i % 5) == 0) ? 0x41 : ((c == 1) ? 0x08 : ((c == 2) ? 0x39 : ((c == 3) ? 0x7D : 0x47))));
            chars[i] = (char) c;
        }
        return (new String(chars)).intern();
    }
}
