/*
 * Checks NameValuePair's conversions between a Map and an array of pairs: a round trip gives back
 * an equal map, the ordered conversion sorts by name whatever the map's iteration order, and null
 * input gives the shared empty array or an empty map.
 */
package com.fenvetra.ee.controller.api.dto;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class NameValuePairTest {

    @Test
    public void mapAndPairsConvertBothWays() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("host", "db1");
        map.put("port", "5432");

        NameValuePair[] pairs = NameValuePair.convertMap(map);

        assertEquals(2, pairs.length);
        assertEquals(map, NameValuePair.convertNameValuePairsToMap(pairs));
    }

    @Test
    public void orderedConversionSortsByName() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("url", "u");
        map.put("host", "h");
        map.put("port", "1");

        // host, port, url is alphabetical, unlike the insertion order url, host, port;
        // assertArrayEquals compares each pair with equals, by name and value.
        assertArrayEquals(new NameValuePair[] {new NameValuePair("host", "h"), new NameValuePair("port", "1"),
                new NameValuePair("url", "u")}, NameValuePair.convertMapToOrderedNameValuePairs(map));
    }

    @Test
    public void missingInputGivesEmptyResults() {
        // assertSame: a null map yields the shared constant, not a new empty array.
        assertSame(NameValuePair.EMPTY_NAME_VALUE_PAIR_ARRAY, NameValuePair.convertMap(null));
        assertTrue(NameValuePair.convertNameValuePairsToMap(null).isEmpty());
    }
}
