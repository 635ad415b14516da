/*
 * Checks how MessageTypeMap's typeIndex, a table from request type ordinal to switch case, treats
 * a request whose type field was not understood on parsing.
 */
package com.appdynamics.ee.agent.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import appdynamics.pb.PHPAgentProtobufs.ASyncRequest;
import com.appdynamics.ee.agent.proxy.standin.LanguageAgentStandIn;
import org.junit.Test;

public class MessageTypeMapTest {

    // A request whose type number the proxy does not know keeps the number as an unknown field and reads as the
    // first type, so the worker's switch answers it as a configuration request and never as a BT-info request.
    @Test
    public void anUnknownRequestTypeIsNotTakenForABtInfoRequest() throws Exception {
        ASyncRequest request = ASyncRequest.parseFrom(new byte[] {0x08, 0x09});
        assertFalse(request.hasType());
        assertEquals(1, MessageTypeMap.typeIndex[request.getType().ordinal()]);
        // Compared with a BT-info request built by LanguageAgentStandIn, so the test holds
        // whatever case number that request maps to.
        assertNotEquals(MessageTypeMap.typeIndex[LanguageAgentStandIn.btInfoRequest(1L, 1).getType().ordinal()],
                MessageTypeMap.typeIndex[request.getType().ordinal()]);
    }
}
