/*
 * Checks that clearing a full BoundedCollection of bound two empties it and lets it accept a new
 * element, so clear releases the bound as well as the contents.
 */
package com.fenvetra.ee.util.collections.bounded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoundedCollectionTest {

    @Test
    public void clearFreesTheBound() {
        BoundedCollection<String> c = new BoundedCollection<String>(2);
        c.add("a");
        c.add("b");
        c.clear();
        assertEquals(0, c.size());
        assertTrue(c.add("c"));
    }
}
