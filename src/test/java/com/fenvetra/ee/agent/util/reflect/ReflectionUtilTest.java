/*
 * Checks ReflectionUtil.isInstanceOf, which takes a type by name and an object: an ArrayList is a
 * List but not a Map, a null object gives false, and a name that cannot be loaded surfaces as
 * ClassNotFoundException instead of false.
 */
package com.fenvetra.ee.agent.util.reflect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class ReflectionUtilTest {

    @Test
    public void isInstanceOfLoadsTheNamedTypeThroughTheTargetsLoader() throws Exception {
        assertTrue(ReflectionUtil.isInstanceOf("java.util.List", new ArrayList<Object>()));
        assertFalse(ReflectionUtil.isInstanceOf("java.util.Map", new ArrayList<Object>()));
        assertFalse(ReflectionUtil.isInstanceOf("java.util.List", null));
    }

    @Test(expected = ClassNotFoundException.class)
    public void aTypeTheTargetCannotSeeIsReportedToTheCaller() throws Exception {
        ReflectionUtil.isInstanceOf("no.such.Type", new ArrayList<Object>());
    }
}
