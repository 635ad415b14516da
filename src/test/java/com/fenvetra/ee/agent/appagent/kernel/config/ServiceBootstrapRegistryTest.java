/*
 * Checks ServiceBootstrapRegistry, which sorts services by name into enabled and disabled sets.
 * The latest add of a name replaces an earlier one. It derives the agent's start state from
 * whether any service is enabled.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ServiceBootstrapRegistryTest {

    @Test
    public void enabledAndDisabledServicesAreKeptApartAndTheLastEntryOfANameWins() {
        ServiceBootstrapRegistry registry = new ServiceBootstrapRegistry();
        // Service "a" requires "b" and carries the property k=v. Every other argument is null.
        registry.addEnabledService("a", "x.A", Collections.singleton("b"), null,
                Collections.singletonMap("k", "v"), null, null, null);
        // "b" is added disabled and then enabled. The later entry wins, so "b" is listed only as
        // enabled and its class is x.B2.
        registry.addDisabledService("b", "x.B", null, null, null, null, null, null);
        registry.addEnabledService("b", "x.B2", null, null, null, null, null, null);
        // A disabled service with a null class name is still listed by name.
        registry.addDisabledService("c", null, null, null, null, null, null, null);

        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), registry.getServiceNames());
        assertEquals(Collections.singleton("c"), registry.getDisabledServiceNames());
        assertEquals("x.B2", registry.getServiceConfig("b").getClassName());
        assertEquals("v", registry.getDescriptor("a").getConfig().getProperties().get("k"));
        assertEquals(Collections.singleton("b"), registry.getDescriptor("a").getRequiredServices());
        // Null required and optional services come back as empty sets, not null.
        assertTrue(registry.getDescriptor("b").getRequiredServices().isEmpty());
        assertTrue(registry.getDescriptor("b").getOptionalServices().isEmpty());
        // An unknown name gives null rather than an exception.
        assertNull(registry.getServiceConfig("unknown"));
        // The state is true because at least one service is enabled.
        assertTrue(registry.getState());
    }

    @Test
    public void theAgentStartsDisabledWhenNoServiceIsEnabled() {
        ServiceBootstrapRegistry registry = new ServiceBootstrapRegistry();
        registry.addDisabledService("a", "x.A", null, null, null, null, null, null);
        assertFalse(registry.getState());
    }
}
