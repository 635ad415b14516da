/*
 * Checks that resolveWithLoader can get an action name through a lookup class loaded from the
 * action's class loader. A custom loader answers the resolver's loader class name with Lookup,
 * whose current lookup reports the name "order". The resolver's static string table holds Lookup's
 * method names during the test and is reset afterwards.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class StrutsActionNameResolverTest {

    /** The class the action's loader gives for the request's action: its current lookup, with its name and parameters. */
    public static class Lookup {
        public static Lookup current() {
            return new Lookup();
        }

        public String name() {
            return "order";
        }

        public Map<String, String[]> parameters() {
            return Collections.emptyMap();
        }
    }

    @Test
    public void anActionWithoutTheNameGetterLeavesTheLoaderLookupOn() throws Exception {
        // The table is a static String array, so any change affects every StrutsActionNameResolver
        // until it is reset.
        Field table = StrutsActionNameResolver.class.getDeclaredField("stringTable");
        table.setAccessible(true);
        String[] strings = (String[]) table.get(null);
        // the lookup's method names, which are blank in the sources
        strings[12] = "current";
        strings[10] = "name";
        strings[13] = "parameters";
        // This loader returns Lookup for LOADER_CLASS_NAME and delegates every other name to the
        // test's loader.
        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                return name.equals(StrutsActionNameResolver.LOADER_CLASS_NAME) ? Lookup.class : super.loadClass(name, resolve);
            }
        };
        // The proxy class is defined in the custom loader, so the resolver reaches that loader
        // through the action class.
        Class<?> actionClass = Proxy.newProxyInstance(loader, new Class<?>[] {Runnable.class}, (proxy, method, args) -> null).getClass();
        try {
            // A first call is made and its result discarded; the assertion checks the display name
            // from the second call.
            new StrutsActionNameResolver().resolveWithLoader(actionClass, new Object(), null);
            assertEquals("order", new StrutsActionNameResolver().resolveWithLoader(actionClass, new Object(), null).getDisplayName());
        } finally {
            // The three entries are written back to "" in finally, whatever the outcome.
            strings[12] = strings[10] = strings[13] = "";
        }
    }
}
