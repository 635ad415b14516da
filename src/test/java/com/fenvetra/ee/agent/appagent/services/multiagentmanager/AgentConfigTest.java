/*
 * Checks that parse turns an AgentConfig's toString back into an equal config with an equal hash
 * code, both with and without the last two arguments. It also checks that node and port each take
 * part in equality.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class AgentConfigTest {

    @Test
    public void aListedNameParsesBackToTheSameClone() {
        AgentConfig withAccount = new AgentConfig("app", "tier", "node1", "ctl.local", 8090, "acct", "secret");
        AgentConfig parsed = AgentConfig.parse(withAccount.toString());
        assertEquals(withAccount, parsed);
        assertEquals(withAccount.hashCode(), parsed.hashCode());
        // The listed name does not include the last argument.
        assertFalse(withAccount.toString().contains("secret"));

        AgentConfig noAccount = new AgentConfig("app", "tier", "node1", "ctl.local", 8090, null, null);
        assertEquals(noAccount, AgentConfig.parse(noAccount.toString()));
        // These two differ only in the last two arguments and must be unequal.
        assertNotEquals(withAccount, noAccount);
    }

    @Test
    public void clonesDifferingInNodeOrPortAreDistinct() {
        AgentConfig a = new AgentConfig("app", "tier", "node1", "h", 8090, null, null);
        assertNotEquals(a, new AgentConfig("app", "tier", "node2", "h", 8090, null, null));
        assertNotEquals(a, new AgentConfig("app", "tier", "node1", "h", 8091, null, null));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aNameWithoutControllerIsRejected() {
        // A name of three slash-separated parts with no controller part is rejected with
        // IllegalArgumentException.
        AgentConfig.parse("app/tier/node");
    }
}
