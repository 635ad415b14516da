package com.fenvetra.ee.util.string;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class JoinUtilsTest {

    /** The exit call correlator leaves only the current node's name out of the names it sends: range 0 to size - 2. */
    @Test
    public void aRangeEndsWithTheItemAtItsLastIndex() {
        List<String> names = Arrays.asList("tier-a", "tier-b", "node");

        assertEquals("tier-a,tier-b", JoinUtils.joinRange(names, 0, names.size() - 2, ','));
        assertEquals("tier-a,tier-b,node", JoinUtils.join(names, ','));
    }
}
