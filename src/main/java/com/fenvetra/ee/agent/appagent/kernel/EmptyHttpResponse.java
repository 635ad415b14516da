package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.util.httpclient.HttpPayload;

/**
 * Payload for a request that sends nothing: no content, result or content type, with a name fixed
 * at class load.
 */
public class EmptyHttpResponse extends HttpPayload {
    @Override
    public byte[] getContent() {
        return null;
    }

    private static final String agentName;

    // XOR-decoded constant
    static {char[] encoded = "".toCharArray();for (int i=0, len=encoded.length; i < len; i++) {
        // XORs each character in place with keys cycling by position mod 5 through 117, 50, 107,
        // 96, 109, then interns the result.
        encoded[i] = (char) (encoded[i] ^ (i % 5 == 0? 117 : (i % 5 == 1? 50 : (i %5 == 2 ? 107 : (i%5 == 3? 96: 109)))));
    }agentName = new String(encoded).intern();}

    @Override
    public String getName() {
        return agentName;
    }

    @Override
    public Object getResult() {
        return null;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public boolean hasContent() {
        return false;
    }

    @Override
    public String getContentType() {
        return null;
    }
}
