/*
 * Checks that a BoundedCache of two entries, built with the CALL_ACTION_IF_BOUND_EXCEEDED policy,
 * refuses keys past its bound and reports the crossing to its owner. The owner gets onActivate
 * when the cache first overflows and onDeactivate once a removal frees room. The overfill helper
 * offers a, b and c so each test starts from the overflowed state, and a disabled owner must see
 * no activation.
 */
package com.fenvetra.ee.agent.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.util.collections.bounded.BoundedCollection;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

import java.util.Map;

import org.junit.Test;

public class BoundedCacheTest {

    /**
     * Counts the owner callbacks; the null services and the repeated name only satisfy the
     * superclass constructor, and enabled is assigned after super so each test picks whether the
     * owner is active.
     */
    private static final class Owner extends AbstractToggleService {
        int activations;
        int deactivations;

        Owner(boolean enabled) {
            super(null, null, "owner", "owner");
            this.enabled = enabled;
        }

        protected void onActivate(BoundedCollection<?> collection) {
            activations++;
        }

        protected void onDeactivate(BoundedCollection<?> collection) {
            deactivations++;
        }
    }

    @Test
    public void callsItsOwnerOnceWhenFullAndAgainWhenItHasRoom() {
        Owner owner = new Owner(true);
        Map<String, String> cache = overfill(owner);
        // A second overflow, d after c, must not raise another activation: the count below stays
        // at one.
        cache.put("d", "4");
        // c, the third key offered to a two-entry cache, was never stored.
        assertFalse(cache.containsKey("c"));
        assertEquals(1, owner.activations);
        cache.remove("a");
        assertEquals(1, owner.deactivations);
        // With a removed, only b is left, so c now fits and put returns null as for any new key.
        assertTrue(cache.put("c", "3") == null && cache.containsKey("c"));
    }

    @Test
    public void aDisabledOwnerIsNotCalled() {
        Owner owner = new Owner(false);
        overfill(owner);
        assertEquals(0, owner.activations);
    }

    // a cache of two entries offered a third
    private static Map<String, String> overfill(Owner owner) {
        Map<String, String> cache = new BoundedCache<String, String>(2, BoundsPolicy.CALL_ACTION_IF_BOUND_EXCEEDED, owner, "c", "n");
        cache.put("a", "1");
        cache.put("b", "2");
        cache.put("c", "3");
        return cache;
    }
}
