/*
 * Calls the registry's private buildObjectNamePattern by reflection and checks that the rebuilt
 * pattern keeps the comma before the next key, both after a wildcard and after a quoted value.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class MBeanRuleRegistryTest {

    private static String rebuild(String pattern) throws Exception {
        Method build = MBeanRuleRegistry.class.getDeclaredMethod("buildObjectNamePattern", String.class);
        build.setAccessible(true);
        // Each call invokes the method on a new registry built with null.
        return (String) build.invoke(new MBeanRuleRegistry(null), pattern);
    }

    @Test
    public void aWildcardEntryKeepsTheCommaBeforeTheNextKey() throws Exception {
        String rebuilt = rebuild(":*,type=Pool");
        // Only the prefix is checked: in ":*,type=Pool" the comma after the wildcard must still be
        // there.
        assertTrue(rebuilt, rebuilt.startsWith(":*,type"));
    }

    @Test
    public void aQuotedValueKeepsItsQuotesEscapesAndTheCommaBeforeTheNextKey() throws Exception {
        String rebuilt = rebuild(":type=\"a\\\"b\",name=c");
        // The expected prefix has no '=' after type, but it keeps the quoted value with its
        // escaped quote and the comma before name.
        assertTrue(rebuilt, rebuilt.startsWith(":type\"a\\\"b\",name"));
    }
}
