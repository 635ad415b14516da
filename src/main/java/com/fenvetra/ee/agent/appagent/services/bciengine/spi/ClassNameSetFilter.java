/*
 * Rejects classes whose name starts or ends with any excluded string and accepts all others. The
 * set is copied in the constructor, so later changes to the caller's set have no effect here.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps out the classes whose Java name begins or ends with one of the excluded strings.
 */
public class ClassNameSetFilter implements ClassFilter {

    private final Set<String> excluded;

    public ClassNameSetFilter(Set<String> excluded) {
        this.excluded = new HashSet<String>(excluded);
    }

    public boolean matches(ClassInstrumentationEvent event) {
        String name = event.getName();
        for (String part : excluded) {
            // Example: with "com.foo." excluded, com.foo.Bar is rejected by its prefix; with
            // "Test" excluded, a.b.MyTest is rejected by its suffix. An empty set accepts every
            // class.
            if (name.startsWith(part) || name.endsWith(part)) {
                return false;
            }
        }
        return true;
    }
}
