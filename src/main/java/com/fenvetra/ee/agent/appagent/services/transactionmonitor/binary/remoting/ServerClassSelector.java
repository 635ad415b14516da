/*
 * Selects concrete classes that implement at least one nested interface whose enclosing class
 * differs from their own. Together with StubClassSelector, it separates handlers from client stubs
 * by how they are nested.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInstrumentationEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassSelector;

/**
 * The handlers of a generated service: classes that implement an interface nested in a service class they are not
 * themselves nested in.
 */
class ServerClassSelector implements ClassSelector {

    public boolean matches(ClassInstrumentationEvent event) {
        if (event.isInterface()) {
            return false;
        }
        String outer = StubClassSelector.outerPrefix(event.getName());
        for (String interfaceName : event.getInterfaceNames()) {
            String interfaceOuter = StubClassSelector.outerPrefix(interfaceName);
            // For example, Impl implementing Svc$Iface matches, because Impl has no outer prefix
            // and the interface's is Svc$. Svc$Stub implementing Svc$Iface does not match, because
            // both prefixes are Svc$.
            if (interfaceOuter != null && !interfaceOuter.equals(outer)) {
                return true;
            }
        }
        return false;
    }
}
