/*
 * Selects concrete nested classes that implement an interface sharing their enclosing-class
 * prefix; outerPrefix is also used by ServerClassSelector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInstrumentationEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassSelector;

/**
 * The client stubs of a generated service: classes nested in a service class that implement an interface nested in
 * the same service class.
 */
class StubClassSelector implements ClassSelector {

    public boolean matches(ClassInstrumentationEvent event) {
        if (event.isInterface()) {
            return false;
        }
        String outer = outerPrefix(event.getName());
        if (outer == null) {
            return false;
        }
        for (String interfaceName : event.getInterfaceNames()) {
            // This is a prefix match, so an interface nested deeper in the same outer class also
            // counts, such as Svc$Inner$Iface for Svc$Stub.
            if (interfaceName.startsWith(outer)) {
                return true;
            }
        }
        return false;
    }

    // The name of the enclosing class with the nested class separator, or null for a top-level class
    static String outerPrefix(String className) {
        // The last '$' is used, so Svc$A$B gives Svc$A$, and Svc gives null.
        int index = className.lastIndexOf('$');
        return index < 0 ? null : className.substring(0, index + 1);
    }
}
